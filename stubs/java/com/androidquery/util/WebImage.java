/*
 * Stand-in for the WebImage that ImageViewActivity calls: the served android-query 0.25.9 has a WebImage of another
 * form (url in the constructor, no done or load(String)). Shows one image in a WebView, fitted to the width and
 * zoomable, and hides the progress view when the page is done.
 */
package com.androidquery.util;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class WebImage {

	public WebView wv;
	private Object progress;
	private boolean zoom;
	private boolean control;
	private int color;

	public WebImage(WebView wv, Object progress, boolean zoom, boolean control, int color) {
		this.wv = wv;
		this.progress = progress;
		this.zoom = zoom;
		this.control = control;
		this.color = color;
	}

	public void load(String url) {
		WebSettings settings = wv.getSettings();
		settings.setSupportZoom(zoom);
		settings.setBuiltInZoomControls(zoom);
		settings.setDisplayZoomControls(control);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		wv.setBackgroundColor(color == -1 ? Color.BLACK : color);
		wv.setVisibility(View.INVISIBLE);
		if (progress instanceof View)
			((View) progress).setVisibility(View.VISIBLE);
		String html = "<html><body style=\"margin:0\"><img style=\"width:100%\" src=\"" + TextUtils.htmlEncode(url)
				+ "\"></body></html>";
		wv.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
	}

	/**
	 * Sets no WebViewClient, so the image stays hidden until the caller calls done;
	 * android-query's WebImage is its own WebViewClient and calls done itself.
	 */
	public void done(WebView view) {
		view.setVisibility(View.VISIBLE);
		if (progress instanceof View)
			((View) progress).setVisibility(View.GONE);
	}
}
