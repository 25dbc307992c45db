/*
 * Drives a web overlay's loading from its lifecycle and auto-start settings. With auto-start on
 * and a zero delay, near and in-view load eagerly as for HTML assets. Otherwise in-view only marks
 * the content fully ready and loading waits for onAutoStart. Moving from in view to near hides the
 * soft keyboard and clears focus. Outside and exit-far reset auto-start, then unload or release,
 * all posted through postExclusively, which drops queued load and unload runnables first.
 */
package com.elretor.destinations.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.content.overlays.OverlayLifecycleDelegate;
import com.elretor.destinations.content.overlays.web.WebOverlayView;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.Executor;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate implements IHtmlLifecycle {

    private final WebOverlayView _webOverlayView;
    /**
     * With _autoStartDelay, these choose eager mode: _shouldAutoStart true and a delay of exactly
     * 0.
     */
    private final boolean _shouldAutoStart;
    private final int _autoStartDelay;
    private final ThreadUtils _threadUtils;
    private final Object _loadContentLock = new Object();

    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
        }
    };

    private Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
            _webOverlayView.releaseWebView();
        }
    };

    WebOverlayLifecycleDelegate(WebOverlayView content, boolean shouldAutoStart, int autoStartDelay,
            CollectionContext context, Executor executor, SignalFactory signalFactory, ThreadUtils threadUtils) {
        super(content, shouldAutoStart, autoStartDelay, context, executor, signalFactory);
        _webOverlayView = content;
        _autoStartDelay = autoStartDelay;
        _shouldAutoStart = shouldAutoStart;
        _threadUtils = threadUtils;
    }

    @Override
    public void onAutoStart() {
        super.onAutoStart();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart() %s@%s", getClass().getSimpleName(),
                hashCode());
        if(_shouldAutoStart) {
            loadContent();
        }
    }

    @Override
    protected boolean canAutoStart() {
        return (_state == LifecycleState.IN_VIEW && _isFocused
                && (_visibilityBlockers.isEmpty()
                || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView))));
    }

    @Override
    public void onInView() {
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", getClass().getSimpleName(),
                hashCode());

        // Outside eager mode the content is reported FULL at once without loading. Example:
        // shouldAutoStart true with delay 500 takes this branch; with delay 0 and the page not
        // loaded, it loads instead.
        if(!_shouldAutoStart || _autoStartDelay != 0) {
            setReadyState(ReadyState.FULL);
        }
        else if (!_webOverlayView.hasLoadCompleted()) {
            loadContent();
        }
        else {
            _webOverlayView.dispatchOnAppear();
        }
    }

    @Override
    public void onExitInView() {
        super.onExitInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", getClass().getSimpleName(),
                hashCode());
        if (_webOverlayView.hasLoadCompleted()) {
            _webOverlayView.dispatchOnDisappear();
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        // Captured before the base call overwrites _state.
        LifecycleState origState = _state;
        super.onNear(subPriority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", getClass().getSimpleName(),
                hashCode());
        // Only IN_VIEW ranks above NEAR, so the keyboard is hidden and focus cleared only when
        // leaving view, not when coming closer from FAR.
        if(origState.ordinal() > LifecycleState.NEAR.ordinal()) {
            InputMethodManager imm = (InputMethodManager) _webOverlayView.getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_webOverlayView.getView().getWindowToken(), 0);
            _webOverlayView.getView().clearFocus();
        }
        // Preloading while near happens only in eager mode.
        if (_shouldAutoStart && _autoStartDelay == 0 && !_webOverlayView.hasLoadCompleted()) {
            loadContent();
        }
    }

    @Override
    public void onOutside() {
        LifecycleState origState = _state;
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", getClass().getSimpleName(),
                hashCode());
        // Unloads only when the overlay was FAR, NEAR or IN_VIEW; from OUTSIDE or EXIT_FAR nothing
        // is posted, but auto-start is still reset.
        if(origState.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            unloadContent();
        }
        resetAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", getClass().getSimpleName(),
                hashCode());
        // Auto-start is reset before the release is posted.
        resetAutoStart();
        releaseContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", getClass().getSimpleName(),
                hashCode());
        // Losing focus while in view counts as disappearing for a loaded page.
        if(_state == LifecycleState.IN_VIEW && _webOverlayView.hasLoadCompleted()) {
            _webOverlayView.dispatchOnDisappear();
        }
        // In eager mode a positioned overlay keeps its page and reloads it next time; otherwise it
        // unloads even while in view. Example: IN_VIEW with shouldAutoStart false unloads.
        if(_state.ordinal() > LifecycleState.OUTSIDE.ordinal() && _shouldAutoStart && _autoStartDelay == 0) {
            _webOverlayView.forceNextReload();
        }
        else {
            unloadContent();
        }
    }

    @Override
    public void onPageFinished() {
        // Dispatches appear only for pages that finish loading while in view.
        if (_state == LifecycleState.IN_VIEW) {
            _webOverlayView.dispatchOnAppear();
        }
    }

    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    private void releaseContent() {
        postExclusively(_releaseRunnable);
    }

    private void postExclusively(Runnable exclusiveRunnable) {
        // The same remove-then-post scheme as the HTML delegate: queued load and unload runnables
        // are dropped, a posted release is left in place.
        synchronized (_loadContentLock) {
            removeSupercededCallbacks();
            _threadUtils.postOnUiThread(exclusiveRunnable, 0, true);
        }
    }

    private void removeSupercededCallbacks() {
        _threadUtils.removeUiThreadRunnable(_unloadRunnable);
        _threadUtils.removeUiThreadRunnable(_loadRunnable);
    }
}
