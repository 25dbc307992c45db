package com.elretor.destinations.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.OverScroller;

import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

/**
 * Root view of a CollectionFragment (R.layout.fragment_collection). It holds:
 * <ul>
 * <li>the pager, a FrameLayout in which every entity view sits at
 * {@code leftMargin = pageWidth * viewableIndex} (see AbstractEntityViewController.setMaxDimensions);
 * paging between entities scrolls the pager horizontally,</li>
 * <li>an overlay layer for views covering the whole collection (the loading splash),</li>
 * <li>the transition view, the target of the shared element transition from a card.</li>
 * </ul>
 * Horizontal drags reach the pager through the DPS gesture chain ({@link HasOnGestureListener});
 * when a drag or fling ends the pager snaps to a page and reports it to its {@link PageListener}.
 */
public class CollectionView extends FrameLayout implements HasOnGestureListener {

    /**
     * Receives page changes made by the user and size changes of the pages.
     */
    public interface PageListener {
        void onPageSelected(int pageIndex);

        void onPageDimensionChanged(Dimension pageDimension);
    }

    private static final int SNAP_DURATION_MS = 300;

    private final FrameLayout _pager;
    private final FrameLayout _overlayContainer;
    private final View _transitionView;
    private final OverScroller _scroller;

    private PageListener _pageListener = null;
    private Dimension _pageDimension = null;
    private int _pageCount = 0;
    private int _currentPage = 0;
    private boolean _pagingEnabled = true;

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);

        _scroller = new OverScroller(context);

        _pager = new FrameLayout(context);
        _pager.setClipChildren(true);
        addView(_pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        _overlayContainer = new FrameLayout(context);
        addView(_overlayContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        _transitionView = new View(context);
        _transitionView.setVisibility(View.INVISIBLE);
        addView(_transitionView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    // region Pages

    public void setPageListener(PageListener listener) {
        _pageListener = listener;
    }

    /**
     * The size of one page. Until the view is laid out this is the size given with
     * {@link #setPageDimension}.
     */
    public Dimension getPageDimension() {
        return _pageDimension;
    }

    public void setPageDimension(Dimension pageDimension) {
        _pageDimension = pageDimension;
    }

    /**
     * Number of pages the pager may scroll across (the viewable elements of the collection).
     */
    public void setPageCount(int pageCount) {
        _pageCount = Math.max(0, pageCount);
    }

    /**
     * Whether the user may swipe between pages (the collection's horizontal navigation).
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        _pagingEnabled = pagingEnabled;
    }

    /**
     * Adds an entity view to the pager; its layout params place it at its page.
     */
    public void addEntityView(View view) {
        if (view.getParent() != _pager) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            _pager.addView(view);
        }
    }

    public void removeEntityView(View view) {
        if (view.getParent() == _pager) {
            _pager.removeView(view);
        }
    }

    /**
     * Moves the pager to a page, animated or at once. No page listener is called.
     */
    public void scrollToPage(int pageIndex, boolean animate) {
        _currentPage = pageIndex;
        int width = getPageWidth();
        if (width <= 0) {
            // Not laid out yet; onSizeChanged places the pager.
            return;
        }

        int targetX = pageIndex * width;
        if (!_scroller.isFinished()) {
            _scroller.abortAnimation();
        }
        if (animate && targetX != _pager.getScrollX()) {
            _scroller.startScroll(_pager.getScrollX(), 0, targetX - _pager.getScrollX(), 0, SNAP_DURATION_MS);
            postInvalidateOnAnimation();
        } else {
            _pager.scrollTo(targetX, 0);
        }
    }

    private int getPageWidth() {
        if (getWidth() > 0) {
            return getWidth();
        }
        return _pageDimension != null ? _pageDimension.width : 0;
    }

    @Override
    public void computeScroll() {
        if (_scroller.computeScrollOffset()) {
            _pager.scrollTo(_scroller.getCurrX(), 0);
            postInvalidateOnAnimation();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0 && h > 0) {
            Dimension dimension = new Dimension(w, h);
            boolean changed = !dimension.equals(_pageDimension);
            _pageDimension = dimension;
            _scroller.abortAnimation();
            _pager.scrollTo(_currentPage * w, 0);
            if (changed && _pageListener != null) {
                _pageListener.onPageDimensionChanged(dimension);
            }
        }
    }

    /**
     * Ends a drag: snaps to the target page and reports it when it differs from the current one.
     */
    private void snapToPage(int pageIndex) {
        int lastPage = Math.max(0, _pageCount - 1);
        int target = Math.max(0, Math.min(lastPage, pageIndex));
        boolean changed = target != _currentPage;
        scrollToPage(target, true);
        DpsLog.v(DpsLogCategory.VIEW_CONTROLLER, "CollectionView snapped to page %d", target);
        if (changed && _pageListener != null) {
            _pageListener.onPageSelected(target);
        }
    }

    private int getNearestPage() {
        int width = getPageWidth();
        if (width <= 0) {
            return _currentPage;
        }
        return Math.round((float) _pager.getScrollX() / (float) width);
    }

    // endregion

    // region Overlays and transition view

    /**
     * Adds a view that covers the whole collection (for example the loading splash).
     */
    public void addOverlayView(View view) {
        if (view.getParent() != _overlayContainer) {
            _overlayContainer.addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }

    public void removeOverlayView(View view) {
        if (view.getParent() == _overlayContainer) {
            _overlayContainer.removeView(view);
        }
    }

    public View getTransitionView() {
        return _transitionView;
    }

    // endregion

    // region Gestures

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        private boolean _directionDecided = false;
        private boolean _isHorizontal = false;
        private boolean _isDragging = false;
        private int _dragStartPage = 0;

        @Override
        public boolean onDown(MotionEvent e) {
            _directionDecided = false;
            _isHorizontal = false;
            _isDragging = false;
            if (!_scroller.isFinished()) {
                _scroller.abortAnimation();
            }
            _dragStartPage = _currentPage;
            return true;
        }

        @Override
        public ScrollDescriptor canScroll(Vector2D distance) {
            if (!_directionDecided && (distance.x != 0 || distance.y != 0)) {
                _directionDecided = true;
                _isHorizontal = Math.abs(distance.x) > Math.abs(distance.y);
            }

            if (!_pagingEnabled || !_isHorizontal || _pageCount <= 1) {
                return null;
            }

            int width = getPageWidth();
            int minX = 0;
            int maxX = Math.max(0, (_pageCount - 1) * width);
            int currentX = _pager.getScrollX();
            int dx = Math.max(minX - currentX, Math.min(maxX - currentX, distance.x));
            if (dx == 0) {
                return null;
            }

            ScrollDescriptor sd = new ScrollDescriptor();
            sd.delta = new Vector2D(dx, 0);
            sd.consumed = sd.delta;
            return sd;
        }

        @Override
        public Vector2D doScroll(Vector2D rawDelta, Vector2D scrollExtent, ScrollDescriptor status) {
            _isDragging = true;
            _pager.scrollBy(rawDelta.x, 0);
            return rawDelta;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            if (!_isDragging || Math.abs(velocityX) <= Math.abs(velocityY)) {
                return false;
            }
            _isDragging = false;
            // A fling to the left (negative velocity) moves to the next page.
            snapToPage(velocityX < 0 ? _dragStartPage + 1 : _dragStartPage - 1);
            return true;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            if (_isDragging) {
                _isDragging = false;
                snapToPage(getNearestPage());
                return true;
            }
            return false;
        }

        @Override
        public void onCancel() {
            if (_isDragging) {
                _isDragging = false;
                snapToPage(getNearestPage());
            }
        }
    };

    // endregion
}
