/*
 * Shows one article asset as a bitmap produced by a renderer, and loads or drops it as the
 * lifecycle delegate moves the view between in-view, near, far and outside states. Lifecycle
 * callbacks set _shouldRenderAsset and call loadContent. loadContent either renders synchronously
 * on the main thread or starts an asynchronous future. Every result reaches postBitmap, which
 * parks the bitmap in _postedBitmap until onDraw swaps it into _canvasBitmap. Scaling and viewport
 * changes update the renderer and schedule reloads through postLoadContent and one shared
 * UI-thread runnable. cancelAndReset cancels pending work and releases both bitmaps; most
 * state-changing methods throw unless called on the main thread.
 */
package com.elretor.destinations.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.Asset;
import com.elretor.destinations.articlemodel.PdfAsset;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.content.delegates.ContentLifecycleDelegate;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.image.RefCountedBitmap;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.BitmapUtils;
import com.elretor.destinations.utils.UiUtils;
import com.elretor.destinations.utils.concurrent.CalledFromWrongThreadException;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {

    protected final ContentLifecycleDelegate _lifecycleDelegate;
    protected final AbstractRenderer _renderer;
    protected final CollectionContext _context;
    protected final Asset _asset;
    protected final LoadPriority.ContentType _contentType;
    protected final Rect _currentViewport = new Rect();
    /**
     * _postedBitmap holds a newly delivered bitmap until the next onDraw moves it into
     * _canvasBitmap. Both are reference-counted, and this view releases each one when it is
     * replaced or reset.
     */
    protected RefCountedBitmap _postedBitmap = null;
    protected RefCountedBitmap _canvasBitmap = null;
    /**
     * _scalingFactor is the adjusted nested factor last applied. It is compared with
     * _anchorScalingFactor to decide whether a scalable viewport needs its own render, and in
     * onDraw with the factor the bitmap was rendered at.
     */
    protected float _scalingFactor = 1f;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    BitmapUtils _bitmapUtils;
    /**
     * Non-null while an asynchronous render is pending. loadContent starts no new background
     * render while it is set; postBitmap, onFailure and cancelAndReset clear it.
     */
    private ListenableFuture<RefCountedBitmap> _future = null;

    protected float _scalingFactorAdjuster = 1f;
    protected float _anchorScalingFactor = 1f;
    private boolean _scaleActive = false;
    /**
     * Once a bitmap has been accepted, this makes loadContent return early. postLoadContent and
     * cancelAndReset clear it so that the next load renders again.
     */
    protected boolean _isBitmapRendered = false;
    /**
     * Byte estimate that getMemoryEstimate reports for every state in which the bitmap stays
     * loaded.
     */
    private final int _memoryEstimate;

    protected final Rect _canvasBitmapRect = new Rect();
    /**
     * Tells whether the current lifecycle state wants the bitmap. postBitmap releases results that
     * arrive while it is false, and the runnable uses it to choose between loading and resetting.
     */
    private boolean _shouldRenderAsset = false;
    /**
     * True when no posted run of the runnable is outstanding. This stops a delayed postLoadContent
     * call from posting again while an earlier post is pending.
     */
    private boolean _loadRunnableCompleted = true;
    /**
     * One shared instance, so that each lifecycle callback can remove a pending post by reference
     * before it changes state.
     */
    private final Runnable _loadAndUnloadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (_shouldRenderAsset) {
                    loadContent(ThreadPreference.BACKGROUND);
                } else {
                    cancelAndReset();
                }
            } finally {
                // Set in finally, so that a load or reset that throws still lets later delayed
                // posts through.
                _loadRunnableCompleted = true;
            }
        }
    };

    /**
     * MAIN renders synchronously inside loadContent; BACKGROUND asks the renderer for a future and
     * receives the bitmap in a callback.
     */
    public enum ThreadPreference {
        MAIN,
        BACKGROUND
    }

    /**
     * Create a new AssetView
     *
     * @param context               - Collection context
     * @param asset                 - Asset
     * @param renderer              - Renderer
     * @param contentType           - Loading priority assigned content type
     * @param anchorScalingFactor   - Scaling factor at initialization
     * @param scalingFactorAdjuster - Scaling factor adjuster
     * @param lifecycleSignalFactory - Signal factory for the lifecycle delegate
     */
    public AssetView(CollectionContext context,
                     Asset asset,
                     AbstractRenderer renderer,
                     final LoadPriority.ContentType contentType,
                     float anchorScalingFactor,
                     float scalingFactorAdjuster,
                     SignalFactory lifecycleSignalFactory) {
        super(context.getActivity());

        // Injection must run before the memory estimate below, because that estimate uses
        // _bitmapUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (renderer == null) {
            throw new IllegalArgumentException("Renderer is null");
        }
        else if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }
        else if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        _context = context;
        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;
        _scalingFactorAdjuster = scalingFactorAdjuster;

        // Calculate the memory estimate for the asset; only PDFs are scaled
        float adjustedScale = 1f;
        // Example: a PDF of 1000 by 800 with anchor factor 2 and adjuster 1.5 gets adjustedScale
        // 3, so the estimate covers a 3000 by 2400 ARGB_8888 bitmap. Other asset types are
        // estimated at their plain size.
        if (_asset instanceof PdfAsset) {
            // Adjust for pinch zoom if this is a PDF - worst case scenario
            adjustedScale = anchorScalingFactor * _scalingFactorAdjuster;
        }
        int width = Math.round(_asset.size.width * adjustedScale);
        int height = Math.round(_asset.size.height * adjustedScale);
        _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);

        // Each callback first removes any pending post of the shared runnable, so that a stale
        // delayed load or reset cannot run after the state has changed.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, lifecycleSignalFactory) {
            @Override
            public void onNear(int position, WindowLocation windowLocation) {
                super.onNear(position, windowLocation);

                // A NEAR view passes its position as the load priority, while IN_VIEW below always
                // uses 0.
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.NEAR, position));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _shouldRenderAsset = true;
                AssetView.this.loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onInView() {
                super.onInView();
                _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.IN_VIEW, 0));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _shouldRenderAsset = true;
                AssetView.this.loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onFar(int position, WindowLocation windowLocation) {
                super.onFar(position, windowLocation);

                // Only background content types stay loaded while far; every other type is
                // unloaded, which matches the FAR case in getMemoryEstimate.
                switch (contentType) {
                    case TILE_BACKGROUND:
                    case OVERLAY_BACKGROUND: {
                        _renderer.setLoadPriority(new LoadPriority(contentType, IContentLifecycle.LifecycleState.FAR, position));
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _shouldRenderAsset = true;
                        AssetView.this.loadContent(ThreadPreference.BACKGROUND);
                        break;
                    }

                    default: {
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _shouldRenderAsset = false;
                        AssetView.this.unloadInternal();
                        break;
                    }
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();

                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _shouldRenderAsset = false;
                AssetView.this.unloadInternal();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();

                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _shouldRenderAsset = false;
                AssetView.this.unloadInternal();
            }
        };

        // The view starts out blocking visibility until setReadyState(FULL) removes the blocker.
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter() {
        // Only background types render synchronously on entering the screen. Other types wait for
        // the lifecycle callbacks to start a background load.
        switch (_contentType) {
            case OVERLAY_BACKGROUND:
            case TILE_BACKGROUND: {
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.MAIN);
                break;
            }

            default: {
                break;
            }
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    /**
     * An immediate call cancels any pending future and posts the runnable with no delay, even if
     * another post is outstanding. Any other call posts with a 500 ms delay, and only when no post
     * is pending, so a burst of calls produces a single load.
     */
    private synchronized void postLoadContent(boolean immediate) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
        }

        if (immediate) {
            // Clearing _isBitmapRendered lets the posted runnable's loadContent render again
            // instead of returning early.
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;

            if (_future != null) {
                _future.cancel(true);
            }

            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
        }
        else if (_loadRunnableCompleted) {
            _loadRunnableCompleted = false;
            _isBitmapRendered = false;
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500L, true);
        }
    }

    /**
     * Load content
     *
     * @param thread - The thread we load the content on - depends on whether we care about latency
     */
    private synchronized void loadContent(final ThreadPreference thread) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }

        if (_isBitmapRendered) {
            return;
        }

        // A scalable viewport is only loaded while scaled away from the anchor and in view
        if (_renderer.isViewportScalable()) {
            // Example: with anchor factor 2 and _scalingFactor 2 this returns; with _scalingFactor
            // 3 while IN_VIEW, loading continues.
            if (_scalingFactor == _anchorScalingFactor ||
                _lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
                return;
            }
        }

        if (thread == ThreadPreference.MAIN) {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), hashCode());

            // Cancels a pending asynchronous render before rendering directly; postBitmap then
            // clears _future.
            if (_future != null) {
                _future.cancel(true);
            }

            try {
                // Synchronous rendering on the ui thread
                DpsLog.d(DpsLogCategory.ARTICLE_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", this.getClass().getSimpleName(), this.hashCode(), this._contentType, this._asset.uri);
                RefCountedBitmap bitmap = _renderer.render();
                postBitmap(bitmap);
            }
            catch (InterruptedException ie) {
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, ie, "Interrupted while synchronously displaying poster!");
                cancelAndReset();
            }
            catch (ExecutionException ee) {
                DpsLog.e(DpsLogCategory.ARTICLE_VIEW, ee, "Exception thrown while synchronously displaying poster!");
                cancelAndReset();
            }
            catch (OutOfMemoryError oom) {
                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                cancelAndReset();
                _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
            }
        }
        else {
            // Returns while a render is already pending, so repeated calls start at most one
            // future, and also returns while the view is outside.
            if (_future != null || _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.OUTSIDE) {
                return;
            }
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(), hashCode(), _asset.uri);
            _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
                @Override
                public void onSuccess(final RefCountedBitmap bitmap) {
                    // The callback may run on a worker thread, and postBitmap throws off the main
                    // thread, so there the result is reposted to the UI thread.
                    if (_threadUtils.isMainThread()) {
                        postBitmap(bitmap);
                    }
                    else {
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                postBitmap(bitmap);
                            }
                        }, 0, false);
                    }
                }

                @Override
                public void onFailure(Throwable t) {
                    if (t instanceof OutOfMemoryError) {
                        DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                        _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                    }
                    else if (!(t instanceof CancellationException)) {
                        DpsLog.w(DpsLogCategory.ARTICLE_VIEW, t, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(), _asset.uri);
                    }

                    // Cleared under the view's lock because this callback can run off the main
                    // thread; afterwards a later background load can start.
                    synchronized (AssetView.this) {
                        _future = null;
                    }
                }
            });
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layer_type) {
        // Reports false and leaves the layer type unchanged.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Example: a TILE_VIEWPORT asset reports the full estimate only IN_VIEW and 0 when NEAR or
        // FAR. A TILE_BACKGROUND asset reports it IN_VIEW, NEAR and FAR.
        switch (lifecycleState) {
            case IN_VIEW: {
                return _memoryEstimate;
            }

            case NEAR: {
                switch (_contentType) {
                    case OVERLAY_VIEWPORT:
                    case TILE_VIEWPORT: {
                        return 0;
                    }

                    default: {
                        return _memoryEstimate;
                    }
                }
            }

            case FAR: {
                switch (_contentType) {
                    case TILE_BACKGROUND:
                    case OVERLAY_BACKGROUND: {
                        return _memoryEstimate;
                    }

                    default: {
                        return 0;
                    }
                }
            }

            case OUTSIDE:
            case EXIT_FAR: {
                return 0;
            }

            default: {
                // Any state not listed above throws instead of reporting a size.
                throw new IllegalArgumentException("Unhandled state: " + lifecycleState);
            }
        }
    }

    /**
     * Example: scalingFactor 2 and nestedScalingFactor 2.5 with adjuster 1.5 give an anchor of 3
     * and a nested factor of 3.75. At scale end the two differ, so a load can be posted.
     */
    @Override
    public void setScalingFactor(float scalingFactor, float nestedScalingFactor, Rect viewportRect, boolean isScaleEnd) {
        // Scaling factor specified was not adjusted using the scaling factor adjuster, have to do so
        // for it to take effect for PDFs
        nestedScalingFactor *= _scalingFactorAdjuster;

        // Set the anchor scaling factor
        _anchorScalingFactor = scalingFactor * _scalingFactorAdjuster;

        // True while scaling is still in progress
        _scaleActive = !isScaleEnd;

        // A non-scalable renderer gets the anchor factor for both arguments and never triggers a
        // reload here.
        if (_renderer.isViewportScalable()) {
            // Scaling factor must be greater than 0
            if (nestedScalingFactor <= 0) {
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }

            // New scaling factor specified, post load asset content if in view upon scale end
            if (nestedScalingFactor != _scalingFactor) {
                _scalingFactor = nestedScalingFactor;
                _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            }

            // If the viewport has changed, set it on the renderer
            if (!_currentViewport.equals(viewportRect)) {
                if (viewportRect != null) {
                    _currentViewport.set(viewportRect);
                }
                else {
                    _currentViewport.setEmpty();
                }

                // The renderer receives viewportRect as given, possibly null, while
                // _currentViewport keeps a copy of it or an empty rect.
                _renderer.setViewport(viewportRect);
            }

            if (isScaleEnd) {
                // At scale end the old bitmaps are dropped. Back at the anchor factor nothing is
                // loaded, because loadContent skips scalable content at the anchor.
                cancelAndReset();

                if (_scalingFactor == _anchorScalingFactor) {
                    _lifecycleDelegate.addVisibilityBlocker(this);
                }
                else {
                    // Viewport specified must be within view bounds
                    if (isRelativeRectInViewBounds(viewportRect) && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                        // Posts at once, so the pending future is cancelled and the new viewport
                        // renders without the 500 ms delay.
                        postLoadContent(true);
                    }
                }
            }
        }
        else {
            _scalingFactor = nestedScalingFactor;
            _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
        }
    }

    @Override
    public synchronized void setViewportWhenScaled(Rect viewportRect, boolean inMotion) {
        // Update the viewport and reload if the viewport has changed
        if (_renderer.isViewportScalable() && (!_currentViewport.equals(viewportRect) || !inMotion)) {
            if (viewportRect != null) {
                _currentViewport.set(viewportRect);
            }
            else {
                _currentViewport.setEmpty();
            }

            if (_future == null) {
                _renderer.setViewport(viewportRect);

                if (!_scaleActive &&
                        _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW &&
                        isRelativeRectInViewBounds(viewportRect)) {
                    // While still in motion, the delayed single-load post is used; once motion
                    // stops, the load is posted at once.
                    postLoadContent(!inMotion);
                }
                else {
                    // While scaling, out of view, or with the viewport outside the view bounds,
                    // the current bitmap is dropped.
                    cancelAndReset();
                }
            }
        }
    }

    protected synchronized void postBitmap(final RefCountedBitmap bitmap) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Call this from the main thread");
        }

        DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), hashCode());

        // Cleared before any early return, so a later background load can start even if this
        // bitmap is released.
        _future = null;

        // A bitmap that arrives after the lifecycle turned rendering off is released at once and
        // never drawn.
        if (!_shouldRenderAsset) {
            if (bitmap != null) {
                bitmap.release();
            }
            return;
        }
        _isBitmapRendered = true;

        // Receiving the bitmap already pending only updates the ready state, so the same reference
        // is neither released nor stored twice.
        if (_postedBitmap == bitmap) {
            setReadyState(IContentLifecycle.ReadyState.FULL);
        }
        else {
            if (bitmap != null) {
                if (_postedBitmap != null) {
                    _postedBitmap.release();
                    _postedBitmap = null;
                }

                _postedBitmap = bitmap;
                setReadyState(IContentLifecycle.ReadyState.FULL);
                // The invalidate leads to onDraw, which moves _postedBitmap into _canvasBitmap.
                UiUtils.postInvalidateWithCompatibility(this);

                boolean isViewportNullOrEmpty = (_renderer.getViewport() == null || _renderer.getViewport().isEmpty());
                boolean isCurrentViewportNullOrEmpty = (_currentViewport == null || _currentViewport.isEmpty());

                // Reload if the viewport moved away from the one the bitmap was rendered for
                if (_renderer.isViewportScalable()) {
                    if (!isViewportNullOrEmpty && !isCurrentViewportNullOrEmpty) {
                        // Example: current viewport (100,100)-(400,400) against a bitmap rendered
                        // for (102,101)-(402,401) differs by at most 2 on every measure, so
                        // nothing reloads. A shift of 3 pixels schedules a delayed reload for the
                        // current viewport.
                        if (!equalRectWithinThreshold(_currentViewport, bitmap.getViewport())) {
                            _renderer.setViewport(_currentViewport);
                            postLoadContent(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Check whether the specified relative rect is view bounds
     *
     * @param rect - Rect whose bounds are to be checked
     * @return Boolean indicating whether rect is inside view bounds
     */
    protected boolean isRelativeRectInViewBounds(Rect rect) {
        // Passes for a non-empty rect that overlaps the view's width-by-height area at least
        // partly. In a 500 by 500 view, (-100,-100)-(1,1) passes and (500,0)-(600,100) fails.
        return rect != null &&
                !rect.isEmpty() &&
                rect.right > 0 &&
                rect.bottom > 0 &&
                rect.left < getWidth() &&
                rect.top < getHeight();
    }

    /**
     * Whether both rects match in position and size within a few pixels
     */
    private boolean equalRectWithinThreshold(Rect r1, Rect r2) {
        // Differences must be strictly below 3, so an offset of 2 pixels matches and an offset of
        // 3 does not.
        int threshold = 3;

        return  Math.abs(r1.left - r2.left) < threshold
                && Math.abs(r1.top - r2.top) < threshold
                && Math.abs(r1.width() - r2.width()) < threshold
                && Math.abs(r1.height() - r2.height()) < threshold;
    }

    /**
     * Returns the view to an empty, not-ready state. Setting NONE adds the visibility blocker;
     * then the future and the renderer's work are cancelled and both bitmaps are released.
     */
    private synchronized void cancelAndReset() {
        _isBitmapRendered = false;
        setReadyState(IContentLifecycle.ReadyState.NONE);
        if (_future != null) {
            _future.cancel(true);
            _future = null;
        }
        _renderer.cancel();
        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }

        if (_canvasBitmap != null) {
            _canvasBitmap.release();
            _canvasBitmap = null;
            setBackgroundColor(Color.TRANSPARENT);

            // Toggling visibility while the view is visible makes it redraw without the released
            // bitmap.
            if (getVisibility() == View.VISIBLE) {
                setVisibility(View.INVISIBLE);
                setVisibility(View.VISIBLE);
            }
        }
    }

    private void unloadInternal() {
        cancelAndReset();
        // Unloading adds a renderer unload on top of the reset that scale and viewport changes
        // also use.
        _renderer.unload();
    }

    /**
     * FULL removes this view's visibility blocker, and every other ready state adds it back.
     */
    private void setReadyState(IContentLifecycle.ReadyState readyState) {
        _lifecycleDelegate.setReadyState(readyState);

        if (readyState == IContentLifecycle.ReadyState.FULL) {
            _lifecycleDelegate.removeVisibilityBlocker(this);
        }
        else {
            _lifecycleDelegate.addVisibilityBlocker(this);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " - " + _asset.uri;
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Swap in the posted bitmap if it exists
        if (_postedBitmap != null) {
            // The previously drawn bitmap is released before the posted one takes its place, and
            // _postedBitmap is then cleared so ownership passes to _canvasBitmap.
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }

            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }

        if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
            if (_renderer.isViewportScalable()) {
                if (_canvasBitmap.getDrawRect() == null) {
                    DpsLog.e(DpsLogCategory.ARTICLE_VIEW, "If the viewport is scalable, then the draw rect must not be null - asset: %s", _asset.uri);
                }
                else {
                    // A bitmap rendered at a different scaling factor is not drawn until a render
                    // at the current factor arrives.
                    if (_canvasBitmap.getScalingFactor() == _scalingFactor) {
                        try {
                            canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getDrawRect(), null);
                            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s", _canvasBitmap.getDrawRect(), _asset.uri);
                        }
                        catch (Exception e) {
                            DpsLog.e(DpsLogCategory.ARTICLE_VIEW, e);
                        }
                    }
                    else {
                        canvas.drawColor(Color.TRANSPARENT);
                        DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
                    }
                }
            }
            else {
                int right = getWidth();
                int bottom = getHeight();

                // Stretch the bitmap over the whole view
                _canvasBitmapRect.set(0, 0, right, bottom);
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
                DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);
            }
        }
        else {
            canvas.drawColor(Color.TRANSPARENT);
            DpsLog.v(DpsLogCategory.ARTICLE_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
        }
    }
}
