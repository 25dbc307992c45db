/*
 * Sizes a grid of card cells to fit a card matrix and tells waiting callers, through a latch, when
 * that layout is usable. `setAdapter` pulls the matrix, collection and collection element out of a
 * `CardAdapter`, reuses or creates a distilled template for each layout template, and resets
 * cached dimensions. `onMeasure` then derives the cell width from the measured width minus margins
 * and gutters. After that it either releases the ready latch at once or distills templates on the
 * background executor, which posts the release back to the view. The view also caches HTML card
 * web views per card and drops them on memory signals, on low memory and on `unload`.
 */
package com.elretor.destinations.browseview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.browseview.BrowseViewLayoutManager;
import com.elretor.destinations.browseview.CardAdapter;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.view.DpsRecyclerView;
import com.elretor.destinations.content.MemoryManager;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Card;
import com.elretor.destinations.model.CardMatrix;
import com.elretor.destinations.model.CardTemplate;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DistilledCardTemplate;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.LayoutCardTemplate;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.SharedResourceUtils;
import com.elretor.destinations.utils.UiUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/** BrowseView binds a view to a card matrix and renders a caller-defined layout via an adapter. The
 * height of each cell in the matrix is kept proportionate to the width, such that the aspect
 * ratio is always maintained. BrowseView is designed to be managed completely by its layout
 * manager and adapter instances.
 */
public class BrowseView extends DpsRecyclerView {

  /**
   * Sentinel meaning "not yet computed" for the cached pixel values and the aspect ratio; each
   * getter recomputes while the field still holds it.
   */
  private static final int DISABLED = -1;

  /**
   * Filled by the application graph in the constructor, which must happen before `_memoryManager`
   * is used there.
   */
  @Inject CollectionEvents _collectionEvents;
  @Inject DeviceUtils _deviceUtils;
  @Inject BackgroundExecutor _executor;
  @Inject SharedResourceUtils _sharedResourceUtils;
  @Inject MemoryManager _memoryManager;

  /**
   * Null until `setAdapter`; while null, `onMeasure` measures the view as 0x0.
   */
  CardMatrix _matrix = null;

  private BrowseViewLayoutManager _layoutManager;
  private CollectionElement _collectionElement = null;
  private int _lateralMarginPx = DISABLED;
  private int _lateralErrorPx = 0;
  private int _topMarginPx = DISABLED;
  private int _gutterPx = DISABLED;
  private Collection _collection = null;
  /**
   * Stays 0 until a measure pass with a non-null matrix and at least one column, so
   * `getCellHeight` is 0 before that.
   */
  private int _cellWidth = 0;
  private float _cellAspectRatio = DISABLED;
  /**
   * Keyed by template index; the same map is handed to the adapter in `setAdapter` and its entries
   * are passed to `distill` by the background runnable.
   */
  private SparseArray<DistilledCardTemplate> _distilledTemplates =
      new SparseArray<DistilledCardTemplate>();

  /**
   * Looked up by `Card`, so hits depend on the card's equality and hash.
   */
  private HashMap<Card, HtmlCardWebView> _cachedDynamicBanners =
      new HashMap<Card, HtmlCardWebView>();

  private DisplayMetrics _displayMetrics;
  private Context _context;

  /**
   * Starts at count one and is released once a positive cell width is known and templates are
   * distilled.
   */
  private CountDownLatch _readyLatch = new CountDownLatch(1);;

  private boolean _isOnFocus = false;
  private boolean _isDistilled = false;
  /**
   * Volatile because the background runnable clears it while `onMeasure` reads it; it stops a
   * second distill from being scheduled while one is running.
   */
  private volatile boolean _isDistilling = false;
  
  /**
   * Posted by the distill runnable so the latch is released through the view's message queue, not
   * on the executor thread.
   */
  private final Runnable _invalidateAndReady = new Runnable() {
    @Override
    public void run() {
      _readyLatch.countDown();
    }
  };

  /**
   * Runs on the background executor; each layout template is distilled into its preallocated entry
   * using the current cell size, the margin and gutter resolved against the measured width, the
   * matrix and the usable screen size.
   */
  private final Runnable _distillTemplatesRunnable = new Runnable() {
    @Override
    public void run() {
      for (LayoutCardTemplate template : _collection.getLayout().getCardTemplates()) {
        template.getCardTemplate().distill(_distilledTemplates.get(template.getCardTemplate().getIndex()),
            getCellWidth(), getCellHeight(), getLateralMarginPx(getMeasuredWidth()), getGutterPx(getMeasuredWidth()),
            _matrix.getWidth(), _displayMetrics, _matrix, _deviceUtils.getUsableScreenDimensions(_context));
      }
      // Marks the templates distilled before clearing the in-progress flag, so a measure pass
      // between the two lines cannot start another run.
      _isDistilled = true;
      _isDistilling = false;
      post(_invalidateAndReady);
    }
  };

  /**
   * Registered on both the low-memory and out-of-memory signals; it empties the web view cache.
   */
  private final Signal.Handler<Void> _clearCacheRunnable = new Signal.Handler<Void>() {
    @Override
    public void onDispatch(Void data) {
      clearCache();
    }
  };

  public BrowseView(Context context, AttributeSet attrs) {
    super(context, attrs);
    _context = context;
    // Injection must come first, because the next lines dereference `_memoryManager`.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _displayMetrics = context.getResources().getDisplayMetrics();
    // These handlers stay registered until `unload` removes them.
    _memoryManager.getLowMemorySignal().add(_clearCacheRunnable);
    _memoryManager.getOutOfMemorySignal().add(_clearCacheRunnable);
    DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x)", hashCode());
  }

  @Override
  protected boolean canScrollVertically() {
    // Needs `setLayoutManager` to have been called first, since `_layoutManager` is null before
    // then.
    return _layoutManager.canScrollVertically();
  }

  @Override
  protected void trackScroll() {
    _collectionEvents.trackScroll(_collectionElement);
  }

  public CountDownLatch getReadyLatch() {
    return _readyLatch;
  }

  @Override
  public void setLayoutManager(LayoutManager layoutManager) {
    super.setLayoutManager(layoutManager);
    // Any layout manager other than a `BrowseViewLayoutManager` fails this cast with a
    // `ClassCastException`.
    _layoutManager = (BrowseViewLayoutManager) layoutManager;
  }

  @Override
  public void setAdapter(Adapter adapter) {
    // The adapter must be a `CardAdapter`, or these casts throw.
    _matrix = ((CardAdapter) adapter).getCardMatrix();
    _collectionElement = ((CardAdapter) adapter).getCollectionElement();
    _collection = ((CardAdapter) adapter).getCollection();
    // Assumed true and cleared below if any template lacks a distilled version for this matrix and
    // screen size; if all have one, `onMeasure` releases the latch as soon as the cell width is
    // positive.
    _isDistilled = true;
    
    for (LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates()) {
      CardTemplate template = layoutTemplate.getCardTemplate();
      if (template.hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context))) {
        _distilledTemplates.put(template.getIndex(),
            template.getDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(_context)));
      } else {
        _isDistilled = false;
        // An empty placeholder keeps the index present so the background distill has an entry to
        // fill.
        _distilledTemplates.put(template.getIndex(), new DistilledCardTemplate());
      }
    }
    ((CardAdapter) adapter).setDistilledTemplates(_distilledTemplates);
    // Runs before the superclass call so dimensions cached for a previous collection are
    // recomputed and a fresh latch exists before layout.
    resetView();
    super.setAdapter(adapter);
  }

  public void setIsOnFocus(boolean isOnFocus) {
    _isOnFocus = isOnFocus;
  }

  public boolean getIsOnFocus() {
    return _isOnFocus;
  }
  
  public int getLateralMarginPx() {
    // Uses the current measured width, which is 0 before the first measure pass.
    return getLateralMarginPx(getMeasuredWidth());
  }

  public int getTopMarginPx() {
    return getTopMarginPx(getMeasuredHeight());
  }

  public int getGutterPx() {
    return getGutterPx(getMeasuredWidth());
  }

  /**
   * Resolves the layout's lateral margin string to pixels relative to `viewWidth` and caches it
   * until `resetView`, so later width changes do not recompute it; with no collection it returns
   * `DISABLED` (-1).
   */
  private int getLateralMarginPx(int viewWidth) {
    if (null != _collection && _lateralMarginPx == DISABLED) {
      _lateralMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getLateralMargin(),
          0, viewWidth, _displayMetrics);
    }
    return _lateralMarginPx;
  }

  /**
   * Same lazy caching as the lateral margin, but measured against a height.
   */
  private int getTopMarginPx(int viewHeight) {
    if (null != _collection && _topMarginPx == DISABLED) {
      _topMarginPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getTopMargin(), 0,
          viewHeight, _displayMetrics);
    }
    return _topMarginPx;
  }

  /**
   * Same lazy caching as the lateral margin, for the space between columns.
   */
  private int getGutterPx(int viewWidth) {
    if (null != _collection && _gutterPx == DISABLED) {
      _gutterPx = UiUtils.dimensionalStringToPx(_collection.getLayout().getGutter(), 0, viewWidth,
          _displayMetrics);
    }
    return _gutterPx;
  }

  public int getCellWidth() {
    return _cellWidth;
  }

  public float getCellAspectRatio() {
    // Cached from the collection layout; returns `DISABLED` (-1) while no collection is set.
    if (null != _collection && _cellAspectRatio == DISABLED) {
      _cellAspectRatio = _collection.getLayout().getCellAspectRatio();
    }
    return _cellAspectRatio;
  }

  public int getCellHeight() {
    // Truncates; a 300px cell with aspect ratio 1.5 gives 200px.
    return (int) (_cellWidth / getCellAspectRatio());
  }

  private void resetView() {
    // A latch that was handed out and not yet released is kept, so its waiters are released by the
    // next measure; only a spent latch is replaced.
    if (_readyLatch.getCount() == 0) {
      _readyLatch = new CountDownLatch(1);
    }
    _lateralMarginPx = DISABLED;
    _topMarginPx = DISABLED;
    _gutterPx = DISABLED;
    _cellWidth = 0;
    _cellAspectRatio = DISABLED;
  }

  /** Touch events are never intercepted by this view. */
  @Override
  public boolean onInterceptTouchEvent(MotionEvent e) {
    return false;
  }

  /**
   * Without a matrix the view measures 0x0, and the latch is left untouched.
   */
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    int width = 0;
    int height = 0;

    if (null != _matrix) {
      final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
      final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
      final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
      final int heightSize = MeasureSpec.getSize(heightMeasureSpec);

      switch (widthMode) {
        case MeasureSpec.EXACTLY:
        case MeasureSpec.AT_MOST:
          width = widthSize;
          break;
        case MeasureSpec.UNSPECIFIED:
        default:
          // Placeholder width when no size is given.
          width = _matrix.getWidth() * 100;
          break;
      }

      // Within the bounds, we now lay out each cell in the browseview. Cells
      // share the width available to BrowseView by default after subtracting the
      // designer specified lateral margin and gutter.
      int deadSpace = calculateDeadSpace(widthSize);

      // Sanity check our margins and gutters are even possible in this matrix.
      // If not, then reset them to zero to make the layout usable anyway.
      if (deadSpace > widthSize - _matrix.getWidth()) {
        // Example: 300px, 3 columns, 100px margins and 60px gutters give 320px of dead space,
        // which exceeds 297, so both are dropped.
        _lateralMarginPx = 0;
        _gutterPx = 0;
        // The getters now return the zeroed values instead of recomputing, so dead space becomes
        // 0.
        deadSpace = calculateDeadSpace(widthSize);
        DpsLog.w(DpsLogCategory.BROWSE_VIEW,
            "Layout's gutter and margin are too big. Ignoring them to make viewer usable");

        // With an `EXACTLY` or `AT_MOST` width, the cell width then rounds down to 0 and the ready
        // latch is not released below.
        if (widthSize < _matrix.getWidth()) {
          DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Number of columns is larger than the device's "
              + "width size.");
        }
      }

      // Zero columns skip this step, leaving `_cellWidth` at its previous value.
      if (_matrix.getWidth() > 0) {
        _cellWidth = (width - deadSpace) / _matrix.getWidth();
      }

      // This is the remainder of the integer division: 1000px, 20px margins, a 10px gutter and 3
      // columns give 60px of dead space and 313px cells, so 999px is used and the error is 1.
      int error = width - ((_cellWidth * _matrix.getWidth()) + deadSpace);
      if (error != 0) {
        if (getLateralMarginPx() > 0) {
          DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting margins by %dpx", error);
          // half of the rounding error goes to each lateral margin
          _lateralErrorPx = error/2;
        } else {
          // Without lateral margins, the leftover pixels are cut from the view instead, so 1000px
          // becomes 999px in the example above.
          DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Adjusting BrowseView width by %dpx", error);
          // shrink the width so it holds whole cells only
          width -= error;
        }
      }

      // The desired height is the top margin plus one gutter and one cell height per row.
      int desiredHeight = getTopMarginPx(widthSize) + (getGutterPx(widthSize) * _matrix.getHeight())
          + (getCellHeight() * _matrix.getHeight());

      // With a 20px top margin, a 10px gutter, 200px cells and 2 rows, the desired height is 440;
      // an `AT_MOST` limit of 400 yields 400.
      switch (heightMode) {
        case MeasureSpec.UNSPECIFIED:
          height = desiredHeight;
          break;
        case MeasureSpec.EXACTLY:
          height = heightSize;
          break;
        case MeasureSpec.AT_MOST:
          height = Math.min(desiredHeight, heightSize);
          break;
      }
      
      // Repeated measures while a distill is running do nothing; the runnable's posted task
      // releases the latch later.
      if (_readyLatch.getCount() > 0 && _cellWidth > 0) {
        if (_isDistilled) {
          // Templates are already distilled
          _readyLatch.countDown();
        } else if (!_isDistilling) {
          // Distill templates on the background executor
          _isDistilling = true;
          _executor.execute(_distillTemplatesRunnable);
        }
      }
    }

    // Reached in every case, so a view with no matrix still reports 0x0.
    setMeasuredDimension(width, height);
  }

  private int calculateDeadSpace(int viewWidth) {
    // Two lateral margins plus one gutter between each pair of columns: 3 columns, 20px margins
    // and a 10px gutter give 40 + 20 = 60.
    return (getLateralMarginPx(viewWidth) * 2) + (getGutterPx(viewWidth) * (_matrix.getWidth() - 1));
  }

  public Collection getCollection() {
    return _collection;
  }

  /**
   * Returns the cached webview view for the card or null if it is not in the cache,
   * or if the cached webview is no longer up to date.
   */
  public HtmlCardWebView getCachedWebview(Card card, List<SharedResource> latestSharedResources) {
    HtmlCardWebView webView =  _cachedDynamicBanners.get(card);
    if (webView != null && !isUpToDate(webView, card, latestSharedResources)) {
      DpsLog.d(DpsLogCategory.BROWSE_VIEW, "Cached WebView is not up to date. Discarding cached version.");
      // Stale entries are removed, so the caller builds a new web view and can store it with
      // `addCachedWebview`.
      _cachedDynamicBanners.remove(card);
      webView = null;
    }
    return webView;
  }

  boolean isUpToDate(HtmlCardWebView webView, Card card, List<SharedResource> latestSharedResources) {
    DynamicContentContext contentContext = webView.getContentContext();
    List<SharedResource> contextSharedResources = new ArrayList<>(contentContext.getSharedResources().values());
    // Compares the dynamic content and shared resources the web view was built with against the
    // latest ones; the card's content element must be a `DynamicContent`.
    return _sharedResourceUtils.isUpToDate((DynamicContent) card.getContentElement(), latestSharedResources, contentContext.getDynamicContent(), contextSharedResources);
  }

  public void addCachedWebview(Card key, HtmlCardWebView htmlCardWebView) {
    // Under low memory the whole cache is dropped and the given web view is not stored.
    if (_memoryManager.isLowMemory()) {
      clearCache();
    } else {
      DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x).addCachedWebView(%x)", hashCode(), htmlCardWebView.hashCode());
      _cachedDynamicBanners.put(key, htmlCardWebView);
    }
  }

  public void unload() {
    // Removing the handlers stops the memory signals from keeping a reference to this view.
    _memoryManager.getLowMemorySignal().remove(_clearCacheRunnable);
    _memoryManager.getOutOfMemorySignal().remove(_clearCacheRunnable);
    CardAdapter adapter = (CardAdapter) getAdapter();
    if (adapter != null) {
      adapter.destroyAdapter();
    }
    clearCache();
  }

  private void clearCache() {
    DpsLog.v(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x).clearCache", hashCode());
    if (!_cachedDynamicBanners.isEmpty()) {
      _cachedDynamicBanners.clear();
    }
  }

}
