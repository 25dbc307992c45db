package com.elretor.destinations.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewEngine;

/**
 * This class delegates entry points from the CordovaWebView to the bridge or to the actual
 * platform-specific WebView.
 */
public interface DpsCordovaWebViewEngine extends CordovaWebViewEngine {
	/**
	 * preLoadContent, loadContent and unloadContent are forwarded unchanged by
	 * DpsCordovaWebViewImpl, so the engine alone decides what loading content means.
	 */
	public void preLoadContent();
	public boolean loadContent(String content);
	public void unloadContent();
	public void onResume();
	public void onPause();
	public void setLayoutParams(ViewGroup.LayoutParams dpsBrowserLayoutParams);
	public void addScrollListener(DpsAbstractWebView.ScrollListener listener);
	public void removeScrollListener(DpsAbstractWebView.ScrollListener listener);
	public DpsSystemWebViewClient getWebViewClient();
}
