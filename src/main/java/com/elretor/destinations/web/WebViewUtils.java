/*
 * Configures a WebView for the viewer. It turns on DOM storage, database storage and JavaScript,
 * and points the app cache at the application's cache directory. In a debuggable build it also
 * turns on content debugging.
 */
package com.elretor.destinations.web;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.elretor.destinations.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Utility class to simplify the setup of WebView.
 */
@Singleton
public class WebViewUtils {
    
    @Inject
    public WebViewUtils()
    {
    }

    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void applyViewerConfig(WebView webview) {
        WebSettings webSettings = webview.getSettings();
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCachePath(MainApplication.getApplication().getCacheDir().getAbsolutePath());
        webSettings.setAppCacheEnabled(true);
        // Bitwise test of the manifest's debuggable flag. setWebContentsDebuggingEnabled is
        // static, so it applies to every WebView in the process, not just this one.
        if ((MainApplication.getApplication().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}
