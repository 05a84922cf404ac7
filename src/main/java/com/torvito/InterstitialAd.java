/*
 * Loads a full-screen ad and shows it in InterstitialAdActivity. loadAd starts an AdRequest, and a
 * 200 response marks the ad ready and calls onReceiveAd at once, with no view involved. show()
 * passes the HTML, tracking link and this ad's event id to the new screen and registers its
 * listener support under that id, so the screen's shown, closed and clicked events reach this
 * object's AdListener.
 */
package com.torvito;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.HttpURLConnection;

public class InterstitialAd implements Ad {
    private String testUrl = "http://www.uploadhub.com/torvito/?act=get_ad&sid=%s&os=android";
    private String baseUrl = "http://www.torvito.com/get_ad/?sid=%s&os=android";
    private static final String tag = "[TorviTo]InterstitialAd";
    /**
     * The ad_type the server must report for an interstitial; AdRequest turns any other type into
     * a failure.
     */
    private static int REQUEST_CODE = 1;
    private String space_id;
    private Context context;
    private boolean ready = false;
    private InterstitialAdStatus adStatus;
    private AdListener adListener;
    private AdRequest adRequest;
    private AdResult adResult;
    private boolean testing = false;

    private Ad getAd() {
	return this;
    }

    public InterstitialAd(Context context, String spaceId) {
	this.context = context;
	this.space_id = spaceId;
	// Takes a fresh event id from the shared counter; the same id is reused for every show of this
	// ad.
	adStatus = new InterstitialAdStatus();
	adStatus.addPropertyChangeListener(new PropertyChangeListener() {

	    @Override
	    public void propertyChange(PropertyChangeEvent evt) {
		try {
		    String propertyName = evt.getPropertyName();
		    // Events are dropped once loadAd clears ready, so a screen still open from an earlier
		    // ad stops reporting.
		    if (!(ready && adListener != null))
			return;
		    if (propertyName.equals("clicked")) {
			adListener.onLeaveApplication(getAd());
		    } else if (propertyName.equals("closed")) {
			adListener.onDismissScreen(getAd());
		    } else if (propertyName.equals("showed")) {
			adListener.onPresentScreen(getAd());
		    }
		} catch (Exception ex) {
		    Log.e(tag, ex.toString());
		}
	    }
	});
	// Created here so that stopLoading before the first loadAd has a task to cancel.
	adRequest = new AdRequest(context, responseHandler, REQUEST_CODE);
    }

    /**
     * Handle response of ads request
     */
    private ResponseInterface responseHandler = new ResponseInterface() {

	@Override
	public void onResponse(AdResult result) {
	    try {
		switch (result.status) {
		case HttpURLConnection.HTTP_OK:
		    adResult = result;
		    // Ready as soon as the response is parsed and its images are cached; show() can then
		    // open the screen.
		    ready = true;
		    if (adListener != null) {
			adListener.onReceiveAd(getAd());
		    }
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

    @Override
    public boolean isReady() {
	return ready;
    }

    @Override
    public void loadAd() {
	ready = false;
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
    }
    @Override
    public void show() {
	if (ready) {
	    Log.d(tag, "open interstital ads activity");
	    Intent intent = new Intent(context, InterstitialAdActivity.class);
	    intent.putExtra("html", adResult.getAds());
	    intent.putExtra("tracking_link", adResult.getTrackerLink());
	    intent.putExtra("ad_status_id", adStatus.getEventId());
	    // Needed because the context passed in may not be an activity.
	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	    // Registered before the screen starts, so that its first event finds the entry.
	    adStatus.register();
	    context.startActivity(intent);
	} else {
	    Log.d(tag, "ads not ready");
	}
    }
    
    @Override
    public void setTesting(boolean test) {
	this.testing = test;
    }
}
