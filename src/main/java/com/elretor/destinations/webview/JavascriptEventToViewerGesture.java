/*
 * Decides, from touch events that page JavaScript reports, whether a gesture belongs to the web
 * view or to the viewer's central DpsGestureDetector. When the viewer wins, it replays the web
 * view's stored native MotionEvents into that detector. onJSEvent records the choice on
 * DpsSystemWebView as a GestureTarget and posts detector work to the main looper, because the
 * bridge calls it off the UI thread; canScroll supplies the direction test for touchmove. The web
 * view holds the shared state: the target, the latest down and up events, and the latest position.
 */
package com.elretor.destinations.webview;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.gesture.DpsGestureDetector;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class JavascriptEventToViewerGesture implements JavascriptEventHandler {

    private final DpsSystemWebView _webView;

    @Inject DpsGestureDetector _centralGestureDetector;

    public JavascriptEventToViewerGesture(DpsSystemWebView webView) {
        MainApplication.getApplication().getApplicationGraph().inject(this);
        _webView = webView;
    }

    public void onJSEvent(String eventType, final int delta_x, final int delta_y, final int totalDeltaX, final int totalDeltaY, final boolean consumed) {
        // When the web view disallows viewer navigation, no event reaches the viewer.
        if (!_webView.isViewerNavigationEnabled()) {
            return;
        }
        if ("touchstart".equals(eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchstart.");
        }
        if ("touchmove".equals(eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchmove. consumed? %s", consumed);
            // A move the page consumed, or one canScroll accepts, claims the gesture for the web
            // view.
            if (consumed || canScroll(delta_x, delta_y, totalDeltaX, totalDeltaY)) {
                DpsLog.d(DpsLogCategory.WEBVIEW, "Setting target to WEBVIEW based on touchmove event from JS.");
                _webView.setGestureTarget(GestureTarget.WEBVIEW);
            }
            // Only an unconsumed move with no target yet is offered to the viewer; the target is
            // read here, outside the posted task.
            if (!consumed && _webView.getGestureTarget() == GestureTarget.UNKNOWN) {
                Handler mainLooperHandler = new Handler(Looper.getMainLooper());

                mainLooperHandler.post(new Runnable() {
                    public void run() {
                        MotionEvent firstDown = _webView.retrieveLatestDownEventForConsumption();
                        // If the detector is no longer handling the pointer, this task drops the
                        // hand-off and leaves the target unchanged.
                        if (_centralGestureDetector.isDpsHandlingPointer()) {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Sending move to central");
                            _webView.setGestureTarget(GestureTarget.CENTRAL);
                            // The stored down is moved to raw screen coordinates and fed first so
                            // the detector sees the gesture start, then recycled.
                            if (firstDown != null) {
                                // Use screen relative coordinates.
                                firstDown.setLocation(firstDown.getRawX(), firstDown.getRawY());
                                DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                        "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                        firstDown.hashCode(),
                                        firstDown.getAction(),
                                        firstDown.getX(),
                                        firstDown.getY(),
                                        firstDown.getRawX(),
                                        firstDown.getRawY());
                                _centralGestureDetector.onTouchEvent(firstDown);
                                firstDown.recycle();
                            }
                            // A synthetic ACTION_MOVE at the web view's latest position, with down
                            // and event times of 0, continues the gesture in the detector.
                            MotionEvent curEvt = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE,
                                    _webView.getLatestX(),
                                    _webView.getLatestY(),
                                    0);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                    "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    curEvt.hashCode(),
                                    curEvt.getAction(),
                                    curEvt.getX(),
                                    curEvt.getY(),
                                    curEvt.getRawX(),
                                    curEvt.getRawY());
                            _centralGestureDetector.onTouchEvent(curEvt);
                            // A copy turned into ACTION_CANCEL goes to the web view's
                            // consumeTouchEvent; both obtained events are recycled afterwards.
                            MotionEvent cancelEvt = MotionEvent.obtain(curEvt);
                            cancelEvt.setAction(MotionEvent.ACTION_CANCEL);
                            _webView.consumeTouchEvent(cancelEvt);
                            cancelEvt.recycle();
                            curEvt.recycle();
                        } else {
                            DpsLog.d(DpsLogCategory.JS_BRIDGE, "WAS going to send move to central, but am too late.");
                        }
                    }
                });
            }
        } else if ("touchend".equals(eventType) ||
                    "touchcancel".equals(eventType) ||
                    "touchleave".equals(eventType)) {
            DpsLog.d(DpsLogCategory.JS_BRIDGE, "Handling touchend so resetting. consumed? %s", consumed);

            Handler mainHandler = new Handler(Looper.getMainLooper());

            // The target is read inside this main-looper task, so a target set by a move task
            // posted earlier is already visible.
            mainHandler.post(new Runnable() {
                public void run() {
                    // When the web view owned the gesture, the stored up event becomes
                    // ACTION_CANCEL and goes to the detector, ending any gesture it had begun.
                    if (consumed ||
                            _webView.getGestureTarget() == GestureTarget.WEBVIEW) {
                        MotionEvent lastUp = _webView.retrieveLatestUpEventForConsumption();
                        if (lastUp != null) {
                            lastUp.setAction(MotionEvent.ACTION_CANCEL);
                            DpsLog.d(DpsLogCategory.JS_BRIDGE,
                                    "Now sending MotionEvent[%d] w/ action=%d. [%f, %f], RAW: [%f, %f]",
                                    lastUp.hashCode(),
                                    lastUp.getAction(),
                                    lastUp.getX(),
                                    lastUp.getY(),
                                    lastUp.getRawX(),
                                    lastUp.getRawY());
                            _centralGestureDetector.onTouchEvent(lastUp);
                        }
                        return;
                    }
                    // Otherwise the replay is posted once more, queuing it behind tasks posted
                    // meanwhile. It then sends the stored down and then the stored up, both in raw
                    // coordinates, so a tap the page ignored reaches the viewer as a down/up pair.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            MotionEvent lastDown = _webView.retrieveLatestDownEventForConsumption();
                            if (lastDown != null) {
                                lastDown.setLocation(lastDown.getRawX(), lastDown.getRawY());
                                _centralGestureDetector.onTouchEvent(lastDown);
                                lastDown.recycle();
                            }
                            MotionEvent lastUp = _webView.retrieveLatestUpEventForConsumption();
                            if (lastUp != null) {
                                lastUp.setLocation(lastUp.getRawX(), lastUp.getRawY());
                                _centralGestureDetector.onTouchEvent(lastUp);
                                lastUp.recycle();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Slope uses integer division. For example, totalDeltaX 4 and totalDeltaY 9 give 2, which is
     * vertical, and 30 and 10 give 0, which is horizontal. 15 and 10 give 1, which is still
     * vertical, and a totalDeltaX of 0 gives Integer.MAX_VALUE.
     */
    public boolean canScroll(int deltaX, int deltaY, int totalDeltaX, int totalDeltaY) {
        boolean _spoke_ok;
        int _slope = (totalDeltaX != 0)  ?  Math.abs(totalDeltaY / totalDeltaX)  : Integer.MAX_VALUE;
        // Horizontal needs isOffsetX() with deltaX and totalDeltaX both positive; vertical needs
        // isOffsetY() with both Y values positive, so negative deltas fail here.
        _spoke_ok = (_slope < 1 && _webView.isOffsetX() && deltaX>0 && totalDeltaX > 0) || (_slope >= 1 && _webView.isOffsetY() && deltaY>0 && totalDeltaY > 0);
        if(_spoke_ok)return true;
        else if (_webView.getWebViewType() == IDpsWebViewSetting.WebViewType.ARTICLE) {
            // "Foreword" and unlisted descriptions accept vertical-dominant moves, for example 9 >
            // 4; "Smooth Scrooling" accepts horizontal-dominant ones.
            if (_webView.getContentDescription().equals("Foreword")) {
                if (Math.abs(totalDeltaY) > Math.abs(totalDeltaX)) {
                    return true;
                }else {
                    return false;
                }
            }else if (_webView.getContentDescription().equals("Smooth Scrooling")) {
                if (Math.abs(totalDeltaY) < Math.abs(totalDeltaX)) {
                    return true;
                }else {
                    return false;
                }
            }else {
                if (Math.abs(totalDeltaY) > Math.abs(totalDeltaX)) {
                    return true;
                }else {
                    return false;
                }
            }
        }else return false;
    }
}
