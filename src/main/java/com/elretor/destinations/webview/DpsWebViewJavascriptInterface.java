/*
 * Bridge object exposed to page JavaScript. It routes links the page asks to open either to the
 * viewer's navigation controller or to an external app, and it forwards touch reports and scroll
 * queries to a JavascriptEventHandler. Injected helpers come from the application graph in the
 * constructor, and the two contexts and the overlay id are fixed per instance. Methods marked
 * @JavascriptInterface run on the WebView's bridge thread, so navto and goto handling is posted to
 * the UI thread.
 */
package com.elretor.destinations.webview;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.parser.OverlayType;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.controller.NavigationController;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.ExternalIntentHandler;
import com.elretor.destinations.utils.UriUtils;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

@SuppressWarnings("unused") // The methods of DpsWebViewJavascriptInterface are accessed by the web content.
public class DpsWebViewJavascriptInterface {

    @Inject ExternalIntentHandler _externalIntentHandler;
    @Inject ThreadUtils _threadUtils;

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private JavascriptEventHandler _handler;
    private String _webOverlayId;

    public DpsWebViewJavascriptInterface(
            CollectionContext collectionContext,
            DynamicContentContext contentContext,
            JavascriptEventHandler handler,
            String webOverlayId) {
        // Injection comes first so _externalIntentHandler and _threadUtils are set before any
        // bridge call; a null handler is rejected because jsEvent and api15CanScroll use it
        // without a check.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (handler == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _handler = handler;
        _webOverlayId = webOverlayId;
    }

    @JavascriptInterface
    public void openInNewWindow(final String href) {
        // A null or empty href is ignored silently.
        if (!Strings.isNullOrEmpty(href)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", href);
            final Uri uri = Uri.parse(href);
            final NavigationController navController =
                    _collectionContext.getNavigationController();
            // Scheme checks ignore case; a relative href has a null scheme and falls through to
            // the file/http test and then to the external handler.
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        navController.handleNavToUri(uri);
                    }
                });
            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                _threadUtils.runOnUiThread(new Runnable() {
                    public void run() {
                        navController.handleGoToUri(uri);
                    }
                });
            } else if (UriUtils.isFileUri(uri) || UriUtils.isHttpUri(uri)) {
                // File and HTTP links go to handleUri directly on the calling bridge thread,
                // unlike navto and goto.
                navController.handleUri(_contentContext, uri, true);
            } else if (!_externalIntentHandler.handleUriWithAnalytics(
                    uri, _webOverlayId, OverlayType.WEBVIEW)) {
                // Reached when the external handler, given the overlay id for analytics, returns
                // false because no app took the URI; this is only logged.
                DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", href);
            }
        }
    }

    @JavascriptInterface
    public void jsEvent(String eventType, int x, int y, int dx, int dy, boolean consumed) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Received %s event with scrollX,Y: %d,%d deltaX,Y: %d,%d consumed: %s", eventType, x, y, dx, dy, consumed);
        _handler.onJSEvent(eventType, x, y, dx, dy, consumed);
    }
    @JavascriptInterface
    public boolean api15CanScroll(int x, int y, int dx, int dy) {
        return _handler.canScroll(x, y, dx, dy);
    }
}
