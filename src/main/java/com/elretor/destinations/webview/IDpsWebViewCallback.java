/*
 * Hooks a host calls for page finish, scroll changes and touch rejection.
 */
package com.elretor.destinations.webview;

import android.view.MotionEvent;

public interface IDpsWebViewCallback {
    void onPageFinished();
    void onScrollChanged(int l, int t, int oldl, int oldt);
    boolean rejectOnTouchEvent(MotionEvent motionEvent);
}
