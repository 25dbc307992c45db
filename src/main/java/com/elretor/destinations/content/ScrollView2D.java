package com.elretor.destinations.content;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.gesture.DpsGestureDetector;
import com.elretor.destinations.collectionview.gesture.HasOnDoubleTapListener;
import com.elretor.destinations.collectionview.gesture.HasOnScaleGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.UiUtils;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ScrollerFactory;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;

/**
 * A two-dimensional pannable and zoomable scroller.
 *
 * <p>Children live in one content container and are described in content units (article units
 * for articles, asset pixels for pan overlays) by margin layout params. The container lays them
 * out at the effective scale, which is the scale handed down by the owner or the enclosing scroll
 * view ({@link #setScalingFactor}) times this view's own zoom. Scroll positions, chunk sizes and
 * the positions given to {@link ScrollListener#onScrollChanged} and
 * {@link #scrollToScaledPosition} are all in content units.</p>
 *
 * <p>Gestures come from the DPS gesture framework: scrolls through {@link #canScroll} and
 * {@link #doScroll}, which consume only up to the content edge so that the remainder can page the
 * collection, double taps through {@link #getOnDoubleTapListener()} and pinches through
 * {@link #getOnScaleGestureListener()}. Children that are {@link IScalableContent} are told the
 * scale and their visible part after every change.</p>
 */
public class ScrollView2D extends FrameLayout implements OnGestureListener, HasOnDoubleTapListener,
        HasOnScaleGestureListener, IScalableContent {

    /** Page snapping after a drag or fling; it applies only while not zoomed in. */
    public enum SnappingType {
        NONE,
        HORIZONTAL_ONLY,
        VERTICAL_ONLY
    }

    /** What happens when a vertical drag goes past the content edge. */
    public enum OverscrollType {
        /** The content stops at the edge and the rest of the drag is handed on. */
        NONE,
        /** The content follows with resistance and springs back when released. */
        ELASTIC
    }

    /** Edges of the visible area, for {@link #getChunkIndex}. */
    public enum ViewportRegion {
        LEFT,
        RIGHT,
        TOP,
        BOTTOM
    }

    /** Direction in which the content position moved (DOWN means the scroll offset grew). */
    public enum Direction {
        UP,
        DOWN,
        LEFT,
        RIGHT,
        NONE
    }

    public interface ScrollListener {
        /** Positions are in content units. */
        void onScrollChanged(View v, int scrollX, int scrollY, int oldX, int oldY);

        /** Called once a gesture, fling or snap has come to rest. */
        void onScrollEnd(Direction directionX, Direction directionY);
    }

    /**
     * Taps on the scroll view are offered here first. Returning true consumes them.
     */
    public interface ScrollView2DGestureListener {
        boolean onSingleTapConfirmed(MotionEvent event);

        boolean onDoubleTap(MotionEvent event);
    }

    private static final float DEFAULT_MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;
    private static final int ZOOM_ANIMATION_MS = 250;
    private static final int SNAP_ANIMATION_MS = 300;
    private static final float ELASTIC_RESISTANCE = 0.5f;
    private static final float EPSILON = 0.001f;

    @Inject
    ThreadUtils _threadUtils;
    @Inject
    DpsGestureDetector _gestureDetector;
    @Inject
    ScrollerFactory _scrollerFactory;

    private final ContentLayout _contentView;
    private final OverScroller _scroller;
    private final List<ScrollListener> _scrollListeners = new ArrayList<ScrollListener>();
    private ScrollView2DGestureListener _gestureListener = null;

    private boolean _scalingEnabled = true;
    private boolean _doubletapEnabled = true;
    private boolean _scrollingEnabled = true;
    private boolean _horizontalNavigationEnabled = true;
    private boolean _handOffScrollRemainder = true;
    private OverscrollType _verticalOverscrollType = OverscrollType.ELASTIC;
    private SnappingType _snappingType = SnappingType.NONE;

    // Content size in chunks of content units.
    private int _chunkWidth = 0;
    private float _widthChunks = 0f;
    private int _chunkHeight = 0;
    private float _heightChunks = 0f;

    // Scale handed down from outside, and this view's own zoom on top of it.
    private float _anchorScale = 1f;
    private float _parentScale = 1f;
    private float _zoom = 1f;
    private float _minZoom = 1f;
    private float _maxZoom = DEFAULT_MAX_ZOOM;
    private float _defaultZoom = 1f;

    /** Top-left of the visible area in content units. */
    private float _scrollX = 0f;
    private float _scrollY = 0f;
    /** Elastic vertical offset in pixels, positive when pulled past the top. */
    private float _overscrollY = 0f;

    /** Visible part of this view as reported by the enclosing scroll view, null for all of it. */
    private Rect _visibleRect = null;

    // State of the current gesture or animation.
    private float _gestureStartScrollX = 0f;
    private float _gestureStartScrollY = 0f;
    private boolean _inGesture = false;
    private boolean _flinging = false;
    private boolean _springingBack = false;
    private ValueAnimator _zoomAnimator = null;

    private final Rect _viewportTemp = new Rect();
    private final Rect _childRectTemp = new Rect();
    private final Rect _childViewportTemp = new Rect();
    private final int[] _locationTemp = new int[2];

    private final GestureDetector.OnDoubleTapListener _doubleTapListener = new GestureDetector.OnDoubleTapListener() {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            return _gestureListener != null && _gestureListener.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (_gestureListener != null && _gestureListener.onDoubleTap(e)) {
                return true;
            }
            if (!_doubletapEnabled || !_scalingEnabled) {
                return false;
            }
            // Zoomed in goes back to the default; otherwise zoom in around the tap.
            float target = _zoom > _defaultZoom + EPSILON
                    ? _defaultZoom
                    : Math.min(_maxZoom, _defaultZoom * DOUBLE_TAP_ZOOM);
            if (Math.abs(target - _zoom) < EPSILON) {
                return false;
            }
            getLocationOnScreen(_locationTemp);
            animateZoomTo(target, e.getRawX() - _locationTemp[0], e.getRawY() - _locationTemp[1]);
            return true;
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            return false;
        }
    };

    private final ScaleGestureDetector.OnScaleGestureListener _scaleListener = new ScaleGestureDetector.OnScaleGestureListener() {
        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            if (!_scalingEnabled) {
                return false;
            }
            stopAnimations();
            startMotion();
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            if (!_scalingEnabled) {
                return false;
            }
            getLocationOnScreen(_locationTemp);
            zoomAround(_zoom * detector.getScaleFactor(), detector.getFocusX() - _locationTemp[0],
                    detector.getFocusY() - _locationTemp[1], false);
            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            if (!_scalingEnabled) {
                return;
            }
            propagateScale(true);
            propagateViewport(false);
        }
    };

    public ScrollView2D(Context context, AttributeSet attrs) {
        super(context, attrs);
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _scroller = _scrollerFactory.createOverScroller(context);
        _contentView = new ContentLayout(context);
        super.addView(_contentView, -1, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setWillNotDraw(false);
        setClipChildren(true);
    }

    // ---------------------------------------------------------------------------------------------
    // Configuration
    // ---------------------------------------------------------------------------------------------

    public void addScrollListener(ScrollListener listener) {
        if (listener != null && !_scrollListeners.contains(listener)) {
            _scrollListeners.add(listener);
        }
    }

    public void setGestureListener(ScrollView2DGestureListener listener) {
        _gestureListener = listener;
    }

    public void setScalingEnabled(boolean enabled) {
        _scalingEnabled = enabled;
    }

    public void setDoubletapEnabled(boolean enabled) {
        _doubletapEnabled = enabled;
    }

    public void setScrollingEnabled(boolean enabled) {
        _scrollingEnabled = enabled;
    }

    /**
     * When disabled, horizontal drags never leave this view, so they cannot page the collection.
     */
    public void setHorizontalNavigationEnabled(boolean enabled) {
        _horizontalNavigationEnabled = enabled;
    }

    public void setVerticalOverscrollType(OverscrollType type) {
        _verticalOverscrollType = type == null ? OverscrollType.NONE : type;
    }

    /**
     * Sets the content size as a number of chunks (pages) of the given size in content units.
     *
     * @param handOffScrollRemainder true to hand the part of a drag that goes past the content
     *                               edge on to the enclosing views; false to keep the whole drag
     *                               while scrolling is enabled (nested pan views)
     */
    public void setDimensionsOfScrollableContent(SnappingType snappingType, int chunkWidth, float widthChunks,
                                                 int chunkHeight, float heightChunks, boolean handOffScrollRemainder) {
        _snappingType = snappingType == null ? SnappingType.NONE : snappingType;
        _chunkWidth = Math.max(0, chunkWidth);
        _widthChunks = Math.max(0f, widthChunks);
        _chunkHeight = Math.max(0, chunkHeight);
        _heightChunks = Math.max(0f, heightChunks);
        _handOffScrollRemainder = handOffScrollRemainder;
        _contentView.requestLayout();
        setScrollInternal(_scrollX, _scrollY, false);
    }

    /**
     * Limits of this view's own zoom, relative to the scale handed down from outside.
     *
     * @param applyInitial true to zoom to {@code initial} now
     */
    public void setScalingLimits(float min, float max, float initial, boolean applyInitial) {
        _minZoom = Math.max(EPSILON, Math.min(min, max));
        _maxZoom = Math.max(min, max);
        _defaultZoom = clamp(initial, _minZoom, _maxZoom);
        if (applyInitial) {
            setZoomInternal(_defaultZoom);
            propagateScale(true);
        } else {
            setZoomInternal(clamp(_zoom, _minZoom, _maxZoom));
        }
    }

    public void setScaleToDefault() {
        stopZoomAnimation();
        setZoomInternal(_defaultZoom);
        propagateScale(true);
    }

    public ViewGroup getContentView() {
        return _contentView;
    }

    // ---------------------------------------------------------------------------------------------
    // Scrolling
    // ---------------------------------------------------------------------------------------------

    /**
     * Scrolls so that the given content position is at the top-left of the view.
     *
     * @param x       content units
     * @param y       content units
     * @param animate true to animate the move
     * @param notify  true to tell the scroll listeners about the new position
     */
    public void scrollToScaledPosition(int x, int y, boolean animate, boolean notify) {
        if (animate) {
            stopAnimations();
            float scale = getEffectiveScale();
            float targetX = clamp(x, 0, getMaxScrollX());
            float targetY = clamp(y, 0, getMaxScrollY());
            startScrollerAnimation(Math.round(targetX * scale), Math.round(targetY * scale));
        } else {
            setScrollInternal(x, y, notify);
            propagateViewport(false);
        }
    }

    /**
     * Ends a running fling, snap or zoom animation at its final position.
     */
    public void finishAnimation() {
        if (_zoomAnimator != null) {
            _zoomAnimator.end();
        }
        if (!_scroller.isFinished()) {
            _scroller.abortAnimation();
            applyScrollerPosition();
            onScrollAnimationFinished();
        }
    }

    /**
     * Index of the chunk under the given edge of the visible area, clamped to the chunks that
     * exist.
     */
    public int getChunkIndex(ViewportRegion region) {
        float position;
        int chunk;
        float chunks;
        switch (region) {
            case LEFT:
                position = _scrollX;
                chunk = _chunkWidth;
                chunks = _widthChunks;
                break;
            case RIGHT:
                // The last content unit still visible, so a page that ends exactly at the edge
                // does not count the next one.
                position = _scrollX + getViewportWidth() - EPSILON;
                chunk = _chunkWidth;
                chunks = _widthChunks;
                break;
            case TOP:
                position = _scrollY;
                chunk = _chunkHeight;
                chunks = _heightChunks;
                break;
            case BOTTOM:
            default:
                position = _scrollY + getViewportHeight() - EPSILON;
                chunk = _chunkHeight;
                chunks = _heightChunks;
                break;
        }
        int lastIndex = Math.max(0, (int) Math.ceil(chunks - EPSILON) - 1);
        if (chunk <= 0) {
            return 0;
        }
        return (int) clamp((float) Math.floor(position / chunk), 0, lastIndex);
    }

    // ---------------------------------------------------------------------------------------------
    // IScalableContent
    // ---------------------------------------------------------------------------------------------

    /**
     * Scale handed down by the owner or the enclosing scroll view. The content is shown at
     * {@code scale} times this view's own zoom.
     *
     * @param viewport the visible part of this view, in its own pixels; null for all of it
     */
    @Override
    public void setScalingFactor(float anchorScale, float scale, Rect viewport, boolean isScaleEnd) {
        _anchorScale = anchorScale;
        _parentScale = scale > 0 ? scale : 1f;
        _visibleRect = viewport == null ? null : new Rect(viewport);
        _contentView.requestLayout();
        applyTranslation();
        propagateScale(isScaleEnd);
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean inMotion) {
        _visibleRect = viewport == null ? null : new Rect(viewport);
        propagateViewport(inMotion);
    }

    // ---------------------------------------------------------------------------------------------
    // Gestures
    // ---------------------------------------------------------------------------------------------

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _doubleTapListener;
    }

    @Override
    public ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener() {
        return _scaleListener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        stopAnimations();
        _gestureStartScrollX = _scrollX;
        _gestureStartScrollY = _scrollY;
        _inGesture = true;
        startMotion();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public ScrollDescriptor canScroll(Vector2D distance) {
        if (!_scrollingEnabled || distance == null) {
            return null;
        }
        if (_gestureDetector != null && _gestureDetector.isScaling()) {
            // Finger movement right after a pinch belongs to the pinch.
            ScrollDescriptor descriptor = new ScrollDescriptor();
            descriptor.delta = new Vector2D(distance);
            descriptor.consumed = new Vector2D(distance);
            return descriptor;
        }

        float scale = getEffectiveScale();
        ScrollDescriptor descriptor = new ScrollDescriptor();
        descriptor.delta = new Vector2D(distance);

        int consumedX = clampDelta(distance.x, _scrollX * scale, (getMaxScrollX() - _scrollX) * scale);
        int consumedY = clampDelta(distance.y, _scrollY * scale, (getMaxScrollY() - _scrollY) * scale);
        if (_overscrollY != 0f) {
            // While pulled past an edge, movement back toward the content is taken here too.
            consumedY = distance.y;
        }
        if (!_handOffScrollRemainder) {
            consumedX = distance.x;
            consumedY = distance.y;
        }
        if (!_horizontalNavigationEnabled) {
            consumedX = distance.x;
        }
        if (_verticalOverscrollType == OverscrollType.ELASTIC && consumedY != distance.y
                && Math.abs(distance.y) >= Math.abs(distance.x)) {
            consumedY = distance.y;
        }
        descriptor.consumed = new Vector2D(consumedX, consumedY);
        return descriptor;
    }

    @Override
    public Vector2D allowScroll(Vector2D distance) {
        return distance;
    }

    @Override
    public Vector2D doScroll(Vector2D delta, Vector2D scrollExtent, ScrollDescriptor status) {
        if (!_scrollingEnabled || delta == null) {
            return delta;
        }
        float scale = getEffectiveScale();
        float newX = _scrollX + delta.x / scale;
        float newY = _scrollY;
        float dy = delta.y;

        if (_verticalOverscrollType == OverscrollType.ELASTIC) {
            float maxY = getMaxScrollY();
            // Use up an existing overscroll first, then scroll, then overscroll with resistance.
            if (_overscrollY > 0f && dy > 0) {
                float used = Math.min(_overscrollY, dy);
                _overscrollY -= used;
                dy -= used;
            } else if (_overscrollY < 0f && dy < 0) {
                float used = Math.max(_overscrollY, dy);
                _overscrollY -= used;
                dy -= used;
            } else if (_overscrollY > 0f && dy < 0) {
                _overscrollY = limitOverscroll(_overscrollY - dy * ELASTIC_RESISTANCE);
                dy = 0f;
            } else if (_overscrollY < 0f && dy > 0) {
                _overscrollY = -limitOverscroll(-_overscrollY + dy * ELASTIC_RESISTANCE);
                dy = 0f;
            }
            if (_overscrollY == 0f) {
                newY = _scrollY + dy / scale;
                if (newY < 0f) {
                    _overscrollY = limitOverscroll(-newY * scale * ELASTIC_RESISTANCE);
                    newY = 0f;
                } else if (newY > maxY) {
                    _overscrollY = -limitOverscroll((newY - maxY) * scale * ELASTIC_RESISTANCE);
                    newY = maxY;
                }
            }
        } else {
            newY = _scrollY + dy / scale;
        }

        setScrollInternal(newX, newY, true);
        propagateViewport(true);
        return delta;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        if (!_scrollingEnabled || (_gestureDetector != null && _gestureDetector.isScaling())) {
            return false;
        }
        float scale = getEffectiveScale();
        int startX = Math.round(_scrollX * scale);
        int startY = Math.round(_scrollY * scale);
        int maxX = Math.round(getMaxScrollX() * scale);
        int maxY = Math.round(getMaxScrollY() * scale);

        if (isSnapping()) {
            int targetX = startX;
            int targetY = startY;
            if (_snappingType == SnappingType.HORIZONTAL_ONLY) {
                if (!canMove(startX, maxX, velocityX)) {
                    return false;
                }
                targetX = Math.round(snapTarget(_scrollX, _chunkWidth, getMaxScrollX(), velocityX) * scale);
            } else {
                if (!canMove(startY, maxY, velocityY)) {
                    return false;
                }
                targetY = Math.round(snapTarget(_scrollY, _chunkHeight, getMaxScrollY(), velocityY) * scale);
            }
            _overscrollY = 0f;
            startScrollerAnimation(targetX, targetY);
            return true;
        }

        boolean dominantHorizontal = Math.abs(velocityX) >= Math.abs(velocityY);
        if (dominantHorizontal ? !canMove(startX, maxX, velocityX) : !canMove(startY, maxY, velocityY)) {
            return false;
        }
        _overscrollY = 0f;
        _flinging = true;
        _scroller.fling(startX, startY, Math.round(-velocityX), Math.round(-velocityY), 0, maxX, 0, maxY);
        postInvalidateOnAnimation();
        return true;
    }

    @Override
    public boolean onUp(MotionEvent ev) {
        if (!_inGesture) {
            return false;
        }
        _inGesture = false;
        if (_flinging || !_scroller.isFinished()) {
            // The fling or snap reports the end of the scroll when it stops.
            return false;
        }
        if (_overscrollY != 0f) {
            springBack();
            return false;
        }
        if (isSnapping()) {
            float scale = getEffectiveScale();
            if (_snappingType == SnappingType.HORIZONTAL_ONLY) {
                float target = snapTarget(_scrollX, _chunkWidth, getMaxScrollX(), 0f);
                if (Math.abs(target - _scrollX) > EPSILON) {
                    startScrollerAnimation(Math.round(target * scale), Math.round(_scrollY * scale));
                    return false;
                }
            } else {
                float target = snapTarget(_scrollY, _chunkHeight, getMaxScrollY(), 0f);
                if (Math.abs(target - _scrollY) > EPSILON) {
                    startScrollerAnimation(Math.round(_scrollX * scale), Math.round(target * scale));
                    return false;
                }
            }
        }
        finishGesture();
        return false;
    }

    @Override
    public void onCancel() {
        _inGesture = false;
        if (_overscrollY != 0f) {
            springBack();
        } else if (_scroller.isFinished()) {
            finishGesture();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // ViewGroup
    // ---------------------------------------------------------------------------------------------

    /**
     * Every child added from outside goes into the content container.
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof IScalableContent && params instanceof MarginLayoutParams) {
            computeChildViewport((MarginLayoutParams) params, getEffectiveScale(), _childViewportTemp);
            ((IScalableContent) child).setScalingFactor(_anchorScale, getEffectiveScale(), new Rect(_childViewportTemp), true);
        }
        _contentView.addView(child, index, params);
    }

    @Override
    public void removeView(View view) {
        _contentView.removeView(view);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        setScrollInternal(_scrollX, _scrollY, false);
        propagateViewport(false);
    }

    @Override
    public void computeScroll() {
        if (_scroller.computeScrollOffset()) {
            applyScrollerPosition();
            propagateViewport(true);
            if (_scroller.isFinished()) {
                onScrollAnimationFinished();
            } else {
                postInvalidateOnAnimation();
            }
        }
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return Math.round(getContentWidth() * getEffectiveScale());
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        return Math.round(_scrollX * getEffectiveScale());
    }

    @Override
    protected int computeHorizontalScrollExtent() {
        return getWidth();
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.round(getContentHeight() * getEffectiveScale());
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return Math.round(_scrollY * getEffectiveScale());
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    // ---------------------------------------------------------------------------------------------
    // Internals
    // ---------------------------------------------------------------------------------------------

    float getEffectiveScale() {
        return _parentScale * _zoom;
    }

    private float getContentWidth() {
        return _chunkWidth * _widthChunks;
    }

    private float getContentHeight() {
        return _chunkHeight * _heightChunks;
    }

    /** Width of the visible area in content units. */
    private float getViewportWidth() {
        return getWidth() / getEffectiveScale();
    }

    private float getViewportHeight() {
        return getHeight() / getEffectiveScale();
    }

    private float getMaxScrollX() {
        return Math.max(0f, getContentWidth() - getViewportWidth());
    }

    private float getMaxScrollY() {
        return Math.max(0f, getContentHeight() - getViewportHeight());
    }

    private boolean isSnapping() {
        return _snappingType != SnappingType.NONE && _zoom <= _defaultZoom + EPSILON;
    }

    /**
     * Chunk start to settle on: the nearest one without a velocity, else the next one in the
     * direction of the fling (a positive velocity moves toward the start).
     */
    static float snapTarget(float position, int chunk, float maxPosition, float velocity) {
        if (chunk <= 0) {
            return position;
        }
        float index = position / chunk;
        float targetIndex;
        if (velocity > 0) {
            targetIndex = (float) Math.floor(index);
        } else if (velocity < 0) {
            targetIndex = (float) Math.ceil(index);
        } else {
            targetIndex = Math.round(index);
        }
        return clamp(targetIndex * chunk, 0f, maxPosition);
    }

    /** Whether a fling with this velocity can move a position within [0, max]. */
    private static boolean canMove(int position, int max, float velocity) {
        if (velocity > 0) {
            return position > 0;
        } else if (velocity < 0) {
            return position < max;
        }
        return false;
    }

    /**
     * Part of a pixel delta that stays within the content: {@code before} pixels can be scrolled
     * toward the start and {@code after} toward the end.
     */
    static int clampDelta(int delta, float before, float after) {
        if (delta > 0) {
            return (int) Math.min(delta, Math.floor(Math.max(0f, after) + EPSILON));
        } else if (delta < 0) {
            return (int) Math.max(delta, -Math.floor(Math.max(0f, before) + EPSILON));
        }
        return 0;
    }

    private float limitOverscroll(float pixels) {
        return Math.min(pixels, getHeight() / 4f);
    }

    private static float clamp(float value, float min, float max) {
        return Math.max(min, Math.min(max, value));
    }

    private void setScrollInternal(float x, float y, boolean notify) {
        int oldX = Math.round(_scrollX);
        int oldY = Math.round(_scrollY);
        _scrollX = clamp(x, 0f, getMaxScrollX());
        _scrollY = clamp(y, 0f, getMaxScrollY());
        applyTranslation();
        awakenScrollBars();

        int newX = Math.round(_scrollX);
        int newY = Math.round(_scrollY);
        if (notify && (newX != oldX || newY != oldY)) {
            for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
                listener.onScrollChanged(this, newX, newY, oldX, oldY);
            }
        }
    }

    /**
     * Places the content container for the current scroll position. Content smaller than the
     * view is centered.
     */
    private void applyTranslation() {
        float scale = getEffectiveScale();
        float contentWidth = getContentWidth() * scale;
        float contentHeight = getContentHeight() * scale;
        float offsetX = contentWidth < getWidth() ? (getWidth() - contentWidth) / 2f : -_scrollX * scale;
        float offsetY = contentHeight < getHeight() ? (getHeight() - contentHeight) / 2f : -_scrollY * scale;
        _contentView.setTranslationX(Math.round(offsetX));
        _contentView.setTranslationY(Math.round(offsetY + _overscrollY));
    }

    private void setZoomInternal(float zoom) {
        _zoom = clamp(zoom, _minZoom, _maxZoom);
        _contentView.requestLayout();
        setScrollInternal(_scrollX, _scrollY, true);
    }

    /**
     * Changes the zoom while keeping the content under the focus point (view pixels) in place.
     */
    private void zoomAround(float zoom, float focusX, float focusY, boolean isScaleEnd) {
        float oldScale = getEffectiveScale();
        float contentFocusX = _scrollX + focusX / oldScale;
        float contentFocusY = _scrollY + focusY / oldScale;
        _zoom = clamp(zoom, _minZoom, _maxZoom);
        float newScale = getEffectiveScale();
        _contentView.requestLayout();
        setScrollInternal(contentFocusX - focusX / newScale, contentFocusY - focusY / newScale, true);
        propagateScale(isScaleEnd);
    }

    private void animateZoomTo(float target, final float focusX, final float focusY) {
        stopAnimations();
        startMotion();
        _zoomAnimator = ValueAnimator.ofFloat(_zoom, target);
        _zoomAnimator.setDuration(ZOOM_ANIMATION_MS);
        _zoomAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                zoomAround((Float) animation.getAnimatedValue(), focusX, focusY, false);
            }
        });
        _zoomAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                _zoomAnimator = null;
                propagateScale(true);
                finishGesture();
            }
        });
        _zoomAnimator.start();
    }

    private void stopZoomAnimation() {
        if (_zoomAnimator != null) {
            ValueAnimator animator = _zoomAnimator;
            _zoomAnimator = null;
            animator.removeAllListeners();
            animator.cancel();
        }
    }

    private void stopAnimations() {
        stopZoomAnimation();
        if (!_scroller.isFinished()) {
            _scroller.forceFinished(true);
        }
        _flinging = false;
        _springingBack = false;
    }

    private void startScrollerAnimation(int targetX, int targetY) {
        float scale = getEffectiveScale();
        int startX = Math.round(_scrollX * scale);
        int startY = Math.round(_scrollY * scale);
        startMotion();
        _scroller.startScroll(startX, startY, targetX - startX, targetY - startY, SNAP_ANIMATION_MS);
        postInvalidateOnAnimation();
    }

    private void springBack() {
        _springingBack = true;
        startMotion();
        _scroller.startScroll(0, Math.round(_overscrollY), 0, -Math.round(_overscrollY), SNAP_ANIMATION_MS);
        postInvalidateOnAnimation();
    }

    private void applyScrollerPosition() {
        if (_springingBack) {
            _overscrollY = _scroller.getCurrY();
            applyTranslation();
        } else {
            float scale = getEffectiveScale();
            setScrollInternal(_scroller.getCurrX() / scale, _scroller.getCurrY() / scale, true);
        }
    }

    private void onScrollAnimationFinished() {
        if (_springingBack) {
            _overscrollY = 0f;
            applyTranslation();
        }
        _flinging = false;
        _springingBack = false;
        finishGesture();
    }

    private void startMotion() {
        if (_gestureDetector != null) {
            _gestureDetector.addViewInMotion(this);
        }
    }

    /**
     * The gesture and any settling are over: children load for the final viewport and the
     * listeners learn the directions the content moved in.
     */
    private void finishGesture() {
        if (_gestureDetector != null) {
            _gestureDetector.removeViewInMotion(this);
        }
        propagateViewport(false);

        Direction directionX = _scrollX > _gestureStartScrollX + EPSILON ? Direction.RIGHT
                : _scrollX < _gestureStartScrollX - EPSILON ? Direction.LEFT : Direction.NONE;
        Direction directionY = _scrollY > _gestureStartScrollY + EPSILON ? Direction.DOWN
                : _scrollY < _gestureStartScrollY - EPSILON ? Direction.UP : Direction.NONE;
        _gestureStartScrollX = _scrollX;
        _gestureStartScrollY = _scrollY;
        DpsLog.v(DpsLogCategory.SCROLL_VIEW, "ScrollView2D(%x) scroll end %s %s", hashCode(), directionX, directionY);
        for (ScrollListener listener : new ArrayList<ScrollListener>(_scrollListeners)) {
            listener.onScrollEnd(directionX, directionY);
        }
    }

    /**
     * Visible area in the container's pixel coordinates.
     */
    private void computeViewport(Rect out) {
        float scale = getEffectiveScale();
        int left = Math.round(_scrollX * scale);
        int top = Math.round(_scrollY * scale);
        out.set(left, top, left + getWidth(), top + getHeight());
        if (_visibleRect != null) {
            Rect visible = new Rect(_visibleRect);
            visible.offset(left, top);
            if (!out.intersect(visible)) {
                out.setEmpty();
            }
        }
    }

    private void computeChildViewport(MarginLayoutParams params, float scale, Rect out) {
        childFrame(params, scale, getContentWidth(), getContentHeight(), _childRectTemp);
        computeViewport(_viewportTemp);
        UiUtils.setChildViewportRectRelativeToParentViewportRect(_childRectTemp, _viewportTemp, out);
    }

    private void propagateScale(boolean isScaleEnd) {
        float scale = getEffectiveScale();
        for (int i = 0; i < _contentView.getChildCount(); i++) {
            View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent && child.getLayoutParams() instanceof MarginLayoutParams) {
                computeChildViewport((MarginLayoutParams) child.getLayoutParams(), scale, _childViewportTemp);
                ((IScalableContent) child).setScalingFactor(_anchorScale, scale, new Rect(_childViewportTemp), isScaleEnd);
            }
        }
    }

    private void propagateViewport(boolean inMotion) {
        float scale = getEffectiveScale();
        for (int i = 0; i < _contentView.getChildCount(); i++) {
            View child = _contentView.getChildAt(i);
            if (child instanceof IScalableContent && child.getLayoutParams() instanceof MarginLayoutParams) {
                computeChildViewport((MarginLayoutParams) child.getLayoutParams(), scale, _childViewportTemp);
                ((IScalableContent) child).setViewportWhenScaled(new Rect(_childViewportTemp), inMotion);
            }
        }
    }

    /**
     * Frame of a child in container pixels. Edges are scaled from margin and margin plus size, so
     * neighbouring children stay flush.
     */
    static void childFrame(MarginLayoutParams params, float scale, float contentWidth, float contentHeight, Rect out) {
        float width = params.width >= 0 ? params.width : contentWidth;
        float height = params.height >= 0 ? params.height : contentHeight;
        out.set(Math.round(params.leftMargin * scale), Math.round(params.topMargin * scale),
                Math.round((params.leftMargin + width) * scale), Math.round((params.topMargin + height) * scale));
    }

    /**
     * Lays its children out at the scroll view's effective scale from margin layout params given in
     * content units; a negative size (match or wrap) means the whole content.
     */
    private final class ContentLayout extends ViewGroup {

        ContentLayout(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            float scale = getEffectiveScale();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    childFrame((MarginLayoutParams) child.getLayoutParams(), scale, getContentWidth(), getContentHeight(), _frameTemp);
                    child.measure(MeasureSpec.makeMeasureSpec(_frameTemp.width(), MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec(_frameTemp.height(), MeasureSpec.EXACTLY));
                }
            }
            setMeasuredDimension(Math.round(getContentWidth() * scale), Math.round(getContentHeight() * scale));
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            float scale = getEffectiveScale();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() != GONE) {
                    childFrame((MarginLayoutParams) child.getLayoutParams(), scale, getContentWidth(), getContentHeight(), _frameTemp);
                    child.layout(_frameTemp.left, _frameTemp.top, _frameTemp.right, _frameTemp.bottom);
                }
            }
        }

        private final Rect _frameTemp = new Rect();

        @Override
        protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
            return p instanceof MarginLayoutParams;
        }

        @Override
        protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
            return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
        }

        @Override
        public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
            return new MarginLayoutParams(getContext(), attrs);
        }

        @Override
        protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
            return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }
}
