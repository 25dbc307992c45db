/*
 * WebViewClient that maps a DynamicContent's shared-resource URLs to local files, hands mailto and
 * tel links to an external intent, and blocks navigation to unresolvable URIs. It also calls the
 * page's window.onAppear once per page load. shouldOverrideUrlLoading and shouldInterceptRequest
 * both run the same shared-resource conversion: the first uses it to decide on navigation, and the
 * second uses it to serve the converted file. onPageStarted re-arms the shared onAppear flag and
 * onPageFinished clears it.
 */
package com.elretor.destinations.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.utils.ExternalIntentHandler;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.SharedResourceUtils;
import com.elretor.destinations.utils.UriUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

public class InAppBrowserClient extends WebViewClient {
    @Inject NetworkUtils _networkUtils;
    @Inject SharedResourceUtils _sharedResourceUtils;

    /**
     * True means onAppear may still fire for the current page; the atomic check-and-clear lets it
     * fire once even if a finish is reported more than once.
     */
    private final AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);
    private final ContentElement _contentElement;
    private final Map<String, SharedResource> _sharedResources;

    public InAppBrowserClient(
            ContentElement contentElement,
            Map<String, SharedResource> sharedResources) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _contentElement = contentElement;
        _sharedResources = sharedResources;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Uri newUri = Uri.parse(url);
        // Only DynamicContent has shared resources to rewrite; for other elements newUri stays the
        // parsed url.
        if (_contentElement instanceof DynamicContent) {
            newUri = _sharedResourceUtils.convertSharedResourceUri(
                    (DynamicContent)_contentElement,
                    _sharedResources,
                    Uri.parse(url));
        }

        // The prefix test uses the raw url, and returning true stops the WebView from loading it.
        if (url.startsWith("mailto") || url.startsWith("tel")) {
            ExternalIntentHandler dpsIntentHandler = new ExternalIntentHandler();
            dpsIntentHandler.handleUri(newUri);
            return true;
        }

        // True cancels loading when UriUtils.isResolvableUri rejects the possibly rewritten URI;
        // false lets the WebView load the original url.
        if (!UriUtils.isResolvableUri(newUri, _networkUtils)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading TRUE for: %s", url);
            return true;
        }
        DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading FALSE for: %s", url);
        return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Null tells the WebView to fetch the request itself, which is the result for
        // non-DynamicContent, unchanged URIs and missing files.
        WebResourceResponse response = null;

        if (_contentElement instanceof DynamicContent) {
            Uri uri = Uri.parse(url);
            Uri newUri = _sharedResourceUtils.convertSharedResourceUri(
                    (DynamicContent)_contentElement,
                    _sharedResources,
                    uri);
            // This is a reference comparison, so only a different Uri object returned by the
            // converter counts as a rewrite.
            if (newUri != uri) { // Intercept if the Uri has changed.
                // The MIME type comes from the rewritten path, and the body is declared as UTF-8.
                final String type = _sharedResourceUtils.getMimeType(newUri.toString());
                try {
                    File partialFile = new File(newUri.getPath());
                    InputStream is = new FileInputStream(partialFile);
                    if (is != null) {
                        response = new WebResourceResponse(type, "UTF-8", is);
                    }
                } catch (FileNotFoundException exception) {
                    DpsLog.e(DpsLogCategory.WEBVIEW,
                            "shouldInterceptRequest file not found: %s",
                            newUri.toString());
                    return response;
                }
            }
        }

        return response;
    }

    @Override
    public void onPageFinished(WebView webView, String url) {
        // compareAndSet lets only the first finish after a start run the script; the wrapper
        // checks that window.onAppear exists, and the null callback discards the result.
        if (_canDispatchOnAppear.compareAndSet(true, false)) {
           webView.evaluateJavascript(
                   "(function() {\n" +
                   "    if (window.onAppear) { window.onAppear(); }\n" +
                   "})();",
                   null);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Reset this on each new page load.
        _canDispatchOnAppear.set(true);
    }
}
