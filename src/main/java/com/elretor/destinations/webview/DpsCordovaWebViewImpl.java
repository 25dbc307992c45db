/*
 * Wraps Cordova's web view implementation around a DPS engine. The engine goes to the superclass
 * constructor and is also kept in a field of the DPS type. Each DPS-specific call is passed
 * straight to that engine, and any result comes back unchanged.
 */
package com.elretor.destinations.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebViewImpl;

public class DpsCordovaWebViewImpl extends CordovaWebViewImpl implements DpsCordovaWebView {

	/**
	 * This is the same object the superclass holds as its engine; keeping the narrower type lets
	 * the forwarded calls reach the DPS methods without a cast.
	 */
	private final DpsCordovaWebViewEngine _dpsCordovaWebViewEngine;
	
	public DpsCordovaWebViewImpl(DpsCordovaWebViewEngine engine) {
		super(engine);
		_dpsCordovaWebViewEngine = engine;
	}

	@Override
	public void preLoadContent() {
		_dpsCordovaWebViewEngine.preLoadContent();
	}

	@Override
	public boolean loadContent(String content) {
		return _dpsCordovaWebViewEngine.loadContent(content);
	}

	@Override
	public void unloadContent() {
		_dpsCordovaWebViewEngine.unloadContent();
	}

	@Override
	public void onResume() {
		_dpsCordovaWebViewEngine.onResume();
	}

	@Override
	public void onPause() {
		_dpsCordovaWebViewEngine.onPause();
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams dpsBrowserLayoutParams) {
		_dpsCordovaWebViewEngine.setLayoutParams(dpsBrowserLayoutParams);
	}

	@Override
	public void addScrollListener(DpsAbstractWebView.ScrollListener listener) {
		_dpsCordovaWebViewEngine.addScrollListener(listener);
	}

	@Override
	public void removeScrollListener(DpsAbstractWebView.ScrollListener listener) {
		_dpsCordovaWebViewEngine.removeScrollListener(listener);
	}

	@Override
	public DpsSystemWebViewClient getWebViewClient() {
		return _dpsCordovaWebViewEngine.getWebViewClient();
	}

}
