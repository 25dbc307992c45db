/*
 * Gesture listener for a DPS web view that decides which touches the view consumes and starts
 * loading content when a hidden view is tapped, while scrolls pass through unchanged.
 */
package com.elretor.destinations.webview;

import android.view.MotionEvent;
import android.view.View;

import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.articlemodel.WebviewOverlay;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.content.overlays.web.WebOverlayView;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.UriUtils;

public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    private final DpsAbstractWebView _dpsWebView;

    public DpsWebViewGestureListener(final DpsAbstractWebView dpsWebView) {
        this._dpsWebView = dpsWebView;
    }

    @Override
    public boolean onDown(MotionEvent e) {

        boolean consumed = false;
        // A view that is not VISIBLE always claims the down event, so the tap that follows reaches
        // onSingleTapConfirmed; a visible view claims it only when user interaction is enabled.
        if(_dpsWebView.getView() != null){
            // consume when not visible, or when user interaction is enabled
            if(_dpsWebView.getVisibility() != View.VISIBLE){
                consumed = true;
            } else if(_dpsWebView.isUserInteractionEnabled()){
                consumed = true;
            }

        }

        return consumed;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        boolean consumed = false;
        // Taps matter only while the view is hidden: the tap starts loading, and for a web overlay
        // with an http or file URI the click is tracked as opened in the web viewer. The tap is
        // consumed whether or not loading started.
        if(_dpsWebView.getView() != null && _dpsWebView.getVisibility() != View.VISIBLE){
            // checking if load was initiated or not
            if (_dpsWebView.loadContent() && _dpsWebView instanceof WebOverlayView) {
                WebviewOverlay webOverlay = ((WebOverlayView) _dpsWebView).getArticleOverlay();
                if ((UriUtils.isHttpUri(webOverlay.uri) || UriUtils.isFileUri(webOverlay.uri))) {
                    ((WebOverlayView) _dpsWebView).getTracker()
                            .trackUrlClick(webOverlay.uri.toString(), AnalyticsTracker.UrlDestination.IN_WEB_VIEWER);
                }
            }
            consumed = true;
        }
        return consumed;
    }

    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D scrollDelta) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", scrollDelta.x, scrollDelta.y);
        // The delta is returned unchanged, so the full scroll is allowed on both axes.
        return scrollDelta;
    }

}
