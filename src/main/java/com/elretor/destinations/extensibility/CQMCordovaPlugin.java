/*
 * Base Cordova plugin that, during initialize, pulls the DpsWebViewContext out of the web view
 * when that view is a DpsSystemWebView. Subclasses call super.initialize first and then read
 * _dpsWebViewContext. For any other view type the field stays null and the mismatch is only logged
 * as an error, so each subclass must null-check it.
 */
package com.elretor.destinations.extensibility;

import android.view.View;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.webview.DpsSystemWebView;
import com.elretor.destinations.webview.DpsWebViewContext;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;

/**
 * Base class for all Cordova plugins
 */
public class CQMCordovaPlugin extends CordovaPlugin {
    protected DpsWebViewContext _dpsWebViewContext = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        View view = webView.getView();

        if ( view instanceof DpsSystemWebView) {
            _dpsWebViewContext = ((DpsSystemWebView) view).getDpsWebViewContext();
        } else {
            DpsLog.e(DpsLogCategory.PLUGIN
                    , "Expected CordovaWebView.getView() to return a DpsSystemWebView. Instead it returned %s"
                    , view);
        }
    }
}
