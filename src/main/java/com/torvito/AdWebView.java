package com.torvito;

import android.content.Context;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * WebView that shows the ad's html and reports its load, click and close to
 * an AdsHandleInterface.
 */
class AdWebView extends WebView {
    private AdsHandleInterface listener;

    public AdWebView(Context context) {
	super(context);
    }

    public void setListener(AdsHandleInterface listener) {
	this.listener = listener;
    }

    public void init() {
	getSettings().setJavaScriptEnabled(true);
	// cached images are file:// paths
	getSettings().setAllowFileAccess(true);
	setWebViewClient(new WebViewClient() {
	    @Override
	    public void onPageFinished(WebView view, String url) {
		listener.onLoad();
	    }

	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
		// a link followed is the user's click; the ad stays in place
		listener.onClick();
		return true;
	    }
	});
	setWebChromeClient(new WebChromeClient() {
	    @Override
	    public void onCloseWindow(WebView window) {
		listener.onClose();
	    }
	});
    }

    public void show() {
	setVisibility(View.VISIBLE);
    }

    public void hide() {
	setVisibility(View.INVISIBLE);
    }

    public void setHtml(String html) {
	loadDataWithBaseURL("file:///", html, "text/html", "utf-8", null);
    }
}
