/*
 * Wraps a Cordova-based web view for one piece of collection content and drives its loading,
 * unloading, visibility and state restore. The constructor injects dependencies and stores the
 * contexts, but it does not create the view. postConstructInitialize creates the view through the
 * injected factory, and _lifecycleDelegate must be assigned before most methods run, since they
 * use it without a null check. loadContent either restores a saved Bundle or loads the URL, ties
 * fragment start and stop to resume and pause, and lifts the visibility blocker. onPageFinished
 * marks the content fully ready and applies any pending saved state.
 */
package com.elretor.destinations.webview;

import android.net.Uri;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.gesture.HasOnDoubleTapListener;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.collectionview.gesture.VisibilityOverrider;
import com.elretor.destinations.content.IContent;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.content.delegates.IHtmlLifecycle;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.UriUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.inject.Inject;

/**
 * Abstraction layer for providing Factory to create Cordova-based WebView instead of Android System WebView
 */
public abstract class DpsAbstractWebView
        implements HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider, IContent,
        IDpsWebViewCallback, IDpsWebViewSetting
{
    // -------------------------- Classes --------------------------

    public enum Direction { NONE, LEFT, RIGHT, UP, DOWN }


    /**
     * Listeners are passed on to the wrapped view only while it exists. A listener added before
     * postConstructInitialize or after releaseWebView is dropped.
     */
    public interface ScrollListener {
        void onScrollEnd(Direction direction);
    }

    // -------------------------- Constructor --------------------------

    public DpsAbstractWebView(WebViewType type,
                              final CollectionContext collectionContext,
                              final DynamicContentContext contentContext,
                              final String id,
                              final boolean isMigrated)
    {
        // Fills the @Inject fields through the members adapter first, so the factory and network
        // utilities are set before any other method can use them.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // A null content context is accepted here and logs a null name.
        DpsLog.d(DpsLogCategory.PERFORMANCE, "WebView Initialized: %s", contentContext != null ? DpsLog.getName(contentContext.getDynamicContent()) : null);
        _webViewType = type;
        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _id = id;
        _isMigrated = isMigrated;
    }

    // -------------------------- Public Methods --------------------------

    @Override
    public void onPageFinished() {
        // Readiness is set to FULL, the HTML delegate is notified, and then the completed flag is
        // set. A restoreState call made after this point applies its Bundle at once.
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        if (_lifecycleDelegate instanceof IHtmlLifecycle) {
            ((IHtmlLifecycle) _lifecycleDelegate).onPageFinished();
        }
        _hasLoadCompleted = true;
        // Applies a Bundle that restoreState received while the page was still loading.
        internalRestoreState();
    }

    public boolean hasLoadCompleted() {
        return _hasLoadCompleted;
    }

    /**
     * Does nothing when no view exists, either before initialization or after release.
     */
    public void scrollTo(final int x, final int y) {
        if(_dpsCordovaWebView != null) {
            _dpsCordovaWebView.getView().scrollTo(x,y);
        }
    }

    @Override
    public void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
    }


    /**
     * Destroys the view and then hands it back to the factory. Clearing the reference makes
     * getView return null and turns the view-dependent calls into no-ops, and a second call does
     * nothing. The fragment-destroyed handler calls this method.
     */
    public void releaseWebView() {
        if (_dpsCordovaWebView != null) {
            _dpsCordovaWebView.handleDestroy();
            _dpsCordovaWebViewFactory.releaseWebView(_dpsCordovaWebView);
            _dpsCordovaWebView = null;
        }
    }

    // -------------------------- IContent Methods --------------------------

    public boolean actingVisible() {return true;}

    /**
     * {@inheritDoc}
     */
    @Override
    public OnGestureListener getOnGestureListener() {
        return _localGestureListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _localGestureListener;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View getView() {
        return _dpsCordovaWebView != null ? _dpsCordovaWebView.getView() : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Reports zero for every lifecycle state.
        return 0;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    /**
     * Applies only the software or hardware layer type. Any other value, such as LAYER_TYPE_NONE,
     * or a missing view leaves the layer unchanged and returns false.
     */
    @Override
    public boolean setLayerType(int arg) {
        boolean returnCode = false;
        if (_dpsCordovaWebView != null) {
            if ((arg == View.LAYER_TYPE_SOFTWARE) || (arg == View.LAYER_TYPE_HARDWARE)) {
                _dpsCordovaWebView.getView().setLayerType(arg, null);
                returnCode = true;
            }
        }
        return returnCode;
    }


    public int getVisibility() {
        // Reports INVISIBLE, not GONE, when no view exists.
        return _dpsCordovaWebView != null ? _dpsCordovaWebView.getView().getVisibility() : View.INVISIBLE;
    }

    // -------------------------- IDpsWebViewSetting Methods --------------------------

    @Override
    public boolean useTransparentBackground() {
        return _useTransparentBackground;
    }

    @Override
    public boolean userInteractionEnabled() {
        return _userInteractionEnabled;
    }

    public boolean isUserInteractionEnabled() {
        return _userInteractionEnabled;
    }

    @Override
    public boolean scaleContentToFit() {
        return _scaleContentToFit;
    }

    @Override
    public WebViewType getWebViewType() {
        return _webViewType;
    }

    @Override
    public CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    @Override
    public ContentElement getContentElement() {
        // Returns null when there is no content context.
        return (_contentContext == null) ? null : _contentContext.getDynamicContent();
    }

    @Override
    public boolean isMigrated() {
        return _isMigrated;
    }

    @Override
    public String getWebViewId() {
        return _id;
    }

    public DpsSystemWebViewClient getWebViewClient() {
        return _dpsCordovaWebView != null ? _dpsCordovaWebView.getWebViewClient() : null;
    }

    // -------------------------- IDpsWebViewCallback Methods --------------------------


    public void dispatchOnAppear() {
        // _canDispatchOnAppear alternates appear and disappear. Appear fires only while the flag
        // is true and sets it false, and disappear does the reverse. compareAndSet makes the test
        // and the flip one atomic step across threads. The flag flips even when the view is null,
        // so a skipped appear is not retried until a disappear or a reset happens.
        if (_canDispatchOnAppear.compareAndSet(true, false)) {
            final DpsSystemWebView view = (DpsSystemWebView) getView();
            if (view != null) {
                getWebViewClient().dispatchOnAppear(view);
            }
            else {
                DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE, "getView() return null in dispatchOnAppear()");
            }
        }
    }

    public void dispatchOnDisappear() {
        // Trace from the initial true: appear sets false and dispatches, a second appear does
        // nothing, disappear sets true and dispatches, and a second disappear does nothing.
        if (_canDispatchOnAppear.compareAndSet(false, true)) {
            final DpsSystemWebView view = (DpsSystemWebView) getView();
            if (view != null) {
                getWebViewClient().dispatchOnDisappear(view);
            } else {
                DpsLog.w(DpsLogCategory.CONTENT_LIFECYCLE, "getView() return null in dispatchOnDisappear()");
            }
        }
    }


    // -------------------------- VisibilityOverrider Methods --------------------------

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rejectOnTouchEvent(final MotionEvent event) {
        return false;
    }


    // -------------------------- Class Methods --------------------------

    public void loadUrl(final String url) {
        // Does nothing without a view; unlike loadContent, it leaves the load and ready flags
        // alone.
        if (_dpsCordovaWebView!=null) {
            _dpsCordovaWebView.loadUrl(url);
        }
    }

    /**
     * Returns whether a load has been requested, and false when no view exists. Once a load has
     * been requested, later calls skip the loading block and only remove the visibility blocker
     * again.
     */
    public boolean loadContent() {
        DpsLog.d(DpsLogCategory.WEBVIEW, "loadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
        boolean returnValue = false;
        if (_dpsCordovaWebView != null) {
            if(!_hasLoadRequested) {
                _dpsCordovaWebView.preLoadContent();

                // A saved Bundle takes priority over the URL. The load counts as requested, the
                // Bundle is restored directly, and the named anchor stays in place for a later URL
                // load.
                if (_savedState != null) {
                    _hasLoadRequested = true;
                    internalRestoreState();
                }
                else if (UriUtils.isResolvableUri(_uri, _networkUtils)) {

                    // If the uri is not resolvable, neither branch runs. _hasLoadRequested stays
                    // false, so the next call goes through this block again, preLoadContent
                    // included.
                    final Uri.Builder builder = _uri.buildUpon();
                    // getAndSet consumes the anchor, so it applies to one load only. For example,
                    // anchor sec2 adds #sec2 to the URL, and a null anchor leaves the URL with no
                    // fragment.
                    builder.encodedFragment(_namedAnchor.getAndSet(null));
                    final String uri = builder.build().toString();
                    DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", uri);
                    // Stores the wrapped view's answer, so a refused load leaves the flag false
                    // and lets a later call retry.
                    _hasLoadRequested = _dpsCordovaWebView.loadContent(uri);
                }

                // The handlers are added on every pass through this block, even when the load was
                // not requested; unloadContent removes them.
                _collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
                _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

            }
            // Runs whenever the view exists, whether or not a load was requested. It removes the
            // blocker that postConstructInitialize or unloadContent added.
            makeVisible();
            returnValue = _hasLoadRequested;
        }
        return returnValue;
    }

    /**
     * Resets first so the load block runs again even after a completed load. Because the reset
     * also discards the saved Bundle, the URL path is taken.
     */
    public void reloadContent()
    {
        DpsLog.d(DpsLogCategory.WEBVIEW, "reloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
        forceNextReload();
        loadContent();
    }

    public void forceNextReload()
    {
        DpsLog.d(DpsLogCategory.WEBVIEW, "forceNextReload(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
        // Resets the same flags and ready state as unloadContent, but leaves the loaded content,
        // the fragment handlers and the visibility blocker as they are.
        _hasLoadRequested = false;
        _hasLoadCompleted = false;
        _savedState = null;
        _canDispatchOnAppear.set(true);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
    }

    public void unloadContent()
    {
        DpsLog.d(DpsLogCategory.WEBVIEW, "unloadContent(). hasLoadRequested=%s for DpsAbstractCordovaWebView: %s", _hasLoadRequested, _uri);
        if (_dpsCordovaWebView != null) {
            // Re-adds the blocker before dropping the content, so the view stays hidden until the
            // next loadContent calls makeVisible.
            _lifecycleDelegate.addVisibilityBlocker(this);
            _dpsCordovaWebView.unloadContent();
        }
        _hasLoadRequested = false;
        _hasLoadCompleted = false;
        _savedState = null;
        _canDispatchOnAppear.set(true);
        _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        // The handlers are removed even when no view exists, which matches their registration in
        // loadContent.
        _collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
    }

    public void addScrollListener(final ScrollListener scrollListener) {
        if(_dpsCordovaWebView != null) {
            _dpsCordovaWebView.addScrollListener(scrollListener);
        }
    }

    public void removeScrollListener(final ScrollListener scrollListener) {
        if(_dpsCordovaWebView != null) {
            _dpsCordovaWebView.removeScrollListener(scrollListener);
        }
    }


    /**
     * Needs a collection context that supplies an activity and a fragment, plus an assigned
     * _lifecycleDelegate, which the last step uses. This object fills all five roles in the web
     * view context.
     */
    protected void postConstructInitialize() {
        final DpsWebViewContext dpsWebViewContext = new DpsWebViewContext(_collectionContext.getActivity(), this);

        dpsWebViewContext.config(
                this, // IDpsWebViewSetting webViewSetting,
                this, // IDpsWebViewCallback webViewCallback,
                this, // HasOnDoubleTapListener webViewDoubleTapListener,
                this, // HasOnGestureListener webViewGestureListener,
                this  // VisibilityOverrider webViewVisibilityOverrider
        );

        // The view created here goes back to the factory in releaseWebView when the fragment is
        // destroyed.
        _dpsCordovaWebView = _dpsCordovaWebViewFactory.createDpsCordovaWebView(dpsWebViewContext);

        final RelativeLayout.LayoutParams wvlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                           ViewGroup.LayoutParams.MATCH_PARENT);

        _dpsCordovaWebView.setLayoutParams(wvlp);

        // The gesture listener exists only from here on; before this point, both gesture getters
        // return null.
        _localGestureListener = new DpsWebViewGestureListener(this);

        // Registered once per initialization, so the view is released when the fragment is
        // destroyed.
        _collectionContext.getFragment().getDestroyedSignal().add(_fragmentDestroyedHandler);

        // Keeps the content from becoming visible until loadContent calls makeVisible.
        _lifecycleDelegate.addVisibilityBlocker(this);
    }


    // -------------------------- Variables --------------------------

    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
        public void onDispatch(final Void data) {
            // Skips resume and pause during configuration changes such as rotation, so the view is
            // not paused across an activity recreation. Both handlers also do nothing once the
            // view has been released.
            if (!_collectionContext.getActivity().isChangingConfigurations()) {
                if (_dpsCordovaWebView != null) {
                    _dpsCordovaWebView.onResume();
                }
            }
        }
    };

    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {
        public void onDispatch(final Void data) {
            if (!_collectionContext.getActivity().isChangingConfigurations()) {
                if (_dpsCordovaWebView != null) {
                    _dpsCordovaWebView.onPause();
                }
            }
        }
    };

    /**
     * Destruction of the fragment releases the view.
     */
    private final Signal.Handler<Void> _fragmentDestroyedHandler = new Signal.Handler<Void>() {
        public void onDispatch(final Void data) {
            releaseWebView();
        }
    };

    /**
     * The injected fields are protected, not private, so the members adapter in this package can
     * assign them directly.
     */
    @Inject protected SignalFactory _signalFactory;

    /** Factory provides function to create WebView */
    @Inject protected DpsCordovaWebViewFactory _dpsCordovaWebViewFactory;

    @Inject protected BackgroundExecutor _backgroundExecutor;

    @Inject protected NetworkUtils _networkUtils;

    @Inject protected ThreadUtils _threadUtils;

    protected final IDpsWebViewSetting.WebViewType _webViewType;
    protected final CollectionContext _collectionContext;
    protected final DynamicContentContext _contentContext;
    protected final String _id;

    /** Determines whether the webview is migrated or still running in legacy code */
    protected final boolean _isMigrated;

    protected DpsWebViewGestureListener _localGestureListener = null;

    protected IContentLifecycle _lifecycleDelegate = null;

    /** Specifies whether the default scaling should be applied to this webview */
    protected boolean _scaleContentToFit = true;

    /** Indicate whether the background of the webview is transparent or not */
    protected boolean _useTransparentBackground = false;

    protected boolean _userInteractionEnabled = true;

    protected Uri _uri = null;

    /**
     * Holds an anchor for the next URL load; loadContent clears it when it uses it.
     */
    protected AtomicReference<String> _namedAnchor = new AtomicReference<String>(null);

    /**
     * A Bundle waiting to be restored. It is cleared once applied to a view, or by unloadContent
     * and forceNextReload.
     */
    private Bundle _savedState = null;

    /**
     * _hasLoadRequested gates the loading block in loadContent. _hasLoadCompleted is set by
     * onPageFinished and read by restoreState; volatile makes the latest write visible to other
     * threads.
     */
    protected boolean _hasLoadRequested = false;
    protected volatile boolean _hasLoadCompleted = false;
    /**
     * True means the next dispatch to take effect is an appear.
     */
    protected AtomicBoolean _canDispatchOnAppear = new AtomicBoolean(true);

    /** The cordova webview wrapped by this class */
    protected DpsCordovaWebView _dpsCordovaWebView = null;

    // -------------------------- State Restoration --------------------------

    public void saveState(final Bundle outState) {
        // Writes the WebView's state into outState, and does nothing when no view exists.
        final WebView webView = (WebView) getView();
        if (webView != null) {
            webView.saveState(outState);
        }
    }

    public void restoreState(final Bundle inState) {
        // Applies the Bundle at once only after loading has completed. Otherwise it waits for
        // onPageFinished, or for loadContent if no load has been requested yet.
        _savedState = inState;
        if (_hasLoadCompleted) {
            internalRestoreState();
        }
    }

    private void internalRestoreState() {
        // The Bundle stays pending until a view exists to take it.
        if (_savedState != null) {
            final WebView webView = (WebView) getView();
            if (webView != null) {
                webView.restoreState(_savedState);
                _savedState = null;
            }
        }
    }

    // -------------------------- Visibility Management --------------------------


    /**
     * Makes this content visible to the user by removing this view's visibility blocker.
     */
    void makeVisible() {
        // Package-private; within this class, only loadContent calls it.
        _lifecycleDelegate.removeVisibilityBlocker(this);
    }
}
