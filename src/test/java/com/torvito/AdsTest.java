/*
 * Drives BannerAdView and InterstitialAd through the calls an app makes, against a local AdServer
 * that each test starts on a free port. The JVM proxy properties route all plain-HTTP traffic to
 * that server, so the library's fixed torvito.com URLs reach it unchanged. Listener callbacks are
 * recorded as strings in events, and the tests assert on that list, on server.requests and on the
 * files in the cache directory. Loads finish asynchronously, so waitFor idles the Robolectric main
 * looper until something new shows up. The WebView callbacks for page finished, link followed and
 * window closed are invoked by hand through the shadow's stored clients.
 */
package com.torvito;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.torvito.stubs.AdServer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The banner and interstitial ads as an app uses them, against the stand-in ad
 * server in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    /**
     * Space ids the server answers for; failedLoadsReportTheirError shows that an InterstitialAd
     * asked for BANNER is reported as invalid.
     */
    private static final String BANNER = "1001", INTERSTITIAL = "2001";
    private static final String BANNER_URL = "http://www.torvito.com/get_ad/?sid=1001&os=android";
    /**
     * Filled with 1 or 2; the cached copy of "/img/banner1.png" is named "img.banner1.png" in the
     * cache directory, as bannerLoadsCachesItsImagesAndShows checks.
     */
    private static final String IMAGE = "http://www.torvito.com/img/banner%d.png";
    private static final String CLICK = "http://www.torvito.com/click/?sid=%s";
    /**
     * What "fail " + error reads for an unknown or wrong-type space; an unreachable server gives
     * "fail [-1] " with an empty message.
     */
    private static final String INVALID = "fail [-1] Fail to load ads. Check if space id is valid.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Callbacks in the order they arrived, shared by all the helpers within one test.
     */
    private final List<String> events = new ArrayList<String>();
    private final AdListener listener = new AdListener() {
	public void onReceiveAd(Ad ad) {
	    events.add("receive");
	}

	public void onFailedToReceiveAd(Ad ad, AdErrorCode error) {
	    events.add("fail " + error);
	}

	public void onPresentScreen(Ad ad) {
	    events.add("present");
	}

	public void onDismissScreen(Ad ad) {
	    events.add("dismiss");
	}

	public void onLeaveApplication(Ad ad) {
	    events.add("leave");
	}
    };
    private AdServer server;

    @Before
    public void startServer() throws Exception {
	// Port 0 lets the OS pick a free port; "stubs" is resolved against the working directory.
	server = new AdServer(new File("stubs"), 0);
	System.setProperty("http.proxyHost", "127.0.0.1");
	System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void stopServer() {
	server.stop();
	// Cleared so a later test never sends requests to this test's stopped port.
	System.clearProperty("http.proxyHost");
	System.clearProperty("http.proxyPort");
    }

    /** Idles the main looper, where AsyncTasks deliver, until the condition holds. */
    private void waitFor(BooleanSupplier condition) throws InterruptedException {
	// Ten seconds; past it, the assertTrue fails with "timed out" rather than hanging.
	long deadline = System.currentTimeMillis() + 10000;
	while (!condition.getAsBoolean()) {
	    assertTrue("timed out", System.currentTimeMillis() < deadline);
	    // The sleep gives the background load time to run; idle then runs whatever it has posted
	    // to the main looper.
	    Thread.sleep(10);
	    shadowOf(Looper.getMainLooper()).idle();
	}
    }

    private InterstitialAd load(InterstitialAd ad) throws InterruptedException {
	// Counted before loadAd so either a receive or a fail ends the wait; the ad is returned so
	// loads can be chained, as in load(load(...)).
	int before = events.size();
	ad.setAdListener(listener);
	ad.loadAd();
	waitFor(() -> events.size() > before);
	return ad;
    }

    /** Loads the banner until its page has finished: returns the html shown. */
    private String load(BannerAdView banner) throws InterruptedException {
	// The banner's first child is its AdWebView.
	AdWebView web = (AdWebView) banner.getChildAt(0);
	Object before = shadowOf(web).getLastLoadDataWithBaseURL();
	banner.setAdListener(listener);
	banner.loadAd();
	// Compares by reference, so a second load is still noticed when its html is identical to the
	// first, as secondLoadAdLoadsAgainWithTheCachedImages needs.
	waitFor(() -> shadowOf(web).getLastLoadDataWithBaseURL() != before);
	// Nothing renders under Robolectric, so the page end is signalled by hand; in AdWebView this
	// calls the listener's onLoad.
	shadowOf(web).getWebViewClient().onPageFinished(web, "file:///");
	return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }

    private Intent showInterstitial() throws InterruptedException {
	InterstitialAd ad = new InterstitialAd(app, INTERSTITIAL);
	ad.show();
	// Showing before the load finished must start nothing.
	assertNull("shown before it is ready", shadowOf(app).getNextStartedActivity());
	assertTrue(load(ad).isReady());
	ad.show();
	return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void bannerLoadsCachesItsImagesAndShows() throws Exception {
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	BannerAdView banner = new BannerAdView(activity, BANNER);
	String html = load(banner);
	// The ad request comes first, then each image exactly once, in order.
	assertEquals(asList(BANNER_URL, String.format(IMAGE, 1), String.format(IMAGE, 2)), server.requests);
	for (int i = 1; i <= 2; i++) {
	    File cached = new File(activity.getCacheDir(), "img.banner" + i + ".png");
	    assertTrue(html, html.contains("src=\"file://" + cached.getAbsolutePath() + "\""));
	    assertArrayEquals(Files.readAllBytes(new File("stubs/img/banner" + i + ".png").toPath()), Files.readAllBytes(cached.toPath()));
	}
	assertTrue(banner.isReady());
	banner.show();
	assertEquals(View.VISIBLE, banner.getVisibility());
	assertEquals(asList("receive", "present"), events);
    }

    @Test
    public void bannerClickOpensTheTrackingLinkAndCloseHidesIt() throws Exception {
	Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	BannerAdView banner = new BannerAdView(activity, BANNER);
	load(banner);
	AdWebView web = (AdWebView) banner.getChildAt(0);
	// Returning true keeps the WebView from navigating; the click instead reaches the activity as
	// an ACTION_VIEW intent and is reported as "leave".
	assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, String.format(CLICK, BANNER)));
	Intent click = shadowOf(activity).getNextStartedActivity();
	assertEquals(Intent.ACTION_VIEW, click.getAction());
	assertEquals(Uri.parse(String.format(CLICK, BANNER)), click.getData());
	// A window close, as the ad's own script would cause, hides the banner and reports "dismiss".
	shadowOf(web).getWebChromeClient().onCloseWindow(web);
	assertEquals(View.INVISIBLE, banner.getVisibility());
	assertEquals(asList("receive", "leave", "dismiss"), events);
    }

    @Test
    public void anImageCutOffMidwayIsDownloadedAgain() throws Exception {
	// A one-connection socket acting as the proxy: it sends a chunked reply with a single 4-byte
	// chunk and closes without the final zero-length chunk, so the image download breaks midway.
	ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
	System.setProperty("http.proxyPort", String.valueOf(cut.getLocalPort()));
	new Thread(() -> {
	    try (Socket socket = cut.accept()) {
		BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
		// Reads the request headers up to the blank line before answering.
		while (!request.readLine().isEmpty()) {
		}
		socket.getOutputStream().write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n4\r\nPNG.\r\n".getBytes());
	    } catch (IOException ex) {
	    }
	}).start();
	String image = String.format(IMAGE, 1);
	// On the broken download AdCache returns the remote URL unchanged.
	assertEquals(image, new AdCache(app).execute(image).get());
	cut.close();
	System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
	File cached = new File(app.getCacheDir(), "img.banner1.png");
	assertEquals("file://" + cached.getAbsolutePath(), new AdCache(app).execute(image).get());
	assertArrayEquals(Files.readAllBytes(new File("stubs/img/banner1.png").toPath()), Files.readAllBytes(cached.toPath()));
    }

    @Test
    public void interstitialLoadsAndStartsItsScreen() throws Exception {
	Intent intent = showInterstitial();
	// An interstitial fetches only its ad; no image requests follow.
	assertEquals(asList("http://www.torvito.com/get_ad/?sid=2001&os=android"), server.requests);
	assertEquals(asList("receive"), events);
	assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
	// The window.close() handler is what leads to onCloseWindow on the ad screen.
	assertTrue(intent.getStringExtra("html").contains("onclick=\"window.close()\""));
	assertEquals(String.format(CLICK, INTERSTITIAL), intent.getStringExtra("tracking_link"));
	assertTrue(intent.getIntExtra("ad_status_id", 0) > 0);
    }

    @Test
    public void interstitialsTheAppDropsAreLetGo() throws Exception {
	// The first ad is loaded but never shown and the second is shown and its screen destroyed;
	// once the test drops both, neither may still be reachable.
	WeakReference<InterstitialAd> loaded = new WeakReference<InterstitialAd>(load(new InterstitialAd(app, INTERSTITIAL)));
	InterstitialAd ad = load(new InterstitialAd(app, INTERSTITIAL));
	ad.show();
	ActivityController<InterstitialAdActivity> screen = Robolectric.buildActivity(InterstitialAdActivity.class, shadowOf(app).getNextStartedActivity()).setup();
	screen.get().finish();
	screen.destroy();
	WeakReference<InterstitialAd> shown = new WeakReference<InterstitialAd>(ad);
	ad = null;
	// Up to ten rounds, since System.gc only requests a collection.
	for (int i = 0; i < 10 && (loaded.get() != null || shown.get() != null); i++) {
	    System.gc();
	    Thread.sleep(10);
	}
	assertNull("loaded ad still held", loaded.get());
	assertNull("shown ad still held", shown.get());
    }

    @Test
    public void interstitialScreenShowsTheAdAndReportsClickAndClose() throws Exception {
	Intent intent = showInterstitial();
	ActivityController<InterstitialAdActivity> controller = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup();
	InterstitialAdActivity activity = controller.get();
	ViewGroup content = activity.findViewById(android.R.id.content);
	// The content view's first child is a container holding the AdWebView.
	AdWebView web = (AdWebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
	assertEquals(intent.getStringExtra("html"), shadowOf(web).getLastLoadDataWithBaseURL().data);
	// The WebView stays hidden until its page has finished.
	assertEquals(View.INVISIBLE, web.getVisibility());
	shadowOf(web).getWebViewClient().onPageFinished(web, "file:///");
	assertEquals(View.VISIBLE, web.getVisibility());
	shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, String.format(CLICK, INTERSTITIAL));
	assertEquals(Uri.parse(String.format(CLICK, INTERSTITIAL)), shadowOf(activity).getNextStartedActivity().getData());
	shadowOf(web).getWebChromeClient().onCloseWindow(web);
	assertTrue(activity.isFinishing());
	controller.destroy();
	assertEquals(asList("receive", "present", "leave", "dismiss"), events);
    }

    @Test
    public void failedLoadsReportTheirError() throws Exception {
	// Each load waits for its own event, so events line up with these three ads; stopping the
	// server makes the third connection fail.
	InterstitialAd otherType = load(new InterstitialAd(app, BANNER));
	InterstitialAd unknown = load(new InterstitialAd(app, "999"));
	server.stop();
	InterstitialAd unreachable = load(new InterstitialAd(app, INTERSTITIAL));
	assertEquals(asList(INVALID, INVALID, "fail [-1] "), events);
	assertFalse(otherType.isReady() || unknown.isReady() || unreachable.isReady());
    }

    @Test
    public void testingModeFetchesFromTheTestUrl() throws Exception {
	InterstitialAd ad = new InterstitialAd(app, INTERSTITIAL);
	ad.setTesting(true);
	load(ad);
	// Testing mode uses another host and the act=get_ad query form; the proxy setting routes it
	// here too.
	assertEquals(asList("http://www.uploadhub.com/torvito/?act=get_ad&sid=2001&os=android"), server.requests);
	assertEquals(asList("receive"), events);
    }

    @Test
    public void stopLoadingCancelsTheRequest() throws Exception {
	InterstitialAd stopped = new InterstitialAd(app, INTERSTITIAL);
	// Stopping before any load must be harmless.
	stopped.stopLoading();
	stopped.setAdListener(listener);
	stopped.loadAd();
	stopped.stopLoading();
	// AsyncTasks run one after another: once a later ad is received, the stopped one is over
	load(new InterstitialAd(app, INTERSTITIAL));
	// Only the later ad's receive arrives; the stopped request reports nothing.
	assertEquals(asList("receive"), events);
	assertFalse(stopped.isReady());
    }

    @Test
    public void secondLoadAdLoadsAgainWithTheCachedImages() throws Exception {
	BannerAdView banner = new BannerAdView(Robolectric.buildActivity(Activity.class).setup().get(), BANNER);
	// The second load shows identical html and adds only the ad request, because both images are
	// taken from the cache.
	assertEquals(load(banner), load(banner));
	assertEquals(asList(BANNER_URL, String.format(IMAGE, 1), String.format(IMAGE, 2), BANNER_URL), server.requests);
	// A loaded interstitial can be loaded again and stays ready; the four receives are two banner
	// and two interstitial loads.
	InterstitialAd ad = load(load(new InterstitialAd(app, INTERSTITIAL)));
	assertTrue(ad.isReady());
	assertEquals(asList("receive", "receive", "receive", "receive"), events);
    }
}
