/*
 * Ties a web view's loading to where its content sits in the window. Near and in-view load the
 * page if it has not finished loading, and in view on a loaded page dispatches an appear event.
 * onPageFinished dispatches appear for pages that finish while in view. Leaving in view dispatches
 * disappear, outside unloads, and exit-far unloads and releases the web view. Every load, unload
 * or release goes through postExclusively, which drops queued load and unload runnables before
 * posting the new one to the UI thread.
 */
package com.elretor.destinations.content.delegates;

import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.content.LoadPriority;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.webview.DpsAbstractWebView;

public class HtmlAssetLifecycleDelegate extends ContentLifecycleDelegate implements IHtmlLifecycle {

    private final DpsAbstractWebView _dpsAbstractWebView;
    private final ThreadUtils _threadUtils;
    private final Object _loadContentLock = new Object();

    /**
     * Each runnable is one fixed instance so removeSupercededCallbacks can name exactly the one
     * that was posted earlier.
     */
    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _dpsAbstractWebView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _dpsAbstractWebView.unloadContent();
        }
    };

    private Runnable _releaseRunnable = new Runnable() {
        @Override
        public void run() {
            _dpsAbstractWebView.unloadContent();
            _dpsAbstractWebView.releaseWebView();
        }
    };

    /**
     * Package-private, so it is built through ContentLifecycleDelegateFactory.
     */
    HtmlAssetLifecycleDelegate(DpsAbstractWebView content, LoadPriority.ContentType contentType,
            SignalFactory signalFactory, ThreadUtils threadUtils) {
        super(content, contentType, signalFactory);
        _dpsAbstractWebView = content;
        _threadUtils = threadUtils;
    }

    @Override
    public void onInView() {
        // The base call stores IN_VIEW first, so onPageFinished can dispatch appear for a page
        // that finishes after the load posted below.
        super.onInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView() %s@%s", getClass().getSimpleName(),
                hashCode());
        if (!_dpsAbstractWebView.hasLoadCompleted()) {
            loadContent();
        }
        else {
            _dpsAbstractWebView.dispatchOnAppear();
        }
    }

    @Override
    public void onExitInView() {
        // Called from the base transitions while leaving IN_VIEW, so disappear is dispatched
        // before onOutside, onFar, onNear or onExitFar post any unload.
        super.onExitInView();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitInView() %s@%s", getClass().getSimpleName(),
                hashCode());
        if (_dpsAbstractWebView.hasLoadCompleted()) {
            _dpsAbstractWebView.dispatchOnDisappear();
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        super.onNear(subPriority, location);
        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear() %s@%s", getClass().getSimpleName(),
                hashCode());
        // Near content preloads so it is ready when it scrolls into view.
        if (!_dpsAbstractWebView.hasLoadCompleted()) {
            loadContent();
        }
    }

    @Override
    public void onOutside() {
        super.onOutside();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside() %s@%s", getClass().getSimpleName(),
                hashCode());
        // Unloads on every call, including a repeated onOutside.
        unloadContent();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar() %s@%s", getClass().getSimpleName(),
                hashCode());
        // The base call may first run onExitInView and dispatch disappear, then unload and release
        // are posted together.
        releaseContent();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();
        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus() %s@%s", getClass().getSimpleName(),
                hashCode());
        // Relies on enum order: FAR, NEAR and IN_VIEW keep the page and only force the next
        // reload, while OUTSIDE and EXIT_FAR unload it.
        if(_state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            _dpsAbstractWebView.forceNextReload();
        }
        else {
            unloadContent();
        }
    }

    @Override
    public void onPageFinished() {
        // Only dispatches appear when the page finishes while in view; a page preloaded while near
        // waits for onInView.
        if (_state == LifecycleState.IN_VIEW) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "onPageFinished() %s@%s", getClass().getSimpleName(),
                    hashCode());
            _dpsAbstractWebView.dispatchOnAppear();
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

    /**
     * The lock makes remove-then-post one step for this instance. Example: onNear posts load, then
     * onOutside runs before it does; the load is removed and only the unload runs. A posted
     * release is not removed.
     */
    private void postExclusively(Runnable exclusiveRunnable) {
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
