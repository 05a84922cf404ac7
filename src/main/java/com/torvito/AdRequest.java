/*
 * Fetches one ad as JSON over HTTP in the background, then on the main thread checks that its
 * ad_type matches the type this request was built for. On a match, every image URL in the ad HTML
 * is downloaded to the cache by its own AdCache task, and each cached path is swapped into the
 * HTML as its task finishes. The ResponseInterface is called once: right away when no images are
 * found, after the last download otherwise, or with status -1 on a type mismatch.
 */
package com.torvito;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Request ads from the torvito. <br />
 * Make asynchronous request to the torvito server over http. Pass the result in
 * response
 */
class AdRequest extends AsyncTask<String, Void, AdResult> {
    private ResponseInterface response;
    private Context context;
    /**
     * The ad_type the server must report: 6 from BannerAdView, 1 from InterstitialAd.
     */
    private int request_type = -1;
    private static final String tag = "[TorviTo]AdRequest";

    public AdRequest(Context context, ResponseInterface response, int request_type) {
	this.context = context;
	this.response = response;
	this.request_type = request_type;
    }

    private AdResult adResult = null;

    public void abort() {
	// Interrupts a fetch that is still running; a cancelled task skips onPostExecute, so no
	// response is sent for it.
	cancel(true);
    }

    @Override
    protected AdResult doInBackground(String... params) {
	HttpURLConnection http = null;
	// If the connection fails early, status stays -1 and content stays empty; a result is returned
	// either way.
	AdResult adResponse = new AdResult();
	adResponse.location = params[0];
	try {
	    URL url = new URL(adResponse.location);
	    http = (HttpURLConnection) url.openConnection();
	    http.connect();
	    adResponse.status = http.getResponseCode();
	    adResponse.message = http.getResponseMessage();
	    InputStreamReader in = new InputStreamReader((InputStream) http.getContent());
	    BufferedReader buff = new BufferedReader(in);
	    String line = "";
	    do {
		adResponse.content += line;
		line = buff.readLine();
	    } while (line != null);
	    adResponse.init();
	} catch (Exception ex) {
	    Log.d(tag, ex.toString());
	} finally {
	    if (http != null) {
		http.disconnect();
	    }
	}
	return adResponse;
    }

    @Override
    protected void onPostExecute(AdResult result) {
	Log.d(tag, "onload:" + result.location + " , status:" + result.status + " , content size:" + result.content.length());
	// Status -1 also goes to cacheImage, where no links are found and the failure is passed
	// straight on. Any other type mismatch, such as type 1 for a request of type 6, becomes a
	// failure here.
	if (result.getAdsType() == request_type || result.status == -1) {
	    cacheImage(result);
	} else {
	    result.status = -1;
	    result.message = "Fail to load ads. Check if space id is valid.";
	    result.content = "";
	    Log.d(tag, "ads loaded is not valid, check space id");
	    response.onResponse(result);
	}
    }

    private int totalImageCount = 0, currentImageCount = 0;

    private void cacheImage(AdResult result) {
	// temp images cached.
	ArrayList<String> imageLinks = pullLinks(result.getAds());
	adResult = result;
	totalImageCount = imageLinks.size();
	if (totalImageCount == 0) {
	    // nothing to cache, respond right away
	    response.onResponse(adResult);
	}
	for (int i = 0; i < totalImageCount; i++) {
	    AdCache adcache = new AdCache(context) {
		@Override
		protected void onPostExecute(String newPath) {
		    String oldPath = getLocation();
		    onImageCached(oldPath, newPath);
		}
	    };
	    adcache.execute(imageLinks.get(i));
	}
    }

    private void onImageCached(String from, String to) {
	currentImageCount++;
	adResult.replace(from, to);
	// With three links, the response goes out on the third callback, whatever order the downloads
	// finish in.
	if (currentImageCount == totalImageCount) {
	    response.onResponse(adResult);
	} else {
	    Log.d(tag, (totalImageCount - currentImageCount) + " image pending...");
	}
    }

    /**
     * @param text
     * @return ArrayList<String> URLs found in the given text
     */
    private ArrayList<String> pullLinks(String text) {
	ArrayList<String> links = new ArrayList<String>();
	if (text == null) {
	    return links;
	}
	String regex = "\\(?\\b(http://|www[.])[-A-Za-z0-9+&@#/%?=~_()|!:,.;]*[-A-Za-z0-9+&@#/%=~_()|](.(?:gif|jpg|jpeg|png|GIF|JPG|JPEG|PNG))";
	Pattern p = Pattern.compile(regex);
	Matcher m = p.matcher(text);
	while (m.find()) {
	    String urlStr = m.group();
	    if (urlStr.startsWith("(") && urlStr.endsWith(")")) {
		urlStr = urlStr.substring(1, urlStr.length() - 1);
	    }
	    links.add(urlStr);
	}
	return links;
    }
}
