/*
 * Holds one ad server response: the request URL, HTTP status and message, the raw body, and the
 * body parsed as JSON. The getters read fields from the parsed object and give null or -1 when
 * parsing failed or a field is missing, and replace rewrites the stored ad HTML in place.
 */
package com.torvito;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds Response of TorviTo ads.
 *
 */
class AdResult {
    private static final String tag = "[TorviTo]AdResponse";
    private JSONObject json = null;
    public String location = "", message = "", content = "";
    /**
     * Stays -1 until a response code is read; the banner and interstitial handlers treat anything
     * but 200 as a failure.
     */
    public int status = -1;

    public void init() {
	try {
	    // On bad JSON, message holds the parse error and json is null.
	    json = new JSONObject(content);
	} catch (Exception e) {
	    message = e.toString();
	    json = null;
	}
    }

    public JSONObject getJSON() {
	return this.json;
    }
    public String getAds() {
	if (json != null) {
	    try {
		// remove escape sequence from JSON
		return json.getString("ads").replaceAll("\\\\", "").replaceAll("javascript:void\\(0\\)", "window.close()");
	    } catch (Exception ex) {
		Log.d(tag, ex.toString());
		return null;
	    }
	}
	return null;
    }

    private void setAds(String html) {
	try {
	    json.put("ads", html);
	} catch (JSONException ex) {
	    Log.d(tag, ex.toString());
	}
    }

    /**
     * Replace old image location with cached image.
     * 
     * @param oldLocation
     * @param newLocation
     */
    protected void replace(String oldLocation, String newLocation) {
	// Called only for links found in getAds output, so json is set here; every occurrence of the
	// old URL is replaced.
	String html = this.getAds();
	html = html.replace(oldLocation, newLocation);
	this.setAds(html);
    }

    public String getCss() {
	if (json != null) {
	    try {
		return json.getString("ads_css");
	    } catch (Exception ex) {
		Log.d(tag, ex.toString());
		return null;
	    }
	}
	return null;
    }

    public String getTrackerLink() {
	if (json != null) {
	    try {
		return json.getString("tracking_link");
	    } catch (Exception ex) {
		Log.d(tag, ex.toString());
		return null;
	    }
	}
	return null;
    }

    public int getAdsType() {
	if (json != null) {
	    try {
		return Integer.parseInt(json.getString("ad_type"));
	    } catch (Exception ex) {
		Log.d(tag, ex.toString());
		return -1;
	    }
	}
	return -1;
    }
    public int getAdsID() {
	if (json != null) {
	    try {
		return json.getInt("sid");
	    } catch (Exception ex) {
		Log.d(tag, ex.toString());
		return -1;
	    }
	}
	return -1;
    }
}
