/*
 * Cordova system engine in which every override passes straight through to the DpsSystemWebView it
 * was built with, so it keeps no state beyond that reference.
 */
package com.elretor.destinations.webview;

import android.view.ViewGroup;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Dps WebView Engine for SystemWebViewEngine.
 * Supports delegation from DpsSystemWebView instance
 *
 */
public class DpsSystemWebViewEngine extends SystemWebViewEngine implements DpsCordovaWebViewEngine {
    private final DpsSystemWebView _dpsSystemWebView;

    public DpsSystemWebViewEngine(DpsSystemWebView webView, CordovaPreferences preferences){
        super(webView, preferences);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init");
        // The web view receives this engine right after the Cordova base setup. _dpsSystemWebView
        // is assigned only after initEngine returns, so the delegating methods here cannot be used
        // from inside initEngine.
        webView.initEngine(this);
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebViewEngine Init Done");
        _dpsSystemWebView = webView;
    }

    @Override
    public void preLoadContent(){
        _dpsSystemWebView.preLoadContent();
    }

    @Override
    public boolean loadContent(String packedContent){
        return _dpsSystemWebView.loadContent(packedContent);
    }

    @Override
    public void unloadContent(){
        _dpsSystemWebView.unloadContent();
    }

    @Override
    public void onResume(){
        _dpsSystemWebView.onResume();
    }

    @Override
    public void onPause(){
        _dpsSystemWebView.onPause();
    }

    @Override
    public void setLayoutParams(ViewGroup.LayoutParams params){
        _dpsSystemWebView.setLayoutParams(params);
    }

    @Override
    public void addScrollListener(DpsAbstractWebView.ScrollListener listener){
        _dpsSystemWebView.addScrollListener(listener);
    }

    @Override
    public void removeScrollListener(DpsAbstractWebView.ScrollListener listener){
        _dpsSystemWebView.removeScrollListener(listener);
    }

    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        // The client comes from the wrapped web view rather than from the base engine.
        return _dpsSystemWebView.getWebViewClient();
    }

    public DpsSystemWebView getWebView(){
        return _dpsSystemWebView;
    }
}
