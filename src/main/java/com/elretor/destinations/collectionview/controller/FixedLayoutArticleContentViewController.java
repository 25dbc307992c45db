/*
 * Drives one fixed-layout article shown as a run of page tiles inside a ScrollView2D, creating,
 * focusing and unloading each tile's asset view and overlay views as a memory window moves over
 * the tiles. Scroll movement reaches onScrollChanged, which writes a new scroll position into the
 * collection element. That element's change signal comes back through _positionChangedHandler,
 * which fires immediate screen enter and exit calls and invalidates the memory manager's windows.
 * The window callbacks updateWindowSize, addMemoryEstimate and setContentLifecycle map window
 * locations to tile indices around the focus index and move tiles between the NONE and
 * TILE_ASSETS_AND_OVERLAYS load states. Overlays shared by several tiles are reference counted,
 * and a ready handler per tile removes visibility blockers once its content is fully ready.
 */
package com.elretor.destinations.collectionview.controller;

import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.common.collect.Range;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.ArticleEvents;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.LayoutType;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.content.ContentFactory;
import com.elretor.destinations.content.ContentReadyHandler;
import com.elretor.destinations.content.CrossfadeView;
import com.elretor.destinations.content.IContent;
import com.elretor.destinations.content.MemoryManager;
import com.elretor.destinations.content.OnImmediateScreenChangeListener;
import com.elretor.destinations.content.ScrollView2D;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.content.overlays.IOverlayDataStore;
import com.elretor.destinations.content.overlays.IOverlayView;
import com.elretor.destinations.content.overlays.OverlayFactory;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ArticleScrollPosition;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.Tile;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import static com.elretor.destinations.debug.log.DpsLogCategory.ARTICLE_CONTROLLER;
import static com.elretor.destinations.debug.log.DpsLogCategory.ARTICLE_VIEW;
import static com.elretor.destinations.debug.log.DpsLogCategory.CONTENT_LIFECYCLE;

/**
 * The controller registers itself as the scroll listener of its own scroll view, and is passed as
 * the data store to every overlay the overlay factory creates.
 */
public class FixedLayoutArticleContentViewController extends AbstractArticleContentViewController implements ScrollView2D.ScrollListener, IOverlayDataStore {

    @Inject ViewFactory _viewFactory;
    @Inject ContentFactory _contentFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject MemoryManager _memoryManager;
    @Inject ThreadUtils _threadUtils;
    @Inject PreferencesService _preferencesService;
    @Inject ArticleViewUtils _articleViewUtils;
    @Inject ChromeCustomization _chromeCustomization;

    private final DynamicContentContext _contentContext;
    private final Article _article;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final Signal.Handler<Void> _fragmentStartedHandler;
    /**
     * Holds one helper per tile, indexed by Tile.index. The constructor assumes the indices run
     * 0..size-1 with no gaps or duplicates; otherwise the array store throws or some entries stay
     * null.
     */
    private final FixedLayoutTileHelper[] _tileStatus;
    private boolean _articleIsSmoothscrolling;
    private boolean _articleIsHorizontal;
    /**
     * Fixed at construction. When true, the scale fits the width only and page snapping is turned
     * off.
     */
    private final boolean _fillScreen;
    /**
     * Holds the overlays that already received a lifecycle call in the current update pass, so an
     * overlay shared by several tiles is notified once. It is cleared in onLifecycleUpdateStarting
     * and in unloadAndRemoveAllTiles.
     */
    private final Set<Overlay> _previouslyLoadedOverlays;
    /**
     * Holds the overlays already counted in the memory estimate during this pass, so later tiles
     * that share them skip them.
     */
    private final Set<Overlay> _previouslyEstimatedOverlays;
    private ScrollView2D _scrollView = null;
    /**
     * Maps each created tile to its asset view. A key may map to null when the factory had no
     * content; the tile still counts as created and is not requested again.
     */
    private final Map<Tile, CrossfadeView> _assetViews = new HashMap<>();
    /**
     * Maps each placed overlay to its view and to the number of tiles that hold it.
     */
    private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<>();
    /**
     * Holds at most one ready handler per tile. It is made on the tile's first in-view, near or
     * far call and disabled when the tile exits far.
     */
    private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<>();
    /**
     * Holds the tiles whose ready handler has reported show and whose visibility blockers were
     * removed.
     */
    private final Set<Tile> _visibleTiles = new HashSet<>();
    /**
     * Holds the tile indices of the last visible range seen by handleImmediateVisibilityChange,
     * used to find tiles that have just left the screen.
     */
    private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<>();
    /**
     * A value of 0 means this is the focused article. MAX_VALUE is the initial value and the value
     * set on unload.
     */
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    /**
     * Set by updateWindowSize. getTileIndex dereferences it, so addMemoryEstimate and
     * setContentLifecycle must not run before the first updateWindowSize.
     */
    private WindowSize _windowSize = null;
    /**
     * Holds the inclusive [first, last] tile range of the current window, written by the window
     * size. Both ends are -1 until then.
     */
    private final int[] _windowTileRange = new int[] { -1, -1};
    /**
     * Holds saved data per overlay. It is cleared whenever the article loses focus.
     */
    private final Map<Overlay, Object> _overlayDataStore = new HashMap<>();
    private Dimension _maxDimension = Dimension.NULL;
    /**
     * The scale from content to view. It is also handed to the content and overlay factories each
     * time a view is created.
     */
    private float _anchorScale = 1f;

    public FixedLayoutArticleContentViewController(CollectionContext collectionContext, DynamicContentContext contentContext, int distanceFromFocusArticle, boolean isUserInteractionAllowed, SignalFactory signalFactory, CollectionEvents collectionEvents, ArticleEvents articleEvents) {
        super(collectionContext, signalFactory);
        // This check runs after super has already received collectionContext.
        if (collectionContext == null || contentContext == null) {
            throw new IllegalArgumentException("Context must not be null");
        }

        // Injection must come before the rest of the constructor, because _preferencesService here
        // and _viewFactory and _chromeCustomization in initContentViews are used right away.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        // The dynamic content is cast to Article, so any other type throws ClassCastException
        // here.
        _article = (Article) contentContext.getDynamicContent();
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _tileStatus = new FixedLayoutTileHelper[_article.getTiles().size()];
        for(Tile tile : _article.getTiles()) {
            _tileStatus[tile.index] = new FixedLayoutTileHelper(tile);
        }

        _articleIsSmoothscrolling = _article.isSmoothscrolling();
        _articleIsHorizontal = _article.getLayoutPolicy() == LayoutType.HORIZONTAL;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = isUserInteractionAllowed;
        // isFitWidth is called during construction, before any subclass constructor has set that
        // subclass's fields.
        _fillScreen = isFitWidth() || _preferencesService.getBoolean("EnableArticleFillScreen", false);
        _previouslyLoadedOverlays = new HashSet<>();
        _previouslyEstimatedOverlays = new HashSet<>();

        // The scroll view must exist before the position handler is attached, because that handler
        // scrolls _scrollView.
        initContentViews();
        _contentContext.getCollectionElement().getChangedSignal().add(_positionChangedHandler);
        // Repeats the analytics focus tracking each time the fragment starts again, but only for
        // the focused article.
        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if(_distanceFromFocusArticle == 0) {
                    onFocus();
                }
            }
        };
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

        // An article created already in focus tracks open and view at once, without waiting for a
        // distance change.
        if(_distanceFromFocusArticle == 0) {
            onFocus();
        }
    }

    /**
     * Creates and configures the scroll view.
     */
    private void initContentViews() {
        // Create scroll view.
        _scrollView = _viewFactory.createScrollView(_collectionContext.getActivity());
        // The controller receives every scroll change of its own view and writes the result back
        // into the collection element.
        _scrollView.addScrollListener(this);
        // One flag enables both pinch and double-tap zoom, using the raster article setting.
        boolean enableScaling = _chromeCustomization.shouldEnablePinchZoom(ChromeCustomization.PinchZoomArticleType.RASTER);
        _scrollView.setScalingEnabled(enableScaling);
        _scrollView.setDoubletapEnabled(enableScaling);

        Collection collection = _contentContext.getCollectionElement().getCollection();
        // Without a collection, horizontal navigation is left at the scroll view's default.
        if (collection != null) {
            _scrollView.setHorizontalNavigationEnabled(collection.isHorizontalNavigationEnabled());
        }
    }

    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);
        // Only a non-null size that differs from the stored one recomputes the scale. A repeated
        // call with an equal Dimension only reaches the superclass.
        if (maxDimensions != null && (_maxDimension == null || !_maxDimension.equals(maxDimensions))) {
            _maxDimension = maxDimensions;
            Dimension articleDimensions = _article.getDimensions();
            if(_fillScreen) {
                // Fill-screen mode fits the width only. For example, a 1536-wide screen and a
                // 768-wide article give 2.0 whatever the heights.
                _anchorScale = (float)_maxDimension.width / (float)articleDimensions.width;
            } else {
                float widthScale = (float) _maxDimension.width / (float) articleDimensions.width;
                float heightScale = (float) _maxDimension.height / (float) articleDimensions.height;
                // The smaller ratio keeps the whole page visible. A 1080x1920 screen against a
                // 768x1024 page gives 1.406 for the width and 1.875 for the height, so 1.406.
                _anchorScale = Math.min(widthScale, heightScale);
            }
            // The order is fixed: set the dimensions, scroll to the stored position, then run a
            // forced pass that re-sends immediate enter or exit for the tiles now on screen.
            setScrollDimensionsAndScrollBehavior(_anchorScale);

            scrollToCurrentPosition();
            // With unchanged values and force set to true, neither focus branch fires. Only
            // setImmediateVisibility runs, and the force makes it act.
            setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser, true);
        }
    }

    @Override
    public void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean isUserInteractionAllowed) {
        setDistanceFromFocusArticle(distanceFromFocusArticle, isUserInteractionAllowed, false);
    }

    private void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean isUserInteractionAllowed, boolean forceFo) {
        // The force flag skips the change check. Without it, a call with the same distance and
        // visibility only reaches setImmediateVisibility, which then does nothing.
        if(distanceFromFocusArticle != _distanceFromFocusArticle || _visibleToUser != isUserInteractionAllowed || forceFo) {
            // Unfocuses on leaving distance 0 (for example 0 to 1) or on losing user interaction.
            if ((_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0) || (_visibleToUser && !isUserInteractionAllowed)) {
                onUnfocus();
            }
            // Focuses on arriving at 0 from another distance or on regaining interaction. Only
            // this branch sends onFocus to the existing tile and overlay views.
            if ((_distanceFromFocusArticle != distanceFromFocusArticle && distanceFromFocusArticle == 0) || (!_visibleToUser && isUserInteractionAllowed)) {
                onFocus();

                //Notify all the foreground tiles and overlays so they can enable focus as well
                for (FixedLayoutTileHelper status : _tileStatus) {
                    IContent content = _assetViews.get(status.tile);
                    if (content != null) {
                        content.getLifecycleDelegate().onFocus();
                    }

                    for (Overlay overlay : status.tile.overlays) {
                        OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                        if(overlayViewRef != null && overlayViewRef.content != null) {
                            overlayViewRef.content.getLifecycleDelegate().onFocus();
                        }
                    }
                }
            }

            // The distance is stored after both checks, because they compare the old value against
            // the new one.
            _distanceFromFocusArticle = distanceFromFocusArticle;
        }

        // Called last because it overwrites _visibleToUser, which the checks above read as the old
        // value.
        setImmediateVisibility(isUserInteractionAllowed, forceFo);
    }

    @Override
    public void setFragmentAdded(boolean fragmentAdded) {
        // Only a change from added to removed, while this article is focused and visible,
        // unfocuses it. The check runs before super updates _isFragmentAdded.
        if (_isFragmentAdded != fragmentAdded && !fragmentAdded && _distanceFromFocusArticle == 0 && _visibleToUser) {
            // We need to unfocus
            onUnfocus();
        }

        super.setFragmentAdded(fragmentAdded);
    }

    /**
     * Handler for article coming into focus
     */
    private void onFocus() {
        // A collection open is tracked only when the collection context has an element. The
        // article view is tracked every time.
        CollectionElement parentCE = _collectionContext.getCollectionElement();
        if(parentCE != null) {
            _collectionEvents.trackOpen(parentCE, _collectionContext);
        }

        _articleEvents.trackView(_contentContext.getCollectionElement());
    }

    /**
     * Handler for article removal from view
     */
    private void onUnfocus() {
        // Every tile is visited, loaded or not. Unloaded tiles have no entry in either map and are
        // skipped.
        for(FixedLayoutTileHelper status : _tileStatus) {
            IContent content = _assetViews.get(status.tile);
            if(content != null) {
                content.getLifecycleDelegate().onUnfocus();
            }

            for(Overlay overlay : status.tile.overlays) {
                OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                if(overlayViewRef != null && overlayViewRef.content != null) {
                    overlayViewRef.content.getLifecycleDelegate().onUnfocus();
                }
            }
        }

        // Saved overlay data does not outlive the article's focus.
        _overlayDataStore.clear();

        //Persist the article position as we're leaving
        _contentContext.getCollectionElement().backgroundPersist();
    }

    @Override
    public void onLifecycleUpdateStarting() {
        // Resets both sets at the start of each update pass, so every overlay is estimated and
        // notified at most once per pass.
        _previouslyLoadedOverlays.clear();
        _previouslyEstimatedOverlays.clear();
    }

    @Override
    public void updateWindowSize(WindowSize maxSize) {
        ArticleScrollPosition position = getScrollPosition();
        int focusIndex = position.getFocusIndex();  // Get focus from collection
        final int min = 0;
        final int max = _tileStatus.length - 1;

        if(_articleIsHorizontal) {
            // The window size writes the tile span into _windowTileRange, which is read below as
            // an inclusive range.
            maxSize.unconsumeAroundHorizontalSlice(_windowTileRange, focusIndex, min, max);
        } else {
            maxSize.unconsumeAroundVerticalSlice(_windowTileRange, focusIndex, min, max);
        }

        _windowSize = maxSize;
        // Loaded tiles outside the new range are unloaded right away. With range [2,4], a loaded
        // tile 1 or 5 exits far, while unloaded tiles are left alone.
        for (FixedLayoutTileHelper status : _tileStatus) {
            switch (status.getLoadState()) {
                case TILE_ASSETS_AND_OVERLAYS:
                    if (status.tile.index < _windowTileRange[0] || status.tile.index > _windowTileRange[1]) {
                        setTileExitFar(status);
                    }
                    break;
                default:
                    // Only loaded tiles outside the window need to be unloaded
                    break;
            }
        }
    }

    @Override
    public boolean addMemoryEstimate(WindowLocation locationInWindow) {
        int tileIndex = getTileIndex(locationInWindow);
        // A location that maps to no tile (-1 or past the end) counts as success, so the caller
        // goes on.
        if (tileIndex < 0 || tileIndex >= _tileStatus.length) {
            return true;
        }

        Tile tile = _tileStatus[tileIndex].tile;
        IContentLifecycle.LifecycleState state = locationInWindow.getLifecycleState();

        // The tile is created before estimating so that its asset and overlay views exist. It
        // stays created even if the estimate fails below.
        createAndPlaceTile(_tileStatus[tileIndex]);
        IContent content = _assetViews.get(tile);
        // If the asset does not fit, removeContent undoes any partial add and false stops the
        // caller.
        if (content != null && !_memoryManager.addContent(content, locationInWindow, state)) {
            _memoryManager.removeContent(content, locationInWindow, state);
            return false;
        }
        boolean addedAllOverlays = true;
        List<Overlay> estimatedOverlays = new ArrayList<>();
        for (Overlay overlay : tile.overlays) {
            // Overlays already estimated for another tile in this pass are not counted twice.
            if (_previouslyEstimatedOverlays.contains(overlay)) {
                continue;
            }

            estimatedOverlays.add(overlay);
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            // The loop stops at the first overlay that does not fit. That overlay is already in
            // estimatedOverlays, so the rollback removes it along with the ones before it.
            if(overlayViewRef != null && overlayViewRef.content != null && !_memoryManager.addContent(overlayViewRef.content, locationInWindow, state)) {
                addedAllOverlays = false;
                break;
            }
        }

        //We weren't able to add all the overlays, back pedal!
        if (!addedAllOverlays) {
            // The rollback removes the asset and every overlay tried in this call, leaving the
            // memory manager as it was before.
            if (content != null) {
                _memoryManager.removeContent(content, locationInWindow, state);
            }
            for (Overlay overlay : estimatedOverlays) {
                OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
                if (overlayViewRef != null && overlayViewRef.content != null) {
                    _memoryManager.removeContent(overlayViewRef.content, locationInWindow, state);
                }
            }
            return false;
        }

        //We were able to add all overlays into memory estimate so mark this group as done
        for (Overlay overlay : estimatedOverlays) {
            _previouslyEstimatedOverlays.add(overlay);
        }

        return true;
    }

    @Override
    public void setContentLifecycle(WindowLocation locationInWindow, IContentLifecycle.LifecycleState state) {
        ArticleScrollPosition position = getScrollPosition();
        int focusIndex = position.getFocusIndex();  // Get focus from collection
        int tileIndex = getTileIndex(locationInWindow);
        WindowLocation centerWindowLocation = _windowSize.getCenterLocation();
        // -1 covers locations with no tile in this article's direction, for example NEAR_UP in a
        // horizontal article.
        if(tileIndex == -1) {
            DpsLog.v(CONTENT_LIFECYCLE, "Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s", focusIndex, locationInWindow, state, centerWindowLocation);
            return;
        } else if (tileIndex < 0 || tileIndex >= _tileStatus.length) {
            DpsLog.v(CONTENT_LIFECYCLE, "Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s", tileIndex, focusIndex, locationInWindow, state, centerWindowLocation);
            return;
        }

        // In the focused smooth-scrolling article, every tile inside the current first-to-last
        // range is forced to IN_VIEW, because several tiles can be on screen at once.
        if(_articleIsSmoothscrolling && _distanceFromFocusArticle == 0 && tileIndex >= position.getFirstIndex() && tileIndex <= position.getLastIndex()) {
            DpsLog.d(CONTENT_LIFECYCLE, "Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling", tileIndex);
            state = IContentLifecycle.LifecycleState.IN_VIEW;
        } else if (locationInWindow == WindowLocation.IN_VIEW) {
            state = IContentLifecycle.LifecycleState.IN_VIEW;
        }


        setTileLifecycleState(_tileStatus[tileIndex], state, locationInWindow);
    }

    private int getTileIndex(WindowLocation locationInWindow) {
        ArticleScrollPosition position = getScrollPosition();
        int focusIndex = position.getFocusIndex();
        int tileIndex = -1;
        WindowLocation centerWindowLocation = _windowSize.getCenterLocation();
        // Returns the tile for a window location relative to the focus index. The result can be
        // negative or past the last tile, and callers check it.
        switch (locationInWindow) {
            case IN_VIEW:
                tileIndex = focusIndex;
                break;
            case NEAR_RIGHT:
            case NEAR_LEFT:
            case FAR_RIGHT:
            case FAR_LEFT:
                if (_articleIsHorizontal) {
                    // The offset is the location's distance minus the center's distance. A
                    // location at distance 2 with the center at 1 maps focus tile 5 to tile 6.
                    int locationRelativeToCenter = locationInWindow.getDistanceFromInView() - centerWindowLocation.getDistanceFromInView();
                    tileIndex = focusIndex + locationRelativeToCenter;
                } else if (_windowSize.getCenterLocation() == locationInWindow) {
                    tileIndex = focusIndex;
                }
                break;
            case NEAR_DOWN:
            case NEAR_UP:
            case FAR_DOWN:
            case FAR_UP:
                // Vertical locations in a horizontal article stay at -1.
                if (!_articleIsHorizontal) {
                    int locationRelativeToCenter = locationInWindow.getDistanceFromInView() - centerWindowLocation.getDistanceFromInView();
                    tileIndex = focusIndex + locationRelativeToCenter;
                }
                break;
            default:
                throw new IllegalArgumentException("Unhandled window location " + locationInWindow);
        }
        return tileIndex;
    }

    private void setTileLifecycleState(FixedLayoutTileHelper status, IContentLifecycle.LifecycleState state, WindowLocation locationInWindow) {
        switch(state) {
            case IN_VIEW:
                // IN_VIEW, NEAR and FAR create the tile first so their lifecycle calls have views
                // to act on. OUTSIDE and EXIT_FAR unload the tile.
                createAndPlaceTile(status);
                setTileInView(status);
                break;
            case NEAR:
                createAndPlaceTile(status);
                setTileNear(status, locationInWindow);
                break;
            case FAR:
                createAndPlaceTile(status);
                setTileFar(status, locationInWindow);
                break;
            case OUTSIDE:
            case EXIT_FAR:
                setTileExitFar(status);
                break;
        }
    }

    @Override
    public void setImmediateVisibility(boolean isUserInteractionAllowed) {
        setImmediateVisibility(isUserInteractionAllowed, false);
    }

    private void setImmediateVisibility(boolean isUserInteractionAllowed, boolean forceFo) {
        // The force flag re-sends enter or exit for the current range even when visibility has not
        // changed.
        if (_visibleToUser != isUserInteractionAllowed || forceFo) {
            _visibleToUser = isUserInteractionAllowed;
            int firstTileIndex;
            int lastTileIndex;
            ArticleScrollPosition position = getScrollPosition();
            firstTileIndex = position.getFirstIndex();
            lastTileIndex = position.getLastIndex();

            if (_visibleToUser) {
                // The loop is bounded by the tile count, because the scroll position's range can
                // run past the last tile.
                for (int i = firstTileIndex; i <= lastTileIndex && i < _tileStatus.length; ++i) {
                    Tile tile = _tileStatus[i].tile;

                    // A tile becoming visible is loaded first if needed, then told it entered the
                    // screen.
                    if (_tileStatus[i].getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                        createAndPlaceTile(_tileStatus[i]);
                    }

                    tileImmediateScreenEnter(tile);
                }
            } else {
                for (int i = firstTileIndex; i <= lastTileIndex && i < _tileStatus.length; ++i) {
                    Tile tile = _tileStatus[i].tile;
                    // Unloaded tiles have no views to notify.
                    if (_tileStatus[i].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                        tileImmediateScreenExit(tile);
                    }
                }
            }
        }
    }

    @Override
    public void unloadController() {
        // Persist the article's scroll position in the background
        _contentContext.getCollectionElement().backgroundPersist();

        // Both signals are detached before the tiles are torn down, so later position changes or
        // fragment starts do not reach this controller.
        _contentContext.getCollectionElement().getChangedSignal().remove(_positionChangedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
        if(_windowSize != null) {
            _windowSize.setLocationsToDisabled();
        }
        // MAX_VALUE with false unfocuses the article if it was focused or visible, and sends
        // immediate exit to the visible tiles while their views still exist.
        setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
        unloadAndRemoveAllTiles();
        setContentScaleToDefault();
    }

    @Override
    public void setContentScaleToDefault() {
        if (_scrollView != null) {
            DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "setContentScaleToDefault on %s", _article.getName());
            _scrollView.setScaleToDefault();
        }
    }

    /**
     * Sets up the scrollable dimensions, snapping and scale of the scroll view.
     *
     * @param scale the content to view scale to apply to the scrollview
     */
    private void setScrollDimensionsAndScrollBehavior(float scale) {
        // Setup dimensions of ScrollView2D
        Dimension dimensions = _article.getDimensions();
        List<Tile> tiles = _article.getTiles();
        int fullWidth, fullHeight, heightChunks, widthChunks;
        if(_articleIsHorizontal) {
            // Horizontal articles place the pages side by side, so 5 pages of width 768 give a
            // width of 3840 over 5 chunks.
            fullWidth = tiles.size() * dimensions.width;
            fullHeight = dimensions.height;
            heightChunks = 1;
            widthChunks = _tileStatus.length;
        } else {
            fullWidth = dimensions.width;
            if(_articleIsSmoothscrolling) {
                if (tiles.isEmpty()) {
                    fullHeight = 0;
                } else {
                    // The smooth-scrolling height is the bottom edge of the last tile, so the
                    // tiles need not be page-sized. An empty article gives 0.
                    fullHeight = tiles.get(tiles.size() - 1).bounds.bottom;
                }
            } else {
                fullHeight = tiles.size() * dimensions.height;
            }
            heightChunks = _tileStatus.length;
            widthChunks = 1;
            _scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
        }

        // Converts the size to page units, capped at the tile count. A smooth article whose last
        // bottom edge is 2500, with a page height of 1024 and 3 tiles, gives min(2.44, 3) = 2.44
        // height chunks.
        float widthFractionalChunks = Math.min((float)fullWidth / (float)dimensions.width, widthChunks);
        float heightFractionalChunks = Math.min((float)fullHeight / (float)dimensions.height, heightChunks);

        ScrollView2D.SnappingType snappingType = ScrollView2D.SnappingType.NONE;
        // Pages snap only in paged articles that are not in fill-screen mode.
        if (!_articleIsSmoothscrolling && !_fillScreen) {
            if (_articleIsHorizontal) {
                snappingType = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
            } else {
                snappingType = ScrollView2D.SnappingType.VERTICAL_ONLY;
            }
        }

        _scrollView.setDimensionsOfScrollableContent(snappingType, dimensions.width, widthFractionalChunks, dimensions.height, heightFractionalChunks, true);
        _scrollView.setVerticalScrollBarEnabled(true);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // The view frame is one page scaled and centered. A 768x1024 page at 1.406 gives
        // 1080x1440.
        int scaledWidth = Math.round((float)dimensions.width * scale);
        int scaledHeight = Math.round((float)dimensions.height * scale);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(scaledWidth, scaledHeight, Gravity.CENTER);
        _scrollView.setLayoutParams(params);

        _scrollView.setScalingFactor(scale, scale, new Rect(0,0, _maxDimension.width, _maxDimension.height),true);
    }

    private void scrollToCurrentPosition() {
        // The offset is computed from the collection element's stored position and applied only on
        // the article's scroll axis.
        int offset = _articleViewUtils.calculateArticleOffset(_contentContext.getCollectionElement(), _article, 0);
        int scrollX = _articleIsHorizontal ? offset : 0;
        int scrollY = _articleIsHorizontal ? 0 : offset;

        _scrollView.scrollToScaledPosition(scrollX, scrollY, false, true);
    }

    @Override
    public void onScrollChanged(View v, int scrollX, int scrollY, int oldX, int oldY) {
        int scrollPosition;
        int scrollIndexLeading;
        int scrollIndexLagging;

        if(_articleIsHorizontal) {
            scrollPosition = scrollX;
            // Leading and lagging are the chunk indices at the left and right edges (top and
            // bottom when vertical) of the viewport.
            scrollIndexLeading = ((ScrollView2D) v).getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
            scrollIndexLagging = ((ScrollView2D) v).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
        } else {
            scrollPosition = scrollY;
            scrollIndexLeading = ((ScrollView2D) v).getChunkIndex(ScrollView2D.ViewportRegion.TOP);
            scrollIndexLagging = ((ScrollView2D) v).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
        }

        ArticleScrollPosition position = getScrollPosition();
        int oldFocusIndex = position.getFocusIndex();
        int focusIndex = oldFocusIndex;
        // The focus moves forward to the leading index once both edges are at or past it and the
        // lagging edge is beyond it. It moves back to the lagging index once both edges are at or
        // before it. With old focus 2, leading 3 and lagging 4 give 3, and leading 0 and lagging 1
        // give 1.
        if (scrollIndexLeading >= oldFocusIndex && scrollIndexLagging > oldFocusIndex) {
            focusIndex = scrollIndexLeading;
        } else if(scrollIndexLeading < oldFocusIndex && scrollIndexLagging <= oldFocusIndex) {
            focusIndex = scrollIndexLagging;
        }

        // The descriptor names this controller as the caller, so the change handler does not
        // scroll the view back onto itself.
        _contentContext.getCollectionElement().setScrollPosition(new ArticleScrollPosition(scrollPosition, scrollIndexLeading, scrollIndexLagging, focusIndex), new NavigationController.ScrollDescriptor(this, false), false);
    }

    @Override
    public void onScrollEnd(ScrollView2D.Direction directionX, ScrollView2D.Direction directionY) {
        // Only scrolls that end moving up or down are tracked.
        if(directionY == ScrollView2D.Direction.UP || directionY == ScrollView2D.Direction.DOWN) {
            _articleEvents.trackScroll(_contentContext.getCollectionElement());
        }
    }

    @Override
    public View getView() {
        return _scrollView;
    }

    /**
     * Handles scroll position changes that may result in immediate entry/exit calls.
     *
     * @param oldValue     old scroll position
     * @param aNewPosition new scroll position
     */
    private void handleImmediateVisibilityChange(ArticleScrollPosition oldValue, ArticleScrollPosition aNewPosition) {
        DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER, "handleImmediateVisibilityChange on %s", _article.getName());

        // If any index on either side is negative, no enter or exit is sent and
        // _lastVisibleWindowSet keeps its old contents.
        if(oldValue.getFirstIndex() < 0 || oldValue.getLastIndex() < 0 || aNewPosition.getFirstIndex() < 0 || aNewPosition.getLastIndex() < 0) {
            return;
        }

        // Starts from every index visible last time. Indices still visible are removed in the
        // loop, leaving only those that left the screen.
        Set<Integer> removedItems = (Set<Integer>) _lastVisibleWindowSet.clone();
        Range<Integer> oldRangeOfScrollState = Range.closed(oldValue.getFirstIndex(), oldValue.getLastIndex());
        _lastVisibleWindowSet.clear();
        for (int position = aNewPosition.getFirstIndex(); position <= aNewPosition.getLastIndex(); ++position) {
            removedItems.remove(position);
            _lastVisibleWindowSet.add(position);
            // Indices already in the old range were entered before, so only new ones are entered.
            // Old [2,3] and new [3,4] enter tile 4, and later exit tile 2 if it was recorded last
            // time.
            if (oldRangeOfScrollState.contains(position)) {
                continue;
            }

            // Indices past the last tile are still recorded in the set, but have no tile to load.
            if(position >= _tileStatus.length) {
                continue;
            }

            Tile tile = _tileStatus[position].tile;
            if (_tileStatus[position].getLoadState() != FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS) {
                createAndPlaceTile(_tileStatus[position]);
            }

            tileImmediateScreenEnter(tile);
        }

        // Clean up old items we missed
        for (Integer position : removedItems) {
            if(position >= _tileStatus.length) {
                continue;
            }

            Tile tile = _tileStatus[position].tile;
            if (_tileStatus[position].getLoadState() != FixedLayoutTileHelper.TileLoadState.NONE) {
                tileImmediateScreenExit(tile);
            }
        }
    }

    /**
     * True for articles whose pages are fitted to the width and scroll freely, as in fill-screen
     * mode. Called from the constructor, so an override must not read its own fields.
     */
    protected boolean isFitWidth() {
        // The constructor reads this through _fillScreen.
        return false;
    }

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _positionChangedHandler = new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> changelist) {
            for (PropertyChange<CollectionElement> pc : changelist) {
                // Only scroll position changes matter. Other property changes in the list are
                // ignored.
                if ("scrollPosition".equals(pc.getPropertyName())) {
                    ArticleScrollPosition oldValue = (ArticleScrollPosition) pc.getOldValue();
                    ArticleScrollPosition newValue = (ArticleScrollPosition) pc.getNewValue();

                    // A missing position on either side is treated as BEGINNING.
                    newValue = (newValue != null ? newValue : ArticleScrollPosition.BEGINNING);
                    oldValue = (oldValue != null ? oldValue : ArticleScrollPosition.BEGINNING);

                    if (newValue.getOptions() != null) {
                        DpsLog.d(ARTICLE_CONTROLLER, "Scroll position changed. %s on %s", newValue.getOptions(), _article.getName());
                    }

                    NavigationController.ScrollDescriptor desc = (NavigationController.ScrollDescriptor) pc.getOrigin();
                    // A change coming from anywhere else stops any running animation and moves the
                    // view to the stored position. Changes from onScrollChanged skip this because
                    // the view is already there.
                    if (desc.caller != FixedLayoutArticleContentViewController.this) {
                        _scrollView.finishAnimation();
                        scrollToCurrentPosition();
                    }

                    // Resetting the scale can change the stored position, so the position is read
                    // again before it is compared.
                    if (newValue.getOptions() == ArticleScrollPosition.ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET) {
                        setContentScaleToDefault();
                        // Modified scroll position needs to be updated
                        newValue = getScrollPosition();
                    }

                    // Smooth-scrolling articles react to changes in the visible index window.
                    // Paged articles react only to changes in the focus index.
                    boolean smoothScrollIntervalChange = _articleIsSmoothscrolling && !oldValue.equalsIntervalIndexWindow(newValue);
                    boolean focusIndexChange = !_articleIsSmoothscrolling && oldValue.getFocusIndex() != newValue.getFocusIndex();

                    if (smoothScrollIntervalChange || focusIndexChange) {
                        handleImmediateVisibilityChange(oldValue, newValue);
                        // After the enter and exit calls, the memory manager is told to recompute
                        // its windows.
                        _memoryManager.onLifecycleWindowsInvalidated();
                    }
                }
            }
        }
    };

    private ArticleScrollPosition getScrollPosition() {
        ArticleScrollPosition position = (ArticleScrollPosition) _contentContext.getCollectionElement().getScrollPosition();
        // A missing position is treated as BEGINNING.
        if (position == null) {
            position = ArticleScrollPosition.BEGINNING;
        }
        return position;
    }

    private void createAndPlaceTileOverlays(Tile tile) {
        int zOrder = -1;
        // Walks the overlays from last to first, placing each at the z index returned for the
        // previous one. With 3 existing children, C goes to 3, then B is inserted at 3 and C
        // shifts to 4, then A goes to 3. List order therefore becomes drawing order, and all of
        // them sit above the earlier children.
        for (int j = tile.overlays.size() - 1; j >= 0; --j) {
            Overlay overlay = tile.overlays.get(j);
            int newZOrder = createAndPlaceOverlay(overlay, zOrder);
            // An overlay that was not placed returns -1 and keeps the previous z index for the
            // next overlay.
            if (newZOrder != -1) {
                zOrder = newZOrder;
            }
        }
    }

    /**
     * Creates and displays the tile asset and overlays if the tile is not loaded yet.
     */
    private void createAndPlaceTile(FixedLayoutTileHelper status) {
        switch(status.getLoadState()) {
            // Only a tile in NONE is built, so repeated calls on a loaded tile do nothing.
            case NONE:
                createAndPlaceTileAsset(_article, status, true);
                createAndPlaceTileOverlays(status.tile);
                status.setLoadState(FixedLayoutTileHelper.TileLoadState.TILE_ASSETS_AND_OVERLAYS);
                break;

            default:
                // Nothing to do here.
        }
    }

    /**
     * Moves the tile asset and its overlays into the in-view state.
     **/
    private void setTileInView(FixedLayoutTileHelper status) {
        // The asset goes in view first, then each overlay not already in view this pass. The ready
        // listener is registered last, after the views exist.
        DpsLog.d(CONTENT_LIFECYCLE, "Article (%s) Tile (%d) InView: %s", _article.getId(), status.tile.index, status.tile.content.uri);
        IContent content = _assetViews.get(status.tile);
        if(content != null) {
            content.getLifecycleDelegate().onInView();
        }

        for (Overlay overlay : status.tile.overlays) {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            //We already set this to IN_VIEW, no need to spam it again with load operations
            if (_previouslyLoadedOverlays.contains(overlay) && overlayViewRef != null &&
                    overlayViewRef.content.getLifecycleDelegate().getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                continue;
            }

            if (overlayViewRef != null && overlayViewRef.content != null) {
                overlayViewRef.content.getLifecycleDelegate().onInView();
            }
            // The overlay is recorded even when it has no view, so it is skipped for the rest of
            // this pass.
            _previouslyLoadedOverlays.add(overlay);
        }

        // Create the ready listener for this tile if it doesn't exist yet.
        registerReadyListeners(status.tile);
    }

    /**
     * Moves the tile asset and its overlays into the near state.
     */
    private void setTileNear(FixedLayoutTileHelper status, WindowLocation locationInWindow) {
        // The location's sub-priority is passed to the asset and the overlays so loads inside the
        // window can be ordered.
        int priority = locationInWindow.getSubPriorityWithinWindow();
        DpsLog.d(CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)", _article.getId(), status.tile.index, locationInWindow, status.tile.content.uri, priority);
        IContent content = _assetViews.get(status.tile);
        if(content != null) {
            content.getLifecycleDelegate().onNear(priority, locationInWindow);
        }

        for (Overlay overlay : status.tile.overlays) {
            // An overlay already handled this pass, for example in view through another tile, is
            // not downgraded to near.
            if (_previouslyLoadedOverlays.contains(overlay)) {
                continue;
            }

            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (overlayViewRef != null) {
                overlayViewRef.content.getLifecycleDelegate().onNear(priority, locationInWindow);
            }
            _previouslyLoadedOverlays.add(overlay);
        }

        // Create the ready listener for this tile if it doesn't exist yet.
        registerReadyListeners(status.tile);
    }

    private void setTileFar(FixedLayoutTileHelper status, WindowLocation locationInWindow) {
        int priority = locationInWindow.getSubPriorityWithinWindow();
        DpsLog.d(CONTENT_LIFECYCLE, "Article (%s) Tile (%d) %s: %s (%d)", _article.getId(), status.tile.index, locationInWindow, status.tile.content.uri, priority);
        IContent content = _assetViews.get(status.tile);
        if(content != null) {
            content.getLifecycleDelegate().onFar(priority, locationInWindow);
        }

        for (Overlay overlay : status.tile.overlays) {
            // As with near, a shared overlay already handled this pass keeps its state.
            if (_previouslyLoadedOverlays.contains(overlay)) {
                continue;
            }

            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if(overlayViewRef != null) {
                overlayViewRef.content.getLifecycleDelegate().onFar(priority, locationInWindow);
            }

            _previouslyLoadedOverlays.add(overlay);
        }

        // Create the ready listener for this tile if it doesn't exist yet.
        registerReadyListeners(status.tile);
    }

    private void setTileExitFar(FixedLayoutTileHelper status) {
        DpsLog.d(CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ExitFar: %s", _article.getId(), status.tile.index, status.tile.content.uri);
        // Only tiles with an asset entry are unloaded, even when that entry is null. The ready
        // handler is disabled before the views are removed.
        if (_assetViews.containsKey(status.tile)) {
            unregisterReadyListeners(status.tile);
            removeAndUnloadTileAsset(status.tile);

            for (Overlay overlay : status.tile.overlays) {
                // Each overlay loses one reference. A shared overlay stays on screen while another
                // tile still holds it.
                removeAndUnloadOverlay(overlay);
            }

            // Returning to NONE lets the next createAndPlaceTile rebuild the tile.
            status.setLoadState(FixedLayoutTileHelper.TileLoadState.NONE);
        }
    }

    private void tileImmediateScreenEnter(Tile tile) {
        DpsLog.d(CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateEnter: %s", _article.getName(), tile.index, tile.content.uri);
        IContent content = _assetViews.get(tile);
        // Only content that implements OnImmediateScreenChangeListener is told. Other content is
        // skipped silently.
        if (content != null && content instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener) content).onImmediateScreenEnter();
        }

        for (Overlay overlay : tile.overlays) {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (overlayViewRef != null && overlayViewRef.content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) overlayViewRef.content).onImmediateScreenEnter();
            }
        }
    }

    private void tileImmediateScreenExit(Tile tile) {
        DpsLog.d(CONTENT_LIFECYCLE, "Article (%s) Tile (%d) ImmediateExit: %s", _article.getName(), tile.index, tile.content.uri);
        IContent content = _assetViews.get(tile);
        // The exit side is the mirror of the enter side: the asset is told first, then the
        // overlays, and only listener implementations are notified.
        if (content != null && content instanceof OnImmediateScreenChangeListener) {
            ((OnImmediateScreenChangeListener) content).onImmediateScreenExit();
        }

        for (Overlay overlay : tile.overlays) {
            OverlayContentRef overlayViewRef = _overlayViews.get(overlay);
            if (overlayViewRef != null && overlayViewRef.content instanceof OnImmediateScreenChangeListener) {
                ((OnImmediateScreenChangeListener) overlayViewRef.content).onImmediateScreenExit();
            }
        }
    }

    void unloadAndRemoveAllTiles() {
        _previouslyLoadedOverlays.clear(); // Safe to clear out, tiles will be removed shortly

        // Copy the tile keys, since exiting a tile removes it from _assetViews, and call exit far on each one.
        Tile[] tiles = new Tile[_assetViews.size()];
        // The keys are copied because setTileExitFar removes entries from _assetViews during the
        // loop.
        _assetViews.keySet().toArray(tiles);
        for (Tile tile : tiles) {
            setTileExitFar(_tileStatus[tile.index]);
        }

        // Any entries left after every tile has exited are logged as an error and then
        // force-cleared, with their ready handlers disabled first.
        if (!_assetViews.isEmpty() || !_overlayViews.isEmpty() || !_contentReadyHandlers.isEmpty() || !_visibleTiles.isEmpty()) {
            DpsLog.e(ARTICLE_CONTROLLER, "Article controller failed to cleanup and remove all content. %s - %d/%d/%d/%d", _article.getId(), _assetViews.size(), _overlayViews.size(), _contentReadyHandlers.size(), _visibleTiles.size());
            _assetViews.clear();
            _overlayViews.clear();
            for (ContentReadyHandler contentReadyHandler : _contentReadyHandlers.values()) {
                contentReadyHandler.setEnabled(false);
            }
            _contentReadyHandlers.clear();
            _visibleTiles.clear();
        }
    }

    /**
     * Creates and displays any tile assets that have not already been created
     */
    private void createAndPlaceTileAsset(Article article, FixedLayoutTileHelper status, boolean makeForegroundInteractive) {
        Tile tile = status.tile;

        if (!_assetViews.containsKey(tile)) {
            CrossfadeView content = _contentFactory.contentForTile(_collectionContext, article, tile, _anchorScale);
            // A null result is still stored, so the tile counts as created and the factory is not
            // asked again.
            _assetViews.put(tile, content);
            if (content == null) {
                // no content for this layout element
                return;
            }
            // The blocker keeps the asset hidden until the tile's ready handler calls showContent.
            content.getLifecycleDelegate().addVisibilityBlocker(this);

            content.setForegroundEnabled(makeForegroundInteractive);

            DpsLog.d(ARTICLE_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
            String pageString = _collectionContext.getActivity().getString(R.string.accessibilityPage);
            // Page numbers start at 1, so tile 0 is described as page 1. The article title is put
            // in front only when it is non-empty.
            int pageNumber = tile.index + 1; // offset base zero

            View view = content.getView();
            String articleTitle = _article.getTitle();
            String contentDesc;
            if(articleTitle != null && !articleTitle.isEmpty()) {
                contentDesc = articleTitle + ", " + pageString + " " + pageNumber;
            } else {
                contentDesc = pageString + " " + pageNumber;
            }
            view.setContentDescription(contentDesc);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(tile.bounds.width(), tile.bounds.height());
            params.leftMargin = tile.bounds.left;
            params.topMargin = tile.bounds.top;
            int indexTile = 0;
            // Inserting at child index 0 puts the page asset under every overlay already placed.
            _scrollView.addView(view, indexTile, params);

            // An asset created while the article is focused gets onFocus now, because the focus
            // pass over existing views has already run.
            if(_distanceFromFocusArticle == 0 && !content.getLifecycleDelegate().isFocused()) {
                content.getLifecycleDelegate().onFocus();
            }
        }
    }

    /**
     * Remove and unloads a tiles asset if found
     * @param tile asset tile
     */
    private void removeAndUnloadTileAsset(Tile tile) {
        if (_assetViews.containsKey(tile)) {
            DpsLog.d(ARTICLE_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);
            IContent content = _assetViews.get(tile);
            if(content != null) {
                // The view is removed from the scroll view before its content is told to exit far.
                _scrollView.removeView(content.getView());
                content.getLifecycleDelegate().onExitFar();
            }
            _assetViews.remove(tile);
        }
    }

    /**
     * Creates and displays the specified overlay if it has not already been created
     *
     * @param overlay The overlay to be created and displayed
     * @param zLevel  The z level that the overlay should be placed at.  Use -1 if it should be on the top.
     * @return The z level that was used to place the overlay.  Use the one returned to set the next one, since the max z level could change.
     */
    private int createAndPlaceOverlay(Overlay overlay, int zLevel) {
        // -1 means the top. Any other negative level is rejected before anything is created.
        if (zLevel < -1) {
            throw new IllegalArgumentException("Unsupported z level " + zLevel);
        }

        // If another tile already placed this overlay, its count goes up and its current child
        // index is returned without moving it.
        if (_overlayViews.containsKey(overlay)) {
            OverlayContentRef contentRef = _overlayViews.get(overlay);
            contentRef.refCount++;
            zLevel = _scrollView.getContentView().indexOfChild(contentRef.content.getView());
        } else {
            IOverlayView content = _overlayFactory.contentForOverlay(_collectionContext, _contentContext, overlay, _anchorScale, this);
            if (content == null) {
                return -1;
            }

            // Without bounds no view is added, and -1 tells the caller to keep its previous z
            // index.
            if (overlay.bounds == null) {
                DpsLog.d(ARTICLE_CONTROLLER, "Overlay bounds were null for overlay %s", overlay.id);
                return -1;
            }

            View view = content.getView();
            // The blocker keeps the overlay hidden until its tile's ready handler shows it.
            content.getLifecycleDelegate().addVisibilityBlocker(this);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(overlay.bounds.width(), overlay.bounds.height());
            params.leftMargin = overlay.bounds.left;
            params.topMargin = overlay.bounds.top;
            view.setLayoutParams(params);

            if (zLevel == -1) {
                // A level of -1 becomes the current child count, which appends the overlay above
                // all children.
                zLevel = _scrollView.getContentView().getChildCount();
            }
            _scrollView.addView(view, zLevel);

            if(_distanceFromFocusArticle == 0 && !content.getLifecycleDelegate().isFocused()) {
                content.getLifecycleDelegate().onFocus();
            }

            // A new reference starts at a count of 1 for the tile that created it.
            OverlayContentRef ref = new OverlayContentRef(content);
            _overlayViews.put(overlay, ref);
        }

        return zLevel;
    }

    /**
     * Removes an overlay from the display and unloads the content
     *
     * @param overlay The overlay to be removed and unloaded.
     */
    private void removeAndUnloadOverlay(Overlay overlay) {
        if (_overlayViews.containsKey(overlay)) {
            OverlayContentRef overlayContentRef = _overlayViews.get(overlay);
            overlayContentRef.refCount--;
            // An overlay shared by two tiles drops to 1 on the first exit and keeps its view. The
            // second exit drops it to 0, which removes and unloads it.
            if (overlayContentRef.refCount < 1) {
                IOverlayView content = overlayContentRef.content;
                _scrollView.removeView(content.getView());
                _overlayViews.remove(overlay);
                content.getLifecycleDelegate().onExitFar();
            }
        }
    }

    private void registerReadyListeners(Tile tile) {
        // A tile gets one handler. The content list is captured now, so views created for the tile
        // afterwards are not part of it.
        if (!_contentReadyHandlers.containsKey(tile)) {
            final IContent tileContent = _assetViews.get(tile);
            List<IContent> contentList = new ArrayList<>();
            if (tileContent != null) {
                contentList.add(tileContent);
            }
            for (Overlay overlay : tile.overlays) {
                OverlayContentRef ref = _overlayViews.get(overlay);
                if (ref != null) {
                    contentList.add(ref.content);
                }
            }
            ContentReadyHandler.ContentReadyListener listener = new ContentReadyHandler.ContentReadyListener() {
                @Override
                public void onShowContent(Object key) {
                    Tile tile = (Tile) key;
                    showContent(tile, tileContent);
                }

                @Override
                public void onHideContent(Object key) {
                    Tile tile = (Tile) key;
                    hideContent(tile, tileContent);
                }
            };

            // The handler is keyed by the tile and waits for the FULL ready state of the listed
            // content before calling show.
            ContentReadyHandler handler = new ContentReadyHandler(tile, contentList, listener, IContentLifecycle.ReadyState.FULL, _threadUtils);
            _contentReadyHandlers.put(tile, handler);
        }
    }

    private void unregisterReadyListeners(Tile tile) {
        ContentReadyHandler contentReadyHandler = _contentReadyHandlers.remove(tile);
        if (contentReadyHandler != null) {
            contentReadyHandler.setEnabled(false);
        }
        _visibleTiles.remove(tile);
    }

    private void showContent(Tile tile, IContent tileContent) {
        // Only the first show per tile removes the blockers and marks the controller ready to
        // display. Later calls do nothing until the tile is hidden again.
        if (!_visibleTiles.contains(tile)) {
            DpsLog.v(ARTICLE_CONTROLLER, "showContent: tile=%d", tile.index);
            _visibleTiles.add(tile);

            //Go through tiles and overlays and remove their visibility blockers
            if (tileContent != null) {
                tileContent.getLifecycleDelegate().removeVisibilityBlocker(this);
            }
            for (Overlay overlay : tile.overlays) {
                OverlayContentRef ref = _overlayViews.get(overlay);
                if (ref != null && ref.content != null) {
                    ref.content.getLifecycleDelegate().removeVisibilityBlocker(this);
                }
            }

            setReadyToDisplay(true);
        }
    }

    private void hideContent(Tile tile, IContent tileContent) {
        if (_visibleTiles.contains(tile)) {
            DpsLog.v(ARTICLE_CONTROLLER, "hideContent: tile=%d, article=%d", tile.index, _article.getId());
            _visibleTiles.remove(tile);

            //Go through tiles and overlays and add back a visibility blocker to temporarily hide them
            if (tileContent != null) {
                tileContent.getLifecycleDelegate().addVisibilityBlocker(this);
            }
            for (Overlay overlay : tile.overlays) {
                OverlayContentRef contentRef = _overlayViews.get(overlay);
                // An overlay is blocked again only when this tile is its only holder, so a shared
                // overlay stays visible for the other tile.
                if (contentRef != null && contentRef.content != null && contentRef.refCount == 1) {
                    contentRef.content.getLifecycleDelegate().addVisibilityBlocker(this);
                }
            }
        }
    }

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        // A null value removes the entry, so a later retrieve returns null either way.
        if (data != null) {
            _overlayDataStore.put(overlay, data);
        } else {
            _overlayDataStore.remove(overlay);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        return _overlayDataStore.get(overlay);
    }

    /**
     * Pairs a placed overlay view with the number of tiles that hold it.
     */
    private static final class OverlayContentRef {

        /**
         * Number of displayed tiles that reference this overlay. The overlay is
         * removed and unloaded when this drops below 1.
         */
        public int refCount = 1;
        /**
         * Never null in practice, because createAndPlaceOverlay returns before building a
         * reference when the factory gives no view.
         */
        public final IOverlayView content;

        OverlayContentRef(IOverlayView overlayContent) {
            content = overlayContent;
        }
    }
}
