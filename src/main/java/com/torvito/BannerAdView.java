/*
 * Shows a banner ad in a 320 by 50 dp web view inside a RelativeLayout. loadAd starts an
 * AdRequest; a 200 response puts the ad HTML into the web view, and the web view's load callback
 * marks the ad ready and calls onReceiveAd. The AdStatus flags then turn shows, closes and clicks
 * into listener calls, but only while the ad is ready, so events raised before a load finishes are
 * dropped.
 */
package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.RelativeLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

public class BannerAdView extends RelativeLayout implements Ad{
    private final String space_id;
    private final Context context;
    private static final String tag = "[TorviTo]BannerAdView";
    private boolean testing = false;
    /**
     * The ad_type the server must report for a banner; AdRequest turns any other type into a
     * failure.
     */
    private static int REQUEST_CODE = 6;
    private static String testUrl = "http://www.uploadhub.com/torvito/?act=get_ad&sid=%s&os=android";
    private static String baseUrl = "http://www.torvito.com/get_ad/?sid=%s&os=android";
    private int height=50, width = 320;
    private AdWebView webview;
    private boolean ready=false, show = false;
    private AdListener adListener = null;
    private AdStatus adStatus;
    private AdRequest adRequest;
    private AdResult adResult;
    private Ad getAd(){return this;}
    
    /**
     * Handle response of ads request
     */
    private ResponseInterface responseHandler = new ResponseInterface() {

	@Override
	public void onResponse(AdResult result) {
	    try {
		// Readiness waits for the web view's onLoad. A non-200 status, including the -1 that
		// AdRequest uses for a failed fetch or a wrong ad type, reports onFailedToReceiveAd.
		switch (result.status) {
		case HttpURLConnection.HTTP_OK:
		    adResult = result;
		    webview.setHtml(adResult.getAds());
		    break;
		default:
		    ready = false;
		    AdErrorCode adErrorCode = new AdErrorCode(result.status, result.message);
		    if (adListener != null) {
			adListener.onFailedToReceiveAd(getAd(), adErrorCode);
		    }
		    break;
		}
	    } catch (Exception ex) {
		Log.e(tag, ex.toString());
	    }
	}

    };
    
    private void hide() {
	show = false;
	this.setVisibility(View.INVISIBLE);
	adStatus.setClosed(true);
    }
    
    private int convertDPtoPixel(float dp) {
	return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
		dp, getResources().getDisplayMetrics());
    }
    private void init() {
	// Converts the sizes to pixels for the screen density; for example, 320 dp becomes 640 pixels
	// at density 2.
	this.width = convertDPtoPixel(width);
	this.height = convertDPtoPixel(height);
	webview = new AdWebView(context);
	webview.setListener(new AdsHandleInterface() {

	    @Override
	    public void onClose() {
		hide();
	    }

	    @Override
	    public void onClick() {
		showAds();
	    }

	    @Override
	    public void onLoad() {
		ready = true;
		// If show() came first, show is true and the shown event fires here. Otherwise
		// setShowed(false) changes nothing, and show() fires the event later.
		adStatus.setShowed(show && ready);
		if (adListener != null) adListener.onReceiveAd(getAd());
	    }
	});
	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
	webview.setLayoutParams(params);
	webview.init();
        addView(webview);
        
        adStatus = new AdStatus();
        adStatus.addPropertyChangeListener(new PropertyChangeListener() {
            
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
        	try {
        	    String propertyName = evt.getPropertyName();
        	    if (!(ready && adListener != null)) return;

        	    if (propertyName.equals("clicked")) {
        		if (adListener != null) adListener.onLeaveApplication(getAd());
        	    } else if (propertyName.equals("closed")) {
        		if (adListener != null) adListener.onDismissScreen(getAd());
        	    } else if (propertyName.equals("showed")) {
        		if (adListener != null) adListener.onPresentScreen(getAd());
        	    }
        	} catch (Exception ex) {
        	    Log.e(tag, ex.toString());
        	}
            }
        });
        // Created here so that stopLoading before the first loadAd has a task to cancel; loadAd
        // replaces it.
        adRequest = new AdRequest(context, responseHandler, REQUEST_CODE);
    }
    /**
     * Constructor
     * @param context Activity object
     * @param spaceId Torvito Space ID
     */
    public BannerAdView(Context context, String spaceId) {
	super(context);
	this.context = context;
	this.space_id = spaceId;
	init();
    }
    
    public void showAds() {
	// Relies on adResult from an earlier 200 response; the tracking link opens in whatever app
	// handles the VIEW intent.
	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(adResult.getTrackerLink()));
	context.startActivity(intent);
	adStatus.setClicked(true);
    }

    @Override
    public boolean isReady() {
	return this.ready;
    }

    @Override
    public void loadAd() {
	webview.show();
	this.ready = false;
	// Cleared without events, so shown, closed and clicked can each fire again for the new ad.
	adStatus.reset();
	String url;
	if (testing) {
	    url = String.format(testUrl, space_id);
	} else {
	    url = String.format(baseUrl, space_id);
	}
	Log.d(tag, "loadAd:" + url);
	// an AsyncTask runs once: each load gets a request of its own
	adRequest = new AdRequest(context, responseHandler, REQUEST_CODE);
	adRequest.execute(url);
    }

    
    @Override
    public void setAdListener(AdListener listener) {
	this.adListener = listener;
    }
    
    @Override
    public void stopLoading() {
	adRequest.abort();
	webview.stopLoading();
    }


    @Override
    public void show() {
	this.show = true;
	this.setVisibility(View.VISIBLE);
	// Calling show() again after the event has fired does nothing, since the flag is already true.
	adStatus.setShowed(show && ready);
    }

    @Override
    public void setTesting(boolean test) {
	this.testing = test;
    }
    
}
