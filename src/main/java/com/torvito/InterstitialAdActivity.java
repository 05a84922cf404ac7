/*
 * A full-screen ad screen, filled from the HTML, tracking link and event id sent by
 * InterstitialAd.show(). Its own InterstitialAdStatus carries the same event id, so its shown,
 * clicked and closed events reach the ad's listener through the shared map.
 */
package com.torvito;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;

public class InterstitialAdActivity extends Activity {
    private static final String tag = "[TorviTo]InterstitialAdActivity";
    private String html = null;
    private String tracking_link = null;
    private int event_id;
    private AdWebView webview;
    private InterstitialAdStatus adStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
	// Window features must be requested before the content view is set.
	requestWindowFeature(Window.FEATURE_NO_TITLE);
	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	        WindowManager.LayoutParams.FLAG_FULLSCREEN);
	super.onCreate(savedInstanceState);

	Bundle extras = getIntent().getExtras();
	html = extras.getString("html");
	tracking_link = extras.getString("tracking_link");
	// getInt gives 0 if the id is missing, and no ad registers id 0 because the counter starts at
	// 1, so events from such a screen go nowhere.
	event_id = extras.getInt("ad_status_id");
	init();
    }

    private void init() {
	adStatus = new InterstitialAdStatus(event_id);
	webview = new AdWebView(this);
	webview.setListener(new AdsHandleInterface() {
	    @Override
	    public void onClose() {
		InterstitialAdActivity.this.finish();
	    }

	    @Override
	    public void onClick() {
		showAds();
	    }

	    @Override
	    public void onLoad() {
		adStatus.setShowed(true);
		webview.show();
	    }
	});
	webview.init();
	// Kept hidden until onLoad shows it after the HTML has loaded.
	webview.hide();
	webview.setHtml(html);
	RelativeLayout layout = new RelativeLayout(this);
	layout.setGravity(Gravity.CENTER);
	ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
	        ViewGroup.LayoutParams.MATCH_PARENT);
	layout.addView(webview, params);
	setContentView(layout);
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
	super.onPostCreate(savedInstanceState);
    }

    private void showAds() {
	Intent i = new Intent(Intent.ACTION_VIEW);
	i.setData(Uri.parse(tracking_link));
	startActivity(i);
	adStatus.setClicked(true);
    }

    @Override
    public void onDestroy() {
	// Fires on every destroy, including one caused by rotation, not only when the screen is
	// finished.
	adStatus.setClosed(true);
	// the screen is done: the ad leaves the map (a screen made again on rotation still reports)
	if (isFinishing()) {
	    adStatus.unregister();
	}
	super.onDestroy();
    }
}
