/*
 * Shows an item's file in a WebView with JavaScript enabled by loading the file's URI. With a
 * container, show inflates the web view layout on first use and reuses it afterwards; the second
 * constructor binds an existing web view and sets a touch listener on it. The loaded flag lets
 * hide blank the page only when a show has run since the last hide.
 */
package com.evletor.rfm.view.preview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.evletor.rfm.item.Item;
import com.evletor.rfm.free.R;

/**
 * <b>Usage</b> : Preview web pages
 *
 */
public class WebPreview
{
	private final Context context;
	private final ViewGroup container;
	private WebView webView;
	private boolean loaded;

	public WebPreview(Context context, ViewGroup container)
	{
		this.context = context;
		this.container = container;
	}

	/**
	 * Binds to an already inflated web view, without a container
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public WebPreview(View rootView, View.OnTouchListener touchListener)
	{
		this.context = null;
		this.container = null;
		webView = (WebView)rootView.findViewById(R.id.webView);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setOnTouchListener(touchListener);
	}

	/**
	 * Show file in preview pane as webpage
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void show(Item item)
	{
		if (container != null) {
			if (webView == null) {
				View rootView = LayoutInflater.from(context).inflate(R.layout.preview_webview, container);
				webView = (WebView)rootView.findViewById(R.id.webView);
				webView.getSettings().setJavaScriptEnabled(true);
			}
			container.setVisibility(View.VISIBLE);
		}

		// Loading about:blank first clears the previous page before the file URI is loaded.
		loadUrl("about:blank");
		loadUrl(item.getFile().toURI().toString());

		loaded = true;
	}

	public void hide()
	{
		if (container != null)
			container.setVisibility(View.GONE);

		// Without a show since the last hide, no blank page is loaded.
		if (loaded)
			loadUrl("about:blank");
		loaded = false;
	}

	private void loadUrl(String url)
	{
		// In the container constructor the web view exists only after the first show, so loads
		// before then are skipped.
		if (webView != null)
			webView.loadUrl(url);
	}
}
