/*
 * Adds to CordovaWebView the operations DpsAbstractWebView uses: layout, client access, loading
 * and unloading content, scroll listeners, and resume and pause.
 */
package com.elretor.destinations.webview;

import android.view.ViewGroup;

import org.apache.cordova.CordovaWebView;

/**
 * Interface exposes basic APIs from wrapped CordovaWebView
 */
public interface DpsCordovaWebView extends CordovaWebView {

    void setLayoutParams(ViewGroup.LayoutParams params);

    DpsSystemWebViewClient getWebViewClient();

    void preLoadContent();

    void unloadContent();

    /**
     * Returns whether the load was accepted; DpsAbstractWebView stores it as its load-requested
     * flag.
     */
    boolean loadContent(String url);

    void addScrollListener(final DpsAbstractWebView.ScrollListener scrollListener);

    void removeScrollListener(final DpsAbstractWebView.ScrollListener scrollListener);

    void onResume();

    void onPause();
}
