/*
 * Cordova WebView client that filters navigation, serves plugin scripts and shared resources from
 * local storage, and injects bridge scripts into each loaded page. The constructor injects
 * dependencies through the application graph and fixes the extensibility and migrated flags.
 * shouldOverrideUrlLoading and shouldInterceptRequest both map URIs through the content context's
 * shared resources and forward navto and goto URIs to the collection's NavigationController on the
 * UI thread. Page lifecycle callbacks read asset scripts and evaluate them in the page, and
 * onScaleChanged keeps the zoom values that getScaleFactor and getInitialScaleFactor return.
 */
package com.elretor.destinations.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.common.base.Charsets;
import com.google.common.io.CharStreams;
import com.google.common.io.Closer;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.controller.NavigationController;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.ExtensibilityUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.SharedResourceUtils;
import com.elretor.destinations.utils.UriUtils;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebViewClient;

public class DpsSystemWebViewClient extends SystemWebViewClient {

    /**
     * Stays NaN until the first onScaleChanged call, which is how getInitialScaleFactor tells
     * whether a real scale has been reported yet.
     */
    private float _initialScaleFactor = Float.NaN;
    /**
     * Set to the device density in the constructor, then overwritten by every scale change.
     */
    private float _scaleFactor = Float.NaN;

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final boolean _isMigrated;
    private final boolean _extensibilityEnabled;

    @Inject
    NetworkUtils _networkUtils;
    @Inject
    SharedResourceUtils _sharedResourceUtils;
    @Inject
    DpsPluginJSInterceptor _dpsPluginJSInterceptor;
    @Inject
    ExtensibilityUtils _extensibilityUtils;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    DeviceUtils _deviceUtils;

    public DpsSystemWebViewClient(DpsSystemWebViewEngine parentEngine,
                                  CollectionContext collectionContext,
                                  DynamicContentContext contentContext,
                                  boolean isMigrated){
        super(parentEngine);
        // Injection must happen here, before _extensibilityUtils and _deviceUtils are used a few
        // lines below; otherwise those fields would still be null.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _isMigrated = isMigrated;
        // Without a content context, extensibility defaults to enabled; otherwise the dynamic
        // content decides. The flag is fixed for the lifetime of the client.
        _extensibilityEnabled = _contentContext != null
                ? _extensibilityUtils.isExtensibilityEnabled(_contentContext.getDynamicContent())
                : true;

        // Get the scale factor and store it for later retrieval
        _scaleFactor = _deviceUtils.getDeviceDensity();
    }


    @Override
    @SuppressWarnings("deprecation")
    public boolean shouldOverrideUrlLoading(WebView view, String url){

        boolean res = false;
        // The raw URL is used as it is when there is no content context; otherwise it is mapped
        // through the content's shared resources before the resolvability check.
        Uri newUri = Uri.parse(url);
        if(_contentContext != null){
            newUri = _sharedResourceUtils.convertSharedResourceUri(_contentContext.getDynamicContent(), _contentContext.getSharedResources(), Uri.parse(url));
        }
        if(!UriUtils.isResolvableUri(newUri, _networkUtils)){
            // return true if it is NOT resolvable, meaning it is restricted
            res = true;
        } else {
            // When extensibility is disabled, a resolvable URL never reaches Cordova's default
            // handling, so res stays false and only the navto/goto check below can override it.
            if (_extensibilityEnabled)
                res = super.shouldOverrideUrlLoading(view, newUri.toString());
        }

        if (!res && _collectionContext != null) {
            final NavigationController navController = _collectionContext.getNavigationController();
            final Uri uriToOverride = Uri.parse(url);
            if ("navto".equalsIgnoreCase(uriToOverride.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(uriToOverride);
                    }
                });
                res = true;
            }
            if ("goto".equalsIgnoreCase(uriToOverride.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(uriToOverride);
                    }
                });
                res = true;
            }
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "shouldOverrideUrlLoading %b for: %s",res, url);
        return res;
    }


    @Override
    @SuppressWarnings("deprecation")
    public WebResourceResponse shouldInterceptRequest(WebView view, String request) {
        // Lookup order is Cordova's own interception, then plugin JavaScript from the app assets,
        // then shared-resource files. The first two are tried only with extensibility enabled, and
        // the first non-null response is returned.
        WebResourceResponse response = null;
        if(_extensibilityEnabled){
            response = super.shouldInterceptRequest(view, request);
            if(response != null){
                return response;
            }
            // getFileExtensionFromUrl gives an empty string when the URL has no extension, so
            // requests that are not scripts skip the asset lookup.
            String extension = MimeTypeMap.getFileExtensionFromUrl(request);
            if(extension.equalsIgnoreCase("js")){
                // A null asset path means the interceptor has no bundled script for this URL, and
                // the request falls through to the shared-resource handling. An asset that fails
                // to open is logged and also falls through.
                String assetPath = _dpsPluginJSInterceptor.getPluginJSAssetPath(request);
                if(assetPath != null){
                    try{
                        String mimeType = _sharedResourceUtils.getMimeType(assetPath);
                        InputStream is = view.getContext().getAssets().open(assetPath);
                        response = new WebResourceResponse(mimeType, "UTF-8", is);
                        return response;
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.PLUGIN, "%s is NOT loaded", assetPath);
                    }
                }
            }
        }

        // Without a content context, response is still null here, so the WebView loads the request
        // normally.
        if(_contentContext == null){
            DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest invalid ContentElement type.");
        } else {

            final NavigationController navController = _collectionContext != null ? _collectionContext.getNavigationController() : null;
            final Uri uri = Uri.parse(request);
            // Unlike shouldOverrideUrlLoading, navto and goto requests are dispatched here without
            // returning early, and processing continues to the shared-resource conversion.
            if (navController != null && "navto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleNavToUri(uri);
                    }
                });
            }
            if (navController != null && "goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navController.handleGoToUri(uri);
                    }
                });
            }

            Uri newUri = _sharedResourceUtils.convertSharedResourceUri(_contentContext.getDynamicContent(), _contentContext.getSharedResources(), uri);
            // A file is served only when the converter returns a different Uri object from the one
            // passed in. The converted URI's path is opened as a local file, and a missing file
            // leaves response null.
            if(newUri != uri){
                String mimeType = _sharedResourceUtils.getMimeType(newUri.toString());
                try {
                    File file = new File(newUri.getPath());
                    InputStream is = new BufferedInputStream(new FileInputStream(file));
                    if(is != null){
                        response = new WebResourceResponse(mimeType, "UTF-8", is);
                    }
                } catch (FileNotFoundException e) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, "shouldInterceptRequest file not found: %s", newUri.toString());
                }
            }
            // setResponseHeaders exists only from API 21, so older devices get the file without
            // these headers. The headers tell the WebView not to store or reuse the served file.
            if (response != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    HashMap<String, String> headersMap = new HashMap<>();
                    headersMap.put("Cache-Control", "no-store, no-cache, must-revalidate, max-age=0");
                    response.setResponseHeaders(headersMap);
                }
                catch (IllegalStateException e) {
                    DpsLog.e(DpsLogCategory.WEBVIEW, e, "Unable to set response header to prevent resource caching.");
                }
            }
        }
        return response;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        DpsLog.e(DpsLogCategory.WEBVIEW, "Received Error [\"%d: %s\"] for url: %s", errorCode, description, failingUrl);
        super.onReceivedError(view, errorCode, description, failingUrl);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap bitmap){
        super.onPageStarted(view, url, bitmap);
        // about:blank loads are skipped, so no bridge script goes into the blank page.
        if(!url.equals("about:blank")){
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageStarted for url: %s", url);
            // At page start, the early event bridge is injected only for migrated content; the
            // remaining scripts follow in onPageFinished.
            if(_isMigrated){
                String eventBridgePath = _isMigrated ? "webview_migrated" : "webview_jupiter";
                eventBridgePath += File.separator + "adobe_event_bridge_early.js";
                String fileAsString = readFile(view,eventBridgePath);
                injectJavascript(view, fileAsString);
            }
        }
    }


    @Override
    public void onPageFinished(WebView view, String url){
        super.onPageFinished(view, url);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished for url: %s", url);

        // For every page except about:blank, three asset scripts are evaluated in a fixed order:
        // the event bridge, the DOM walker, then the shared new-window script. The first two come
        // from the migrated or jupiter folder according to _isMigrated. Afterwards the view itself
        // is notified, which requires it to be a DpsSystemWebView.
        if(!url.equals("about:blank")){
            String eventBridgePath = _isMigrated ? "webview_migrated" : "webview_jupiter";
            eventBridgePath += File.separator + "adobe_event_bridge.js";
            String fileAsString = readFile(view,eventBridgePath);
            injectJavascript(view, fileAsString);
            String walkDomPath = _isMigrated ? "webview_migrated" : "webview_jupiter";
            walkDomPath += File.separator + "adobedps_walk_dom_elements.js";
            fileAsString = readFile(view,walkDomPath);
            injectJavascript(view, fileAsString);
            String windowOpenPath = "webview_shared/adobedps_new_windows.js";
            fileAsString = readFile(view,windowOpenPath);
            injectJavascript(view, fileAsString);

            ((DpsSystemWebView) view).onPageFinished();
        }
    }

    /**
     * Calls the page's window.onAppear handler if the page defined one; pages without the handler
     * are left untouched.
     */
    public void dispatchOnAppear(WebView view){
        String js = "(function() {\n" +
                "    if (window.onAppear) { window.onAppear(); }\n" +
                "})();";
        injectJavascript(view, js);
    }

    /**
     * Same pattern as dispatchOnAppear, but for window.onDisappear.
     */
    public void dispatchOnDisappear(WebView view){
        String js = "(function() {\n" +
                "    if (window.onDisappear) { window.onDisappear(); }\n" +
                "})();";
        injectJavascript(view, js);
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "[%s] DpsSystemWebViewClient onScaleChanged(%s, %s) _initialScaleFactor = %s", hashCode(), oldScale, newScale, _initialScaleFactor);
        // Only the first scale change is kept as the initial scale. Example: changes to 2.625 and
        // then 3.0 leave an initial value of 2.625 and a current value of 3.0.
        if (Float.isNaN(_initialScaleFactor)){
            _initialScaleFactor = newScale;
        }
        _scaleFactor = newScale;
    }

    public float getScaleFactor(){
        return _scaleFactor;
    }

    public float getInitialScaleFactor(){
        // Until onScaleChanged has run, the device density serves as the initial scale, which
        // matches the starting value of _scaleFactor.
        return Float.isNaN(_initialScaleFactor) ? _deviceUtils.getDeviceDensity() : _initialScaleFactor;
    }

    private void injectJavascript(WebView view, String javascript){
        // The result callback is null, so any value the script returns is discarded.
        view.evaluateJavascript(javascript, null);
    }

    /**
     * Reads a UTF-8 asset into a string, or logs and returns null on an IOException. The Closer
     * closes the stream even when reading fails, and an error during closing is ignored.
     */
    private String readFile(WebView view, String path){
        String fileAsString = null;
        Closer closer = Closer.create();
        try {
            InputStream in = closer.register(view.getContext().getAssets().open(path));
            fileAsString = CharStreams.toString(new InputStreamReader(in, Charsets.UTF_8));
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, e, "Cannot read %s", path);
        } finally {
            try {
                closer.close();
            } catch (IOException e) {
                // Nothing to do
            }
        }
        return fileAsString;
    }

}
