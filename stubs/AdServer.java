/*
 * Stand-in for the TorviTo ad server, which can't be had here. It answers the
 * get_ad URLs that BannerAdView and InterstitialAd build, live (baseUrl) and
 * testing (testUrl), from the spaces in spaces.properties beside it, serves the
 * images of their ads from img/, and records the requests it gets. The URLs in
 * the library stay as they are: the JVM's HTTP proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) points them here.
 * On its own, from the project root: java stubs/AdServer.java [port]
 */
package com.torvito.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class AdServer {
    private final File dir;
    private final Properties spaces = new Properties();
    private final HttpServer server;
    /** The absolute URLs asked for, in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public AdServer(File dir, int port) throws IOException {
	this.dir = dir;
	try (InputStream in = new FileInputStream(new File(dir, "spaces.properties"))) {
	    spaces.load(in);
	}
	server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
	server.createContext("/", this::handle);
	server.start();
    }

    public int getPort() {
	return server.getAddress().getPort();
    }

    public void stop() {
	server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
	URI uri = exchange.getRequestURI();
	requests.add(uri.toString());
	System.out.println(exchange.getRequestMethod() + " " + uri);
	Map<String, String> query = new HashMap<String, String>();
	if (uri.getQuery() != null) {
	    for (String pair : uri.getQuery().split("&")) {
		String[] kv = pair.split("=", 2);
		query.put(kv[0], kv.length > 1 ? kv[1] : "");
	    }
	}
	String path = uri.getPath();
	String sid = query.get("sid");
	boolean getAd = path.equals("/get_ad/") || (path.equals("/torvito/") && "get_ad".equals(query.get("act")));
	File image = new File(new File(dir, "img"), new File(path).getName());
	if (getAd && sid != null && spaces.containsKey(sid + ".ad_type")) {
	    String json = "{\"sid\":" + quote(sid) + ",\"ad_type\":" + quote(spaces.getProperty(sid + ".ad_type"))
		    + ",\"ads\":" + quote(spaces.getProperty(sid + ".ads"))
		    + ",\"tracking_link\":" + quote(spaces.getProperty(sid + ".tracking_link")) + "}";
	    send(exchange, 200, "application/json", json.getBytes(StandardCharsets.UTF_8));
	} else if (path.startsWith("/img/") && image.isFile()) {
	    send(exchange, 200, "image/png", Files.readAllBytes(image.toPath()));
	} else {
	    send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
	}
    }

    private static String quote(String text) {
	return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
	exchange.getResponseHeaders().set("Content-Type", type);
	exchange.sendResponseHeaders(status, body.length);
	try (OutputStream out = exchange.getResponseBody()) {
	    out.write(body);
	}
    }

    public static void main(String[] args) throws IOException {
	AdServer server = new AdServer(new File("stubs"), args.length > 0 ? Integer.parseInt(args[0]) : 8080);
	System.out.println("stand-in ad server on 127.0.0.1:" + server.getPort()
		+ "; point the app at it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + server.getPort());
    }
}
