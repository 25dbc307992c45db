/*
 * An Android web view built on Cordova's SystemWebView that shows HTML content in the viewer and
 * decides, for each touch gesture, whether events go to the page or to a shared gesture detector.
 * The constructor injects dependencies from the application graph. setContext must then copy the
 * per-view options from a DpsWebViewContext, and initEngine must build the page client, JS bridge
 * and contract, before any loading or touch handling. onTouchEvent keeps copies of the down and up
 * events and resets the per-gesture state on each down. It then routes events using the contract's
 * navigation flag and a cancel flag. routeEvent hands a horizontal drag from the detector to the
 * page once the page can scroll that way.
 */
package com.elretor.destinations.webview;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.gesture.DpsGestureDetector;
import com.elretor.destinations.collectionview.gesture.HasOnDoubleTapListener;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.collectionview.gesture.VisibilityOverrider;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.web.WebViewUtils;

import java.util.ArrayList;

import javax.inject.Inject;

import org.apache.cordova.engine.SystemWebView;

/**
 * The gesture-listener and visibility interface methods all forward to the DpsWebViewContext, so
 * they need setContext to have run.
 */
public class DpsSystemWebView extends SystemWebView implements HasOnDoubleTapListener, HasOnGestureListener, VisibilityOverrider {

    @Inject
    protected SignalFactory _signalFactory;

    @Inject
    protected DpsGestureDetector _centralGestureDetector;

    @Inject
    protected BackgroundExecutor _backgroundExecutor;

    @Inject
    protected NetworkUtils _networkUtils;

    @Inject
    protected ThreadUtils _threadUtils;

    @Inject
    protected WebViewUtils _webViewUtils;

    @Inject
    protected ChromeCustomization _chromeCustomization;

    /**
     * This field and the others down to _userInteractionEnabled are copied from the
     * DpsWebViewContext in setContext, and stay null or false until then.
     */
    protected CollectionContext _collectionContext;

    protected DynamicContentContext _contentContext;

    private DpsWebViewContext _dpsWebViewContext;

    private DpsSystemWebViewEngine _engine;

    private String _id;

    protected boolean _isMigrated;

    protected boolean _scaleContentToFit;

    /**
     * Chosen in initEngine; onTouchEvent calls it without a null check, so initEngine must run
     * before touches reach the view.
     */
    private IHtmlContract _contract = null;
    protected DpsSystemWebViewClient _webViewClient = null;

    protected Uri _uri = null;
    /**
     * Set to true only in onPageFinished and never cleared in this class, so every touch is
     * refused until the first page finishes.
     */
    protected boolean _loadCompleted = false;

    protected boolean _useTransparentBackground;

    protected boolean _userInteractionEnabled;

    protected boolean _hasSentDownToWebView = false;

    /**
     * Reset to UNKNOWN on each down. Only CENTRAL sends events to the shared detector in
     * routeEvent; UNKNOWN and WEBVIEW both let the page handle them.
     */
    private GestureTarget _gestureTarget = GestureTarget.UNKNOWN;

    /**
     * Copies obtained from the real events and owned by this view until handed out: a replaced
     * copy is recycled, and a retrieved one is cleared from its field.
     */
    private MotionEvent _latestDownEvent = null;
    private MotionEvent _latestUpEvent = null;

    /**
     * Raw screen coordinates of the last event that got past the interaction and load checks.
     */
    private float _latestX;
    private float _latestY;

    private boolean _hasInitializedViews = false;

    /**
     * Position and direction tracking for the current gesture, reset on each down; _viewLocation
     * is a reused buffer for getLocationOnScreen, so moves allocate nothing.
     */
    private final GestureMotionState _gestureMotionState = new GestureMotionState();

    private final int[] _viewLocation = new int[2];

    protected IContentLifecycle _lifecycleDelegate;

    /**
     * Set by cancelCurrentGestureForWebView and cleared on each down; while it is set, the rest of
     * the gesture goes to the central detector instead of the page.
     */
    protected boolean _webViewNavigationCancelled = false;

    /**
     * Makes sure the stored down is replayed to the central detector only once per gesture, just
     * before the first event sent after a cancel.
     */
    private boolean _hasSentDownToCentral = false;

    private ArrayList<DpsAbstractWebView.ScrollListener> _scrollListeners = new ArrayList<DpsAbstractWebView.ScrollListener>();

    public DpsSystemWebView(final Context context) {
        super(context, null);

        DpsLog.d(DpsLogCategory.PERFORMANCE, "DpsSystemWebView Init");

        // Fills the @Inject fields in the constructor, so they are set for every later call.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Must run before initEngine, which reads _isMigrated, _id and the two context objects cached
     * here.
     */
    void setContext(final DpsWebViewContext webViewContext) {
        _dpsWebViewContext = webViewContext;

        _collectionContext = webViewContext.getCollectionContext();
        _contentContext = webViewContext.getContentContext();
        _id = webViewContext.getWebViewId();
        _isMigrated = webViewContext.isMigrated();
        _lifecycleDelegate = webViewContext.getLifecycleDelegate();

        _scaleContentToFit = webViewContext.scaleContentToFit();

        _useTransparentBackground = webViewContext.useTransparentBackground();
        _userInteractionEnabled = webViewContext.userInteractionEnabled();
    }

    /**
     * Creates the page client first because initViews installs _webViewClient and uses _engine.
     * The contract is MigratedHtmlContract when _isMigrated is set, otherwise JupiterHtmlContract
     * with the collection context.
     */
    public void initEngine(DpsSystemWebViewEngine engine) {
        this._engine = engine;

        boolean isMigrated = _isMigrated;
        DpsSystemWebViewClient dpsSystemWebViewClient =
                new DpsSystemWebViewClient(engine, _collectionContext, _contentContext, isMigrated);
        this._webViewClient = dpsSystemWebViewClient;

        initViews(_id);
        if (_isMigrated) {
            _contract = new MigratedHtmlContract(this);
        } else {
            _contract = new JupiterHtmlContract(this, _collectionContext);
        }
    }

    public DpsWebViewContext getDpsWebViewContext() {
        return _dpsWebViewContext;
    }

    public IDpsWebViewSetting.WebViewType getWebViewType() {
        return _dpsWebViewContext.getWebViewType();
    }

    @Override
    public boolean actingVisible() {
        return _dpsWebViewContext.actingVisible();
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _dpsWebViewContext.getOnGestureListener();
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _dpsWebViewContext.getOnDoubleTapListener();
    }

    /*
     * While the content is in view and the input method is accepting text,
     * the layer type of the web view is toggled from software back to hardware.
     */
    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // Acts only when a lifecycle delegate exists, reports IN_VIEW, and the input method
        // manager is accepting text; otherwise the input connection is created unchanged.
        if (null != _lifecycleDelegate
                && IContentLifecycle.LifecycleState.IN_VIEW == _lifecycleDelegate.getLifecycleState()) {
            final InputMethodManager imm =
                    (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isAcceptingText()) {
                DpsLog.w(
                        DpsLogCategory.WEBVIEW,
                        "Now toggling hardware acceleration in webview with URI: %s.",
                        _uri);
                // Setting software and then hardware leaves the view with a hardware layer,
                // whatever its layer type was before.
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
        }
        return super.onCreateInputConnection(outAttrs);
    }

    @Override
    public void scrollBy(final int x, final int y) {
        // While the shared detector reports a scale in progress, scroll requests are dropped, so
        // the page does not move during a pinch.
        if (!_centralGestureDetector.isScaling()) {
            super.scrollBy(x, y);
        }
    }

    @Override
    public void scrollTo(final int x, final int y) {
        if (!_centralGestureDetector.isScaling()) {
            super.scrollTo(x, y);
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent ev) {
        boolean consumed = false;

        // An event vetoed by the context, or one arriving before interaction is enabled and the
        // first page has finished, returns false and is not consumed.
        if (!_dpsWebViewContext.rejectOnTouchEvent(ev)) {
            if (_userInteractionEnabled && _loadCompleted) {
                final int action = ev.getActionMasked();
                // Only a down arriving while the detector already marks a pointer as handled is
                // skipped (returning false); every other event is processed.
                if (!_centralGestureDetector.isDpsHandlingPointer() || action != MotionEvent.ACTION_DOWN) {
                    final int[] location = new int[2];
                    getLocationOnScreen(location);
                    // A second pointer going down while the view's left edge is at screen x 0
                    // hands the gesture to the page.
                    if (action == MotionEvent.ACTION_POINTER_DOWN &&
                            location[0] == 0) {
                        setGestureTarget(GestureTarget.WEBVIEW);
                    }
                    // A down marks the detector busy and starts fresh gesture state; up and cancel
                    // release it, so the next down is accepted.
                    if (action == MotionEvent.ACTION_DOWN) {
                        _centralGestureDetector.setDpsHandlingPointer(true);
                        resetGestureState(ev, location);
                    } else if (action == MotionEvent.ACTION_UP) {
                        _centralGestureDetector.setDpsHandlingPointer(false);
                        // A copy is stored because the framework may recycle ev once dispatch
                        // returns.
                        setLatestUpEvent(android.view.MotionEvent.obtain(ev));

                        // notify the scroll listeners that a vertical web view scroll has ended
                        if (_gestureTarget == GestureTarget.WEBVIEW && _gestureMotionState.yDirection != DpsAbstractWebView.Direction.NONE) {
                            // yDirection changes only in routeEvent's non-CENTRAL branch, so with
                            // viewer navigation off it stays at its reset value NONE and no
                            // listener fires.
                            for (DpsAbstractWebView.ScrollListener scrollListener : _scrollListeners) {
                                scrollListener.onScrollEnd(_gestureMotionState.yDirection);
                            }
                        }
                    } else if (action == MotionEvent.ACTION_CANCEL) {
                        _centralGestureDetector.setDpsHandlingPointer(false);
                    }
                    _latestX = ev.getRawX();
                    _latestY = ev.getRawY();
                    DpsLog.d(DpsLogCategory.WEBVIEW, "ABOUT TO SEND Action=%d [%f, %f] TO GT=%s", action, ev
                            .getRawX(), ev.getRawY(), _gestureTarget);

                    // Three routes. With navigation enabled and not cancelled, routeEvent decides;
                    // with navigation disabled, the page gets the event. Once cancelled, the
                    // central detector gets every event, preceded once by the stored down so it
                    // sees a complete gesture.
                    if (_contract.isViewerNavigationEnabled() && !_webViewNavigationCancelled) {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "Found navigation enabled && web view nav has not been relinquished.");
                        routeEvent(ev);
                        consumed = true;
                    } else if (!_webViewNavigationCancelled) {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav NOT canceled, so sending to web view");
                        consumed = super.onTouchEvent(ev);
                    } else {
                        DpsLog.d(DpsLogCategory.WEBVIEW, "web view nav canceled, so sending to central");
                        if (!_hasSentDownToCentral) {
                            _hasSentDownToCentral = true;
                            // sendToCentral rewrites the location of the stored down copy itself
                            // to raw coordinates.
                            sendToCentral(_latestDownEvent);
                        }
                        sendToCentral(ev);
                        consumed = true;
                    }
                }
            } else {
                DpsLog.d(
                        DpsLogCategory.WEBVIEW,
                        "Refusing touch event. userInteractionEnabled? %s, loadCompleted? %s",
                        _userInteractionEnabled,
                        _loadCompleted);
            }
        }

        return consumed;
    }

    @Override
    public void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        _dpsWebViewContext.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean canGoBack() {
        // Reports no back history, whatever the page has loaded.
        return false;
    }

    /**
     * Hands the stored down copy to the caller and clears the field, so resetDownEvent will not
     * recycle it; a second call returns null until the next down.
     */
    public MotionEvent retrieveLatestDownEventForConsumption() {
        MotionEvent motionEvent = getLatestDownEvent();
        setLatestDownEvent(null);
        return motionEvent;
    }

    public MotionEvent retrieveLatestUpEventForConsumption() {
        // Below API 21, the up event is withheld while a support action mode is active
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Activity activity = _collectionContext.getActivity();
            if (activity instanceof CollectionActivity) {
                CollectionActivity collectionActivity = (CollectionActivity) activity;
                if (collectionActivity.isSupportActionModeActive()) {
                    return null;
                }
            }
        }

        // The early null return above leaves the field set, so a call after the action mode ends
        // still gets the event; otherwise ownership passes to the caller, as with the down event.
        MotionEvent motionEvent = getLatestUpEvent();
        setLatestUpEvent(null);
        return motionEvent;
    }

    public float getLatestX() {
        return _latestX;
    }

    public float getLatestY() {
        return _latestY;
    }

    /**
     * Feeds the event straight to the page's handler, skipping the routing in this class; a null
     * event is logged and ignored.
     */
    public void consumeTouchEvent(final MotionEvent ev) {
        if (null != ev) {
            super.onTouchEvent(ev);
        } else {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Attempted to send a null MotionEvent.");
        }
    }

    public boolean isOffsetX() {
        return getScrollX() > 0;
    }

    public boolean isOffsetY() {
        return getScrollY() > 0;
    }

    @Override
    public DpsSystemWebViewClient getWebViewClient() {
        return _webViewClient;
    }

    public GestureTarget getGestureTarget() {
        return _gestureTarget;
    }

    public void setGestureTarget(GestureTarget newGestureTarget) {
        // Logs only on an actual change; setting the same target again does nothing.
        if (_gestureTarget != newGestureTarget) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "setGestureTarget = %s", newGestureTarget.toString());
            _gestureTarget = newGestureTarget;
        }
    }

    public void preLoadContent() {
        boolean enableZoomControls = false;

        // Zoom is enabled when the context carries data or the chrome customization allows pinch
        // zoom for HTML articles; the on-screen zoom buttons stay hidden either way.
        if ((_dpsWebViewContext.getData() != null) ||
                _chromeCustomization.shouldEnablePinchZoom(
                        ChromeCustomization.PinchZoomArticleType.HTML)) {
            enableZoomControls = true;
        }

        getSettings().setSupportZoom(enableZoomControls);
        getSettings().setBuiltInZoomControls(enableZoomControls);
        getSettings().setDisplayZoomControls(false);
        // Overview mode with a wide viewport lays the page out at its own viewport width and zooms
        // out to fit the view.
        if (_scaleContentToFit) {
            getSettings().setLoadWithOverviewMode(true);
            getSettings().setUseWideViewPort(true);
        }
        if (_useTransparentBackground) {
            // 0 is a fully transparent ARGB color.
            setBackgroundColor(0);
        }
    }

    public boolean loadContent(final String data) {
        // The parsed URI is kept for logging only. With a transparent background, the load is
        // started under a software layer.
        _uri = Uri.parse(data);
        final int priorLayerType = getLayerType();

        DpsLog.d(
                DpsLogCategory.PERFORMANCE,
                "WebView loadContent: %s",
                (null == _contentContext
                        ? _uri
                        : DpsLog.getName(_contentContext.getDynamicContent())));

        if (_useTransparentBackground) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }

        DpsLog.d(DpsLogCategory.WEBVIEW, "Now loading URL: %s", data);
        super.loadUrl(data);

        // loadUrl only starts the load, so the earlier layer type is restored as soon as it
        // returns, not when the page finishes.
        setLayerType(priorLayerType, null);
        return true;
    }

    public void unloadContent() {
        // Calls loadUrl directly instead of loadContent, so _uri and the layer type are left
        // unchanged.
        this.loadUrl("about:blank");
    }

    public void onPageFinished() {
        DpsLog.d(
                DpsLogCategory.PERFORMANCE,
                "WebView Load Complete: %s",
                null == _contentContext ? _uri : DpsLog.getName(_contentContext.getDynamicContent()));

        // From here on onTouchEvent accepts touches; the context is told only after the flag is
        // set.
        _loadCompleted = true;
        _dpsWebViewContext.onPageFinished();
    }

    public void addScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        // Null is ignored and duplicates are allowed; removeScrollListener drops only the first
        // matching entry.
        if (scrollListener != null) {
            _scrollListeners.add(scrollListener);
        }
    }

    public void removeScrollListener(DpsAbstractWebView.ScrollListener scrollListener) {
        if (scrollListener != null) {
            _scrollListeners.remove(scrollListener);
        }
    }

    /**
     * The viewer config and file-URL access are applied once per view. The JS interface, page
     * client and chrome client are installed again on every call, replacing the earlier ones.
     */
    void initViews(final String id) {
        if (!_hasInitializedViews) {
            _hasInitializedViews = true;

            _webViewUtils.applyViewerConfig(this);

            getSettings().setAllowUniversalAccessFromFileURLs(true);
        }

        DpsLog.d(DpsLogCategory.JS_BRIDGE, "Now adding js interface");
        // Page scripts reach this bridge under the given name; it gets the contexts, the view id,
        // and a gesture adapter bound to this view.
        addJavascriptInterface(
                new DpsWebViewJavascriptInterface(_collectionContext, _contentContext, new JavascriptEventToViewerGesture(this), id),
                "_adobedps_native_overlay");

        DpsSystemWebViewClient webViewClient = _webViewClient;

        setWebViewClient(webViewClient);

        setWebChromeClient(new DpsSystemWebChromeClient(_engine));
    }

    public boolean isViewerNavigationEnabled() {
        return _contract.isViewerNavigationEnabled();
    }

    /**
     * Marks the rest of the gesture as taken from the page and sends the page a cancel built from
     * the stored down event, so the page ends its own handling. It relies on that stored event, so
     * it belongs between a down and any retrieval of it.
     */
    public void cancelCurrentGestureForWebView() {
        _webViewNavigationCancelled = true;
        MotionEvent cancelEvent = MotionEvent.obtain(_latestDownEvent);
        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
        super.onTouchEvent(cancelEvent);
    }

    public MotionEvent getLatestDownEvent() {
        return _latestDownEvent;
    }

    public void setLatestDownEvent(MotionEvent latestDownEvent) {
        _latestDownEvent = latestDownEvent;
    }

    public MotionEvent getLatestUpEvent() {
        return _latestUpEvent;
    }

    public void setLatestUpEvent(MotionEvent latestUpEvent) {
        _latestUpEvent = latestUpEvent;
    }

    /**
     * When the target is CENTRAL, each move reads the view's own screen x, not the finger's.
     * Example: if offsetXPos is 100 and prevXPos is 105, a move finding the view at 90 sets LEFT.
     * Because 105 > 100 and 90 <= 100, the gesture goes to the page if willWebViewScroll agrees.
     */
    private void routeEvent(MotionEvent ev) {
        DpsLog.d(DpsLogCategory.WEBVIEW, "routeEvent");
        if (this._gestureTarget == GestureTarget.CENTRAL) {
            if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
                getLocationOnScreen(_viewLocation);
                // Equal positions keep the previous direction.
                if (_viewLocation[0] < _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = DpsAbstractWebView.Direction.LEFT;
                    DpsLog.d(DpsLogCategory.WEBVIEW, "xDirection = LEFT");
                } else if (_viewLocation[0] > _gestureMotionState.prevXPos) {
                    _gestureMotionState.xDirection = DpsAbstractWebView.Direction.RIGHT;
                    DpsLog.d(DpsLogCategory.WEBVIEW, "xDirection = RIGHT");
                }

                if ((_gestureMotionState.xDirection == DpsAbstractWebView.Direction.LEFT && _gestureMotionState.prevXPos > _gestureMotionState.offsetXPos &&
                        _viewLocation[0] <= _gestureMotionState.offsetXPos && willWebViewScroll(_gestureMotionState))) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                } else if ((_gestureMotionState.xDirection == DpsAbstractWebView.Direction.RIGHT && _gestureMotionState.prevXPos < _gestureMotionState.offsetXPos &&
                        _viewLocation[0] >= _gestureMotionState.offsetXPos && willWebViewScroll(_gestureMotionState))) {
                    setGestureTarget(GestureTarget.WEBVIEW);
                }

                _gestureMotionState.prevXPos = _viewLocation[0];
            }

            // Checked again because the block above may have just switched the target. While it is
            // CENTRAL, the detector gets every event, and the page also gets up and cancel so its
            // own gesture ends.
            if (this._gestureTarget == GestureTarget.CENTRAL) {
                sendToCentral(ev);
                if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    super.onTouchEvent(ev);
                }
            } else {
                super.onTouchEvent(ev);
            }

        } else {
            // track the vertical direction from the raw y position of the touch event
            if (ev.getRawY() < _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = DpsAbstractWebView.Direction.UP;
                DpsLog.d(DpsLogCategory.WEBVIEW, "yDirection = UP");
            } else if (ev.getRawY() > _gestureMotionState.prevYPos) {
                _gestureMotionState.yDirection = DpsAbstractWebView.Direction.DOWN;
                DpsLog.d(DpsLogCategory.WEBVIEW, "yDirection = DOWN");
            }
            // prevYPos starts at the down's raw y, so the first move that changes y already yields
            // a direction.
            _gestureMotionState.prevYPos = ev.getRawY();
            super.onTouchEvent(ev);
        }
    }

    private void sendToCentral(MotionEvent ev) {
        // Mutates ev itself to use raw screen coordinates, so in routeEvent the page also receives
        // raw coordinates for up and cancel.
        ev.setLocation(ev.getRawX(), ev.getRawY());
        _centralGestureDetector.onTouchEvent(ev);
    }

    /**
     * Runs on every handled down: recycles the previous up copy, replaces the down copy, and
     * clears the target, cancel and replay flags, so no decision carries over from the last
     * gesture.
     */
    private void resetGestureState(MotionEvent ev, final int[] location) {
        // clear and recycle the old objects
        MotionEvent priorUp = getLatestUpEvent();
        setLatestUpEvent(null);
        if (priorUp != null) {
            priorUp.recycle();
        }

        resetDownEvent(ev);
        _hasSentDownToWebView = false;
        setGestureTarget(GestureTarget.UNKNOWN);
        _webViewNavigationCancelled = false;
        _hasSentDownToCentral = false;
        _gestureMotionState.reset(ev);
    }

    /**
     * Moving LEFT counts while the visible right edge is not at the end of the content; RIGHT
     * counts while scrollX is not 0; NONE gives false. Example: content 2000, width 800, scrollX
     * 1200 gives 1200 + 800 = 2000, so a LEFT drag returns false.
     */
    private boolean willWebViewScroll(GestureMotionState state) {
        boolean webViewCanScroll = false;
        int webviewContentWidth = computeHorizontalScrollRange();
        int webviewWidth = getWidth();
        int webviewScrollXPos = getScrollX();

        if (state.xDirection == DpsAbstractWebView.Direction.LEFT && ((webviewScrollXPos + webviewWidth) != webviewContentWidth)) {
            webViewCanScroll = true;
        } else if (state.xDirection == DpsAbstractWebView.Direction.RIGHT && webviewScrollXPos != 0) {
            webViewCanScroll = true;
        }
        return webViewCanScroll;
    }

    /**
     * Stores the new copy before recycling the old one; a copy already taken by
     * retrieveLatestDownEventForConsumption was cleared from the field, so it is not recycled
     * here.
     */
    private void resetDownEvent(MotionEvent ev) {
        // clear and recycle the old objects
        MotionEvent priorDown = getLatestDownEvent();
        setLatestDownEvent(android.view.MotionEvent.obtain(ev));
        if (priorDown != null) {
            priorDown.recycle();
        }
    }

    /**
     * An inner class, so reset can call the enclosing view's getLocationOnScreen and share its
     * _viewLocation buffer.
     */
    private class GestureMotionState {
        public int offsetXPos = 0;
        public int prevXPos = 0;

        public float offsetYPos = 0.0f;
        public float prevYPos = 0.0f;

        public DpsAbstractWebView.Direction xDirection = DpsAbstractWebView.Direction.NONE;
        public DpsAbstractWebView.Direction yDirection = DpsAbstractWebView.Direction.NONE;

        public void reset(MotionEvent ev) {
            // offsetXPos takes into account the relative left positioning of the webviews
            getLocationOnScreen(_viewLocation);
            // offsetXPos and prevXPos both start at the view's screen x, so xDirection stays NONE
            // until the view itself moves.
            _gestureMotionState.offsetXPos = _viewLocation[0];
            _gestureMotionState.prevXPos = _viewLocation[0];

            _gestureMotionState.offsetYPos = ev.getRawY();
            _gestureMotionState.prevYPos = ev.getRawY();
            xDirection = DpsAbstractWebView.Direction.NONE;
            yDirection = DpsAbstractWebView.Direction.NONE;
        }
    }
}
