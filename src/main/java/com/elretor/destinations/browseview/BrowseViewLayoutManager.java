/*
 * Lays out a RecyclerView's cards at pixel frames taken from the adapter's CardMatrix, keeps one
 * vertical scroll offset, and attaches only the items near the viewport. Each layout or scroll
 * pass first calls updateFrames to load the grid geometry into the shared FrameCalculator. It then
 * clamps _scrollY against the content height and calls fill, which recycles items out of range and
 * adds those that came into range, using frameFor. Attaching the trailing spinner item may start a
 * background page-in, and a successful load requests a new layout on the UI thread. The scroll
 * position is saved as a fractional row and reapplied on the next onLayoutChildren.
 */
package com.elretor.destinations.browseview;

import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elretor.destinations.analytics.ArticleEvents;
import com.elretor.destinations.analytics.BannerEvents;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.browseview.view.BrowseView;
import com.elretor.destinations.browseview.view.CardView;
import com.elretor.destinations.browseview.view.HtmlCardView;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.collectionview.controller.BrowseViewController;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Card;
import com.elretor.destinations.model.CardMatrix;
import com.elretor.destinations.model.CardTemplate;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.collection.CollectionLoadMoreElementsOperation;
import com.elretor.destinations.operation.exceptions.OperationException;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Places the cards of a BrowseView on the grid of its CardMatrix and scrolls them vertically.
 *
 * <p>A card at matrix cell (row, column) whose template spans w x h cells (w = -1 for the full
 * width) is placed at {@code lateralMargin + column * (cell + gutter)},
 * {@code topMargin + row * (cellHeight + gutter)} and sized {@code span * cell + (span - 1) *
 * gutter}. The adapter's trailing item, the end-of-list spinner, spans the full width below the
 * last row while the collection has more elements to page in; reaching it loads the next page when
 * online. Only items within the viewport plus half a viewport above and below are attached.</p>
 *
 * <p>While the browse view has the focus, cards are given focus and their impressions are tracked
 * once per focus.</p>
 */
public class BrowseViewLayoutManager extends RecyclerView.LayoutManager {

    /**
     * Bundle key under which saveInstanceState stores the scroll position in rows.
     */
    private static final String STATE_SCROLL_ROW = "scrollRow";

    /**
     * _threadUtils posts the relayout after a page load back to the UI thread; _executor runs page
     * loads and impression tracking off it.
     */
    private final ThreadUtils _threadUtils;
    private final BackgroundExecutor _executor;
    private final NetworkUtils _networkUtils;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final BannerEvents _bannerEvents;
    /**
     * Notified after each layout pass that is not a pre-layout; when null, nothing is notified.
     */
    private final BrowseViewController _listener;

    /**
     * Assigned by casting the host in onAttachedToWindow, so the host must be a BrowseView; until
     * then updateFrames returns false and nothing is placed.
     */
    private BrowseView _browseView = null;

    /** Vertical scroll offset in pixels. */
    private int _scrollY = 0;
    /** Height of the spinner item as last measured. */
    private int _spinnerHeight = 0;
    /** Scroll position to apply on the next layout, in rows; negative when there is none. */
    private float _pendingScrollRow = -1f;

    /**
     * Set between onFocus and onUnfocus; fill refreshes child focus and impressions only while it
     * is true.
     */
    private boolean _isFocused = false;
    /**
     * Cards already reported during the current focus; cleared on unfocus and on adapter change.
     */
    private final Set<Card> _trackedImpressions = new HashSet<Card>();
    /**
     * True while a page-in is queued or running; onSpinnerShown takes it with compareAndSet and
     * the background task releases it.
     */
    private final AtomicBoolean _isLoadMoreRequested = new AtomicBoolean(false);

    /**
     * Shared by layout, scrolling, scroll-bar queries and state saving; it is invalidated at the
     * start of each updateFrames.
     */
    private final FrameCalculator _frames = new FrameCalculator();

    public BrowseViewLayoutManager(ThreadUtils threadUtils,
                                   BackgroundExecutor executor,
                                   NetworkUtils networkUtils,
                                   CollectionEvents collectionEvents,
                                   ArticleEvents articleEvents,
                                   BannerEvents bannerEvents,
                                   BrowseViewController listener,
                                   ChromeCustomization chromeCustomization) {
        _threadUtils = threadUtils;
        _executor = executor;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _listener = listener;
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        // Item sizes come from the measure specs in layoutItem; only the margins of these params
        // are read there.
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        _browseView = (BrowseView) view;
    }

    @Override
    public void onAdapterChanged(RecyclerView.Adapter oldAdapter, RecyclerView.Adapter newAdapter) {
        super.onAdapterChanged(oldAdapter, newAdapter);
        // Positions from the old adapter mean nothing now, so all views go, the scroll returns to
        // the top and impressions may be reported again.
        removeAllViews();
        _scrollY = 0;
        _trackedImpressions.clear();
    }

    // ---------------------------------------------------------------------------------------------
    // Layout and scrolling
    // ---------------------------------------------------------------------------------------------

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // With every child scrapped, fill finds none attached and re-adds each item in range at
        // its current frame.
        detachAndScrapAttachedViews(recycler);
        // Without geometry no child is re-added and the listener is not told.
        if (!updateFrames(state)) {
            return;
        }

        // A row from scrollToPosition or restoreInstanceState becomes pixels once the cell height
        // is known, e.g. row 2.5 with topMargin 16, cellHeight 200 and gutter 8 gives 16 + 2.5 *
        // 208 = 536; resetting to -1 applies it only once.
        if (_pendingScrollRow >= 0f) {
            _scrollY = Math.round(_frames.topMargin + _pendingScrollRow * (_frames.cellHeight + _frames.gutter));
            _pendingScrollRow = -1f;
        }
        // Keeps the offset in range after the content shrank or the view grew, including a
        // restored row past the end.
        _scrollY = clampScroll(_scrollY);

        fill(recycler);

        if (_listener != null && !state.isPreLayout()) {
            _listener.onLayoutManagerLayoutChildrenFinished();
        }
    }

    @Override
    public boolean canScrollVertically() {
        // Scrolling is allowed only when the grid plus any spinner is taller than the view.
        return _frames.valid && _frames.contentHeight(_spinnerHeight) > getHeight();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Geometry is re-read because the adapter or matrix may have changed since the last
        // layout.
        if (getChildCount() == 0 || !updateFrames(state)) {
            return 0;
        }
        // Clamping makes a scroll past either end consume only the remaining distance, e.g.
        // _scrollY 100 and dy -300 give target 0 and consumed -100; returning less than dy reports
        // the edge to RecyclerView.
        int target = clampScroll(_scrollY + dy);
        int consumed = target - _scrollY;
        if (consumed != 0) {
            _scrollY = target;
            // Attached children shift in place by the consumed amount; fill then adds newly
            // reached items at the new _scrollY and recycles those that left.
            offsetChildrenVertical(-consumed);
            fill(recycler);
        }
        return consumed;
    }

    @Override
    public void scrollToPosition(int position) {
        // Only placed cards can be targeted; the spinner position and cards without a location are
        // ignored, and the card's row is moved to the top on the next layout, subject to clamping.
        if (_frames.valid && position >= 0 && position < _frames.cardCount) {
            Card card = _frames.matrix.get(position);
            if (card.getLocation() != null) {
                _pendingScrollRow = card.getLocation().row;
                requestLayout();
            }
        }
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        // Offset, extent and range are all in content pixels, so the scroll bar follows _scrollY.
        return _scrollY;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        // Never below the view height, so the extent never exceeds the range when content is
        // short.
        return _frames.valid ? Math.max(getHeight(), _frames.contentHeight(_spinnerHeight)) : getHeight();
    }

    private int clampScroll(int scrollY) {
        // The largest offset aligns the content's bottom with the view's bottom; content shorter
        // than the view gives 0, pinning it at the top.
        int max = Math.max(0, _frames.contentHeight(_spinnerHeight) - getHeight());
        return Math.max(0, Math.min(max, scrollY));
    }

    /**
     * Reads the grid geometry from the browse view. Returns false when there is nothing to place
     * yet (no adapter, or the cell size is not known).
     */
    private boolean updateFrames(RecyclerView.State state) {
        // Cleared first so any early return leaves the geometry unusable for scrolling,
        // scrollToPosition and saveInstanceState.
        _frames.valid = false;
        if (_browseView == null || !(_browseView.getAdapter() instanceof CardAdapter)) {
            return false;
        }
        CardMatrix matrix = ((CardAdapter) _browseView.getAdapter()).getCardMatrix();
        int cellWidth = _browseView.getCellWidth();
        if (matrix == null || cellWidth <= 0) {
            return false;
        }
        // The adapter's last item is the spinner; it may lag behind the matrix while an insert is
        // being announced.
        int itemCount = state.getItemCount();
        // cardCount is itemCount - 1 capped to the matrix size and kept at least 0; e.g. a 10-card
        // matrix with 8 items gives 7, so position 7 is treated as the spinner until the adapter
        // announces the insert.
        _frames.set(matrix, Math.max(0, Math.min(matrix.getCount(), itemCount - 1)), itemCount,
                _browseView.getLateralMarginPx(), _browseView.getTopMarginPx(), _browseView.getGutterPx(),
                cellWidth, _browseView.getCellHeight(), getWidth());
        // The spinner is laid out only while the leading chunk still has pages to load.
        _frames.showSpinner = hasMoreElements();
        return true;
    }

    /**
     * Attaches the items near the viewport and recycles the others.
     */
    private void fill(RecyclerView.Recycler recycler) {
        // Items are kept when they overlap a band half a viewport beyond each edge, e.g. height
        // 1000 and _scrollY 300 keep frames between -200 and 1800.
        int height = getHeight();
        int prefetch = height / 2;
        int top = _scrollY - prefetch;
        int bottom = _scrollY + height + prefetch;
        int[] frame = new int[4];

        // Drop attached items that moved out of range.
        Set<Integer> attached = new HashSet<Integer>();
        // Runs backwards because removing a child shifts the indices of the ones after it.
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            int position = getPosition(child);
            if (!_frames.frameFor(position, _spinnerHeight, frame) || frame[3] <= top || frame[1] >= bottom) {
                // Focus is cleared before recycling so a reused HtmlCardView does not carry it
                // over.
                setChildFocus(child, false);
                removeAndRecycleView(child, recycler);
            } else {
                attached.add(position);
            }
        }

        int lastPosition = _frames.showSpinner ? _frames.cardCount : _frames.cardCount - 1;
        // Every position is checked against the band on each pass; already attached ones are
        // skipped so no item is added twice.
        for (int position = 0; position <= lastPosition; position++) {
            if (attached.contains(position) || !_frames.frameFor(position, _spinnerHeight, frame)
                    || frame[3] <= top || frame[1] >= bottom) {
                continue;
            }
            View child = recycler.getViewForPosition(position);
            addView(child);
            layoutItem(child, position, frame);
            // Fires each time the spinner is newly attached, not while it stays attached.
            if (position == _frames.cardCount) {
                onSpinnerShown();
            }
        }

        if (_isFocused) {
            focusVisibleChildren();
        }
    }

    private void layoutItem(View child, int position, int[] frame) {
        // The spinner and cards are measured differently; both are placed by subtracting _scrollY
        // from their content-space top.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
        int width = frame[2] - frame[0];
        if (position == _frames.cardCount) {
            child.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            // This height feeds contentHeight, scroll clamping and the spinner frame afterwards;
            // before the first measurement frameFor assumes 1 pixel.
            _spinnerHeight = child.getMeasuredHeight();
            layoutDecorated(child, frame[0], frame[1] - _scrollY, frame[2], frame[1] - _scrollY + _spinnerHeight);
            return;
        }

        int height = frame[3] - frame[1];
        // Cards are sized exactly to their frame less their margins, so margins shrink the card
        // inside its span rather than widening it.
        child.measure(
                View.MeasureSpec.makeMeasureSpec(Math.max(0, width - params.leftMargin - params.rightMargin), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(Math.max(0, height - params.topMargin - params.bottomMargin), View.MeasureSpec.EXACTLY));
        // Cards set their template margins while measuring, so the params are read again.
        params = (RecyclerView.LayoutParams) child.getLayoutParams();
        int left = frame[0] + params.leftMargin;
        int top = frame[1] - _scrollY + params.topMargin;
        layoutDecorated(child, left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
    }

    // ---------------------------------------------------------------------------------------------
    // Paging in more elements
    // ---------------------------------------------------------------------------------------------

    private boolean hasMoreElements() {
        Collection collection = _browseView != null ? _browseView.getCollection() : null;
        ISignalingPagedChunk chunk = collection != null ? collection.getLeadingChunk() : null;
        return chunk != null && !chunk.isComplete();
    }

    /**
     * The end of the list came into range: page in the next elements of the collection in the
     * background. Only one request runs at a time.
     */
    private void onSpinnerShown() {
        // The compareAndSet comes last, so the flag is only taken when a load will actually start.
        final Collection collection = _browseView.getCollection();
        final ISignalingPagedChunk chunk = collection != null ? collection.getLeadingChunk() : null;
        if (chunk == null || chunk.isComplete() || !_networkUtils.isOnline()
                || !_isLoadMoreRequested.compareAndSet(false, true)) {
            return;
        }

        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewLayoutManager loading more elements of %s", collection.getName());
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Stays false on an exception, a null operation or any end state other than
                // COMPLETED, and then no relayout is requested.
                boolean loaded = false;
                try {
                    CollectionLoadMoreElementsOperation operation = collection.loadMoreElements(chunk,
                            ISignalingPagedChunk.LoadMoreOption.NEXT);
                    if (operation != null) {
                        // Blocks the executor thread, not the UI thread, until the load ends.
                        operation.waitForCompletion();
                        loaded = operation.getState() == OperationState.COMPLETED;
                        if (!loaded) {
                            DpsLog.w(DpsLogCategory.BROWSE_VIEW, "Loading more elements ended in state %s", operation.getState());
                        }
                    }
                } catch (OperationException e) {
                    DpsLog.w(DpsLogCategory.BROWSE_VIEW, e, "Loading more elements failed");
                } catch (InterruptedException e) {
                    DpsLog.w(DpsLogCategory.BROWSE_VIEW, e, "Loading more elements interrupted");
                } finally {
                    // Released in finally so a failed or interrupted load does not block later
                    // requests; the next attachment of the spinner may retry.
                    _isLoadMoreRequested.set(false);
                    // The spinner goes away once the collection is complete.
                    if (loaded) {
                        // This block runs on the executor thread, so the relayout is posted; it
                        // reads the enlarged matrix and rechecks hasMoreElements.
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                requestLayout();
                            }
                        });
                    }
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Focus and impressions
    // ---------------------------------------------------------------------------------------------

    public void onFocus() {
        _isFocused = true;
        focusVisibleChildren();
    }

    public void onUnfocus() {
        _isFocused = false;
        // After clearing, each card visible at the next focus is reported again.
        _trackedImpressions.clear();
        for (int i = 0; i < getChildCount(); i++) {
            setChildFocus(getChildAt(i), false);
        }
    }

    private void focusVisibleChildren() {
        // Depends on the browse view's own focus state, not on _isFocused, so onFocus does nothing
        // while the view reports no focus.
        if (_browseView == null || !_browseView.getIsOnFocus()) {
            return;
        }
        int height = getHeight();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Visibility uses the actual view bounds, not the prefetch band, so children attached
            // only for prefetch are unfocused and not tracked.
            boolean visible = getDecoratedBottom(child) > 0 && getDecoratedTop(child) < height;
            setChildFocus(child, visible);
            if (visible && child instanceof CardView) {
                Card card = ((CardView) child).getCard();
                // Set.add returns false for a card already reported during this focus, so each
                // card is reported at most once per focus.
                if (card != null && _trackedImpressions.add(card)) {
                    trackImpression(card);
                }
            }
        }
    }

    private static void setChildFocus(View child, boolean focused) {
        if (child instanceof HtmlCardView) {
            ((HtmlCardView) child).setOnFocus(focused);
        }
    }

    private void trackImpression(Card card) {
        // Card fields are read on the calling thread; only the event call runs on the executor.
        final CollectionElement element = card.getCollectionElement();
        final ContentElement<?> content = card.getContentElement();
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Content of another type sends no event, although the card stays recorded as
                // tracked.
                if (content instanceof DynamicBanner) {
                    _bannerEvents.trackImpression(element);
                } else if (content instanceof Article) {
                    _articleEvents.trackImpression(element);
                } else if (content instanceof Collection) {
                    _collectionEvents.trackImpression(element);
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // State
    // ---------------------------------------------------------------------------------------------

    /**
     * The position is kept in rows, so it survives a change of cell size (e.g. rotation).
     */
    public Parcelable saveInstanceState() {
        Bundle bundle = new Bundle();
        float row = 0f;
        // Row is (_scrollY - topMargin) / (cellHeight + gutter), e.g. 536 with topMargin 16,
        // cellHeight 200 and gutter 8 gives 2.5; offsets above the first row and invalid geometry
        // save 0.
        if (_frames.valid && _frames.cellHeight + _frames.gutter > 0) {
            row = Math.max(0f, (float) (_scrollY - _frames.topMargin) / (_frames.cellHeight + _frames.gutter));
        }
        bundle.putFloat(STATE_SCROLL_ROW, row);
        return bundle;
    }

    public void restoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            // Applied in the next onLayoutChildren once geometry is known; a missing key restores
            // row 0.
            _pendingScrollRow = ((Bundle) state).getFloat(STATE_SCROLL_ROW, 0f);
            requestLayout();
        }
    }

    /**
     * Grid geometry of one layout pass, and the frame of each adapter position in content pixels.
     */
    static final class FrameCalculator {
        boolean valid = false;
        boolean showSpinner = false;
        CardMatrix matrix;
        /**
         * Equal to the adapter position of the spinner.
         */
        int cardCount;
        int itemCount;
        int lateralMargin;
        int topMargin;
        int gutter;
        int cellWidth;
        int cellHeight;
        int viewWidth;

        void set(CardMatrix matrix, int cardCount, int itemCount, int lateralMargin, int topMargin, int gutter,
                 int cellWidth, int cellHeight, int viewWidth) {
            this.matrix = matrix;
            this.cardCount = cardCount;
            this.itemCount = itemCount;
            // Negative margins and gutter count as 0; cell sizes and the view width are taken as
            // given.
            this.lateralMargin = Math.max(0, lateralMargin);
            this.topMargin = Math.max(0, topMargin);
            this.gutter = Math.max(0, gutter);
            this.cellWidth = cellWidth;
            this.cellHeight = cellHeight;
            this.viewWidth = viewWidth;
            this.valid = true;
        }

        /** Bottom of the last row of cards. */
        int gridBottom() {
            // Each row adds one gutter, so the bottom includes a gutter after the last row, e.g. 3
            // rows of 200 with gutter 8 and topMargin 16 end at 640.
            return topMargin + matrix.getHeight() * (cellHeight + gutter);
        }

        int contentHeight(int spinnerHeight) {
            if (!valid) {
                return 0;
            }
            return gridBottom() + (showSpinner ? spinnerHeight : 0);
        }

        /**
         * Fills {left, top, right, bottom} for an adapter position. Returns false for positions
         * that have no place (unplaced cards, out of range).
         */
        boolean frameFor(int position, int spinnerHeight, int[] out) {
            if (!valid || position < 0) {
                return false;
            }
            if (position == cardCount) {
                if (!showSpinner) {
                    return false;
                }
                out[0] = lateralMargin;
                out[1] = gridBottom();
                // The spinner spans the view width inside both lateral margins, and its right edge
                // never falls left of its left edge.
                out[2] = Math.max(lateralMargin, viewWidth - lateralMargin);
                // At least 1 pixel tall so an unmeasured spinner still meets the fill band and
                // gets attached and measured.
                out[3] = out[1] + Math.max(1, spinnerHeight);
                return true;
            }
            if (position > cardCount) {
                return false;
            }
            Card card = matrix.get(position);
            CardMatrix.MatrixIndex location = card != null ? card.getLocation() : null;
            CardTemplate template = card != null ? card.getTemplate() : null;
            if (location == null || template == null) {
                return false;
            }
            // A template width of -1 spans every matrix column; other widths and any height below
            // 1 count as 1.
            int columns = template.getWidth() == -1 ? matrix.getWidth() : Math.max(1, template.getWidth());
            int rows = Math.max(1, template.getHeight());
            out[0] = lateralMargin + location.column * (cellWidth + gutter);
            out[1] = topMargin + location.row * (cellHeight + gutter);
            // E.g. column 1 spanning 2 columns with cellWidth 150, gutter 8 and lateralMargin 16
            // gives left 16 + 158 = 174 and right 174 + 300 + 8 = 482.
            out[2] = out[0] + columns * cellWidth + (columns - 1) * gutter;
            out[3] = out[1] + rows * cellHeight + (rows - 1) * gutter;
            return true;
        }
    }
}
