/*
 * Runs one browse screen for a collection element. It resolves the element's current
 * FilteredCollection and swaps it in, builds a CardAdapter once a card matrix is ready, and loads
 * a background image when the layout asks for one. Blocking work such as update checks, refreshes
 * and latch waits runs on the background executor. View work is posted back through runOnUiThread.
 * The atomic flags _needsCollectionUpdate and _updateRunning merge repeated or overlapping update
 * requests. Signal handlers for sign-in, reference versions, fragment start and stop, and device
 * flips all feed the same runnables, and unloadController removes them again.
 */
package com.elretor.destinations.collectionview.controller;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.ArticleEvents;
import com.elretor.destinations.analytics.BannerEvents;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.analytics.SearchEvents;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.browseview.BrowseViewLayoutManager;
import com.elretor.destinations.browseview.CardAdapter;
import com.elretor.destinations.browseview.view.BrowseView;
import com.elretor.destinations.browseview.view.CardView;
import com.elretor.destinations.browseview.view.UpdatePill;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeViewType;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.collectionview.view.DpsSwipeRefreshView;
import com.elretor.destinations.collectionview.view.EntityView;
import com.elretor.destinations.collectionview.view.SplashScreenView;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.glide.DpsGlideUrl;
import com.elretor.destinations.model.CardMatrix;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.Layout;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.exceptions.ModelObjectException;
import com.elretor.destinations.operation.exceptions.OperationException;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.operation.update.EntityUpdateCheckOperation;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PerformanceLogger;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.CalledFromWrongThreadException;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Collection-specific entity controller: its overrides add card matrix loading, card download
 * tracking, update pill rules and margin handling to the base controller's lifecycle.
 */
public class BrowseViewController extends AbstractEntityViewController {

    /**
     * The collection on screen. It is changed only through swapCollection, which moves the purge
     * blocker registration from the old instance to the new one.
     */
    private FilteredCollection _collection;
    /**
     * The matrix last given to an adapter. cardMatrixReady skips a matrix that is the same
     * instance, so the adapter is rebuilt only when the matrix object changes. hasFinishedLoading
     * also needs it to be non-null.
     */
    private CardMatrix _cardMatrix = null;
    /**
     * Null until the first finished layout, or an empty matrix, creates it. It then holds the card
     * views whose downloads are still running, and emptying it triggers onFinishedDownloading.
     * Removals hold the controller's monitor because download callbacks can arrive outside the
     * layout pass.
     */
    private List<CardView> _pendingCardViewDownloads = null;
    /**
     * Set when a matrix became ready while content loading was prevented, so
     * setPreventContentLoading can replay it later. Volatile so the write is seen by whichever
     * thread later changes the prevent flag.
     */
    private volatile boolean _needsToSetMatrix = false;

    // Layout variables
    private int _topMargin = 0;
    /**
     * With _topMargin above, these hold the insets last applied to the browse view's parent.
     * setMaxDimensions compares new values against them and touches the layout params only when
     * one differs.
     */
    private int _bottomMargin = 0;
    private int _rightPadding = 0;
    private int _leftPadding = 0;
    /**
     * True while the pull-to-refresh spinner is on screen. needsUpdatePill returns false then, so
     * the pill and the spinner never show together.
     */
    private boolean _refreshUIShown = false;

    // Update variables
    private final AtomicBoolean _needsCollectionUpdate = new AtomicBoolean(true);
    /**
     * Runs updateCollection only if _needsCollectionUpdate was set, and clears it atomically.
     * Several queued copies after one set therefore do the work once. The flag starts true, and
     * updateCollection sets it again on some failures so a later trigger retries. Here
     * synchronized (this) locks this runnable instance, so its own runs do not overlap.
     */
    private final Runnable _updateCollectionRunnable =  new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                if (_needsCollectionUpdate.getAndSet(false)) {
                    updateCollection(true);
                }
            }
        }
    };
    /**
     * When isSignedIn changes to true, marks the collection as needing an update and queues the
     * update runnable. A change to false, or any other property, does nothing.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                if ("isSignedIn".equals(change.getPropertyName())) {
                    if ((boolean)change.getNewValue()) {
                        _needsCollectionUpdate.set(true);
                        _executor.execute(_updateCollectionRunnable);
                    }
                }
            }
        }
    };

    /**
     * Posted to the UI thread. While content loading is prevented it only records that a matrix is
     * waiting. Otherwise it passes the collection's current matrix to cardMatrixReady, which
     * requires the main thread.
     */
    private final Runnable _cardMatrixReadyRunnable = new Runnable() {
        @Override
        public void run() {
            if (_preventContentLoading) {
                _needsToSetMatrix = true;
            } else {
                cardMatrixReady(_collection.getMatrix());
            }
        }
    };

    /**
     * Set after a shell collection was refreshed in updateCollection. The next check reads it with
     * getAndSet(false), so it suppresses exactly one auto-update check.
     */
    private AtomicBoolean _justRefreshedCollection = new AtomicBoolean(false);
    /**
     * True while a focus-triggered or forced update check is in flight. The focus check skips
     * entirely while it is set.
     */
    private AtomicBoolean _updateRunning = new AtomicBoolean(false);
    /**
     * Queued on focus. It claims _updateRunning with getAndSet. For a loaded, non-shell collection
     * it hands the blocking checkForUpdate to a second background task, which releases the flag in
     * finally whatever the outcome. A call that finds the flag already set does nothing.
     */
    private final Runnable _checkForCollectionUpdateRunnable =  new Runnable() {
        @Override
        public void run() {
            synchronized (this) {
                if (!_updateRunning.getAndSet(true)) {
                    if (_collection != null && !_collection.isShell()) {
                        _executor.execute(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    _collectionElement.getUnversionedReference().checkForUpdate().waitForCompletion();
                                } catch (InterruptedException e) {
                                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
                                } catch (OperationException e) {
                                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
                                } finally {
                                    _updateRunning.set(false);

                                }
                            }
                        });
                    } else {
                        // No check was started for a null or shell collection, so release the flag
                        // here, or every later focus check would be skipped.
                        _updateRunning.set(false);
                    }
                }
            }
        }
    };

    /**
     * Pull-to-refresh path. Unlike the focus check it ignores whether a check is already running,
     * calls checkForUpdate(false, true) and blocks on it. It then applies any available update as
     * a pill tap would. It always ends the refresh spinner, even when the collection is null or a
     * shell.
     */
    private final Runnable _forceUpdateCollectionRunnable =  new Runnable() {
        @Override
        public void run() {
            if (_collection != null && !_collection.isShell()) {
                _updateRunning.set(true);
                UnversionedReference<ContentElement> unversionedReference = _collectionElement.getUnversionedReference();
                try {
                    unversionedReference.checkForUpdate(false, true).waitForCompletion();
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Interrupted while waiting for update");
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to start update");
                } finally {
                    _updateRunning.set(false);
                }

                // If there is an appliable update, do it.
                if(hasAppliableUpdate()) {
                    onUpdatePillTapped(_updatePill);
                }
            }

            // Halt refresh
            if (_swipeRefreshView != null) {
                // setRefreshing is posted because this runs on the background executor.
                // _refreshUIShown is cleared at once, so the updateUpdatePill call that follows
                // may already show the pill.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _swipeRefreshView.setRefreshing(false);
                    }
                });
                _refreshUIShown = false;
                updateUpdatePill();
            }
        }
    };

    /**
     * A latestVersion change on a non-shell collection only refreshes the pill. A currentVersion
     * change while this controller is not visible reloads the collection in the background with
     * triggerUpdate false, so an offscreen view takes the new version without starting another
     * check.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _collectionCanUpdateChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<ContentElement>>> changes) {
            for (PropertyChange<UnversionedReference<ContentElement>> change : changes) {
                if ("latestVersion".equals(change.getPropertyName()) && !_collection.isShell()) {
                    updateUpdatePill();
                } else if ("currentVersion".equals(change.getPropertyName()) && !isVisible()) {
                    _executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            updateCollection(false);
                        }
                    });
                }
            }
        }
    };

    /**
     * Blocks a background thread until the browse view's ready latch opens. It then records open
     * and view events, and reports the leading chunk's total size as the search result count. If
     * interrupted it logs and still tracks.
     */
    private final Runnable _trackAnalyticsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                _browseView.getReadyLatch().await();
            } catch (InterruptedException e) {
                DpsLog.e(DpsLogCategory.ANALYTICS, "Interrupted while waiting for readyLatch for Analytics");
            }
            _collectionEvents.trackOpen(_collectionElement, _collectionContext);
            _collectionEvents.trackView(_collectionElement, _collectionContext);
            ISignalingPagedChunk chunk = _browseView.getCollection().getLeadingChunk();
            _searchEvents.trackSearchViewResults(_collectionElement, chunk.totalSize());
        }
    };

    private final ImageView _backgroundImage;
    private final CollectionElement _collectionElement;
    private final EntityView _containerView;
    /**
     * Null when the browse view's parent is not a DpsSwipeRefreshView. Every use below is guarded
     * by a null check.
     */
    private final DpsSwipeRefreshView _swipeRefreshView;
    private final BrowseView _browseView;
    private final BrowseViewLayoutManager _layoutManager;
    private final CollectionEvents _collectionEvents;
    private final ArticleEvents _articleEvents;
    private final SettingsService _settingsService;
    private final NetworkUtils _networkUtils;
    private final BackgroundExecutor _executor;
    private final PurgeManager _purgeManager;
    private final AuthenticationModel _authenticationModel;
    private final PinManager _pinManager;
    private final BannerEvents _bannerEvents;
    private final SearchEvents _searchEvents;
    private final ChromeCustomization _chromeCustomization;
    /**
     * Kept in fields so unloadController can remove exactly the instances that were added.
     */
    private final Signal.Handler<Void> _fragmentStartedHandler;
    private final Signal.Handler<Void> _fragmentStoppedHandler;
    private final Signal.Handler<Void> _deviceFlippedHandler;
    /**
     * Zero means this controller holds focus. The fragment handlers and
     * setDistanceFromFocusCollectionElement compare against it to detect moves into and out of
     * focus.
     */
    private int _distanceFromFocusElement;


    /**
     * Order of setup: store collaborators, subscribe to reference and sign-in changes, find the
     * views and wire pull-to-refresh, attach the layout manager, and register lifecycle and flip
     * handlers. Only then does it swap in the initial collection with an update queued and set the
     * initial focus state. Each handler registered here has a matching removal in
     * unloadController.
     */
    public BrowseViewController(CollectionContext collectionContext,
                                CollectionElement collectionElement,
                                int distanceFromFocusCollectionElement,
                                int viewableCollectionElementIndex,
                                boolean preventContentLoading,
                                ThreadUtils threadUtils,
                                BackgroundExecutor backgroundExecutor,
                                SettingsService settingsService,
                                DeviceUtils deviceUtils,
                                ViewFactory viewFactory,
                                NetworkUtils networkUtils,
                                CollectionEvents collectionEvents,
                                ArticleEvents articleEvents,
                                BannerEvents bannerEvents,
                                SignalFactory signalFactory,
                                PurgeManager purgeManager,
                                AuthenticationModel authenticationModel,
                                SearchEvents searchEvents,
                                PinManager pinManager,
                                ChromeCustomization chromeCustomization) {
        super(collectionContext,
                collectionElement,
                null,
                distanceFromFocusCollectionElement,
                viewableCollectionElementIndex,
                preventContentLoading,
                viewFactory,
                backgroundExecutor,
                threadUtils,
                deviceUtils,
                signalFactory);

        MainApplication.getApplication().getApplicationGraph().inject(this);
        _settingsService = settingsService;
        _networkUtils = networkUtils;
        _collectionEvents = collectionEvents;
        _articleEvents = articleEvents;
        _bannerEvents = bannerEvents;
        _searchEvents = searchEvents;
        _executor = backgroundExecutor;
        _purgeManager = purgeManager;
        _authenticationModel = authenticationModel;
        _pinManager = pinManager;
        _chromeCustomization = chromeCustomization;

        _collectionElement = collectionElement;
        _collectionElement.getUnversionedReference().getChangedSignal().add(_collectionCanUpdateChangeHandler);
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _distanceFromFocusElement = distanceFromFocusCollectionElement;

        _containerView = viewFactory.createBrowseView(collectionContext.getActivity());
        _browseView = (BrowseView) _containerView.findViewById(R.id.browse_view);
        // Pull-to-refresh exists only when the inflated layout wraps the browse view in a
        // DpsSwipeRefreshView.
        if (_browseView.getParent() instanceof DpsSwipeRefreshView) {
            _swipeRefreshView = (DpsSwipeRefreshView) _browseView.getParent();
            // Shown and hidden events toggle _refreshUIShown and re-evaluate the pill. onRefresh
            // moves the blocking forced check off the UI thread.
            _swipeRefreshView.setOnRefreshListener(new DpsSwipeRefreshView.OnDpsRefreshListener() {
                @Override
                public void refreshUiShown() {
                    _refreshUIShown = true;
                    updateUpdatePill();
                }

                @Override
                public void refreshUiHidden() {
                    _refreshUIShown = false;
                    updateUpdatePill();
                }

                @Override
                public void onRefresh() {
                    _executor.execute(_forceUpdateCollectionRunnable);
                }
            });

            // Spinner colours come from the update pill style. Primary and secondary are applied
            // only as a pair, and the background only when present.
            ChromeStyleDescriptor ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.UPDATE_PILL_STYLE);
            if (ccsd != null) {
                if (ccsd.primaryColor != null && ccsd.secondaryColor != null) {
                    _swipeRefreshView.setColorSchemeColors(ccsd.primaryColor, ccsd.secondaryColor);
                }
                if (ccsd.backgroundColor != null) {
                    _swipeRefreshView.setProgressBackgroundColorSchemeColor(ccsd.backgroundColor);
                }
            }
        } else {
            _swipeRefreshView = null;
        }

        _backgroundImage = (ImageView) _containerView.findViewById(R.id.browse_view_background);

        _layoutManager = new BrowseViewLayoutManager(_threadUtils, backgroundExecutor,  _networkUtils, _collectionEvents, _articleEvents, _bannerEvents, this, _chromeCustomization);
        _browseView.setLayoutManager(_layoutManager);

        // Only the focused element (distance 0) reacts to fragment start. It is treated as a
        // return from an activity on top: an outdated collection is swapped, the view is focused
        // and an update check is queued. A stop unfocuses it.
        _fragmentStartedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusElement == 0) {
                    onFocusFromTopActivity();
                }
            }
        };
        _collectionContext.getFragment().getStartedSignal().add(_fragmentStartedHandler);

        _fragmentStoppedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                if (_distanceFromFocusElement == 0) {
                    onUnfocus();
                }
            }
        };
        _collectionContext.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);

        // A flip passes null dimensions, which makes setMaxDimensions recompute the bar margins
        // for the new soft navigation bar position.
        _deviceFlippedHandler = new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                setMaxDimensions(null, getViewableElementIndex());
            }
        };
        _collectionContext.getActivity().getDeviceFlippedSignal().add(_deviceFlippedHandler);

        // Top-level elements also follow publication and drawer element changes, through handlers
        // defined in the base class.
        if (_collectionContext.isTopLevelElement()) {
            _collectionContext.getPublication().getChangedSignal().add(_publicationCanUpdateChangeHandler);
            _collectionContext.getDrawerCollectionElement().getUnversionedReference().
                    getChangedSignal().add(_tlcCanUpdateChangeHandler);
        }

        // update the unversioned reference, then set the current collection.
        _collectionElement.getUnversionedReference().update(false);
        ContentElement element = _collectionElement.getContentElement();
        swapCollection((FilteredCollection)element, true);

        // Elements other than the focused one are unfocused explicitly, so their view and layout
        // manager start in the unfocused state.
        if (_distanceFromFocusElement == 0) {
            onFocusFromBottomActivity();
        } else {
            onUnfocus();
        }
    }

    /**
     * Returns false and does nothing when the new collection is the same instance, including when
     * both are null. Otherwise the new purge blocker is registered before the old one is released,
     * and the pin manager sees both old and new. Display then happens on the UI thread. A
     * background task waits for the ready latch, refreshes the pill and hides the splash.
     * triggerUpdate queues one more updateCollection pass.
     */
    private boolean swapCollection(FilteredCollection newCollection, boolean triggerUpdate) {
        boolean swapped = false;

        if (newCollection == _collection) {
            DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Not swapping collections. Collections are the same. %s", newCollection != null ? newCollection.getId() : null);
        } else {
            if (newCollection != null) {
                _purgeManager.registerPurgeBlocker(newCollection, this, false);
            }

            if (_collection != null && newCollection != null) {
                _pinManager.pinUpdatedCollectionIfNecessary(_collectionElement, _collection, newCollection);
            }

            if (_collection != null) {
                _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
            }

            DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseView(%x) swapCollection \"%s\" for collection \"%s\"", _browseView.hashCode(), _collection == null ? null : _collection.getName(), newCollection != null? newCollection.getName() : null);
            _collection = newCollection;
            if (_swipeRefreshView != null) {
                _swipeRefreshView.setScrollEnabled(!_collection.isSearch()); //no swipe to refresh for search collections
            }
            // The runnable reads _collection when it runs, not when it is posted. If another swap
            // happens first, it shows the newer collection.
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!_collection.isDistilled(_collectionContext.getActivity())) {
                        showSplashScreen(false);
                    }
                    setContentElement(_collection);
                }
            });

            // The ready latch wait blocks, so it runs on the executor, and only the splash hiding
            // returns to the UI thread.
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        _browseView.getReadyLatch().await();
                    } catch (InterruptedException e) {
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW, "Interrupted while waiting for readyLatch");
                    }
                    DpsLog.i(DpsLogCategory.PERFORMANCE, "BrowseView loaded for: %s", DpsLog.getName(_collection));
                    if (MainApplication.isPerformance()) {
                        PerformanceLogger.timeStamp("BROWSEVIEW_RENDER", "BrowseView rendered " + DpsLog.getName(_collection) + PerformanceLogger.ENTITY_ID + _collection.getEntityId());
                    }

                    updateUpdatePill();
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
                        }
                    });
                }
            });
            swapped = true;

            // The constructor passes true, so the first swap queues updateCollection. The swap
            // inside updateCollection after a completed update check passes false, so that swap
            // queues no further pass.
            if (triggerUpdate) {
                _needsCollectionUpdate.set(true);
                _backgroundExecutor.execute(_updateCollectionRunnable);
            }
        }

        return swapped;
    }

    @Override
    protected boolean needsUpdatePill() {
        // Example: with an appliable update but the refresh spinner visible this returns false,
        // and it returns true again once refreshUiHidden clears the flag.
        return hasAppliableUpdate() && !_refreshUIShown;
    }

    @Override
    protected boolean hasAppliableUpdate() {
        // Adds the collection element's own canUpdate to the base class's conditions.
        return super.hasAppliableUpdate() || _collectionElement.canUpdate();
    }

    @Override
    public void onUpdatePillTapped(UpdatePill pill) {
        // update(true) is called on the reference first, and the flag is set before the runnable
        // is queued. The queued updateCollection then runs and reads the reference's content
        // element after that call.
        _collectionElement.getUnversionedReference().update(true);
        _needsCollectionUpdate.set(true);
        super.onUpdatePillTapped(pill);
        _executor.execute(_updateCollectionRunnable);
    }

    @Override
    protected String getPaywallTitle() {
        return _collection.getTitle();
    }

    @Override
    public EntityView getView() {
        return _containerView;
    }

    @Override
    void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState lifecycleState) {
        // nothing to be done here
    }

    @Override
    boolean hasFinishedDownloading() {
        // False while the list is null (no finished layout yet), and true once every tracked card
        // view has reported done.
        return _pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty();
    }

    @Override
    boolean hasFinishedLoading() {
        return _cardMatrix != null && _browseView.getAdapter() != null;
    }

    @Override
    void setPreventContentLoading(boolean preventContentLoading) {
        boolean previousPreventNewDownloads = _preventContentLoading;
        super.setPreventContentLoading(preventContentLoading);
        // Replays a deferred matrix only on a change from prevented to allowed. The runnable runs
        // directly on the caller's thread, and cardMatrixReady throws off the main thread, so this
        // transition must happen on the main thread.
        if (_needsToSetMatrix && previousPreventNewDownloads && !preventContentLoading) {
            _needsToSetMatrix = false;
            _cardMatrixReadyRunnable.run();
        }
    }

    /**
     * Main thread only. It ignores a null matrix, the matrix already shown, or a destroyed
     * controller. It installs a new adapter, applies the layout's background colour, queues the
     * optional background image load, and always finishes with onFinishedLoading.
     */
    private void cardMatrixReady(final CardMatrix matrix) {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("View creation must be done on the main thread.");
        } else if (matrix == null || matrix == _cardMatrix || _isDestroyed) {
            return;
        }

        _cardMatrix = matrix;

        DpsLog.v(DpsLogCategory.BROWSE_VIEW, "CardMatrix is ready. Setting up BrowseView(%x) for %s %s", _browseView.hashCode(), _collection.getClass().getSimpleName(), _collection.getEntityId());

        CardAdapter cardAdapter = new CardAdapter(matrix, _collectionContext, _collectionElement, _collection, _threadUtils, _viewFactory);

        _browseView.setAdapter(cardAdapter);

        // An empty matrix lays out no card views, so no layout pass would create the pending list.
        // An empty list is created here, which reports downloading as finished at once.
        if (_cardMatrix.getCount() == 0) {
            _pendingCardViewDownloads = new ArrayList<>();
            checkIfDoneDownloadingInitialCardViews();
        }

        Layout layout = _collection.getLayout();
        _containerView.setBackgroundColor(layout.getBackgroundColor());
        if (layout.useBackgroundImage() && _collection.getBackgroundHref() != null) {
            // load up the background image
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on the executor and reads _maxDimension at that moment. The sized
                        // URL depends on the max dimension and the device's image size percent.
                        final String downSampledUrl = _settingsService.createDeliveryUrl(_collection.getSelfHref(), _collection.getDynamicBackgroundHref().getHrefForSize(_maxDimension.width, _maxDimension.height, _deviceUtils.getImageSizePercent()));
                        DpsLog.d(DpsLogCategory.IMAGE_SIZE_OPTIMIZATION, "background size %s x %s url: %s", _maxDimension.width, _maxDimension.height, downSampledUrl );
                        String tempUrl = _settingsService.createDeliveryUrl(_collection.getSelfHref(), _collection.getDynamicBackgroundHref().getDefaultHref());
                        String temp = null;
                        // The default background URL is passed as a fallback only when it differs
                        // from the sized URL; otherwise null is passed.
                        if (!tempUrl.equals(downSampledUrl)) {
                            temp = tempUrl;
                        }
                        final String originalUrl = temp;

                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _backgroundImage.setVisibility(View.VISIBLE);
                                Activity activity = _collectionContext.getActivity();
                                // Glide rejects loads for a destroyed activity, so the load is
                                // skipped if the activity died while the URLs were built.
                                if (!activity.isDestroyed()) {
                                    // DiskCacheStrategy.SOURCE caches the downloaded source data
                                    // rather than the cropped result.
                                    Glide.with(activity).load(new DpsGlideUrl(_collection, null, downSampledUrl, originalUrl))
                                            .centerCrop()
                                            .crossFade()
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .into(_backgroundImage);
                                }
                            }
                        });
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.BROWSE_VIEW, e, "Failed to load background url");
                    }
                }
            });
        }

        // Called whether or not the matrix is empty and before the background image arrives.
        // Loading here means the adapter is set, not that images are in.
        onFinishedLoading();
    }

    /**
     * Blocking; it must run on the background executor. A null collection only re-arms the update
     * flag. A shell collection is first brought in by an update check or a refresh. After that the
     * reference's content is swapped in. If nothing changed, an auto-update check may run, and
     * then the paywall or the card matrix is shown.
     */
    private void updateCollection(boolean triggerUpdate) {
        if (_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This is a blocking method. Call from the background.");
        }

        if (_collection != null) {
            if (_collection.isShell()) {
                Operation op;
                UnversionedReference<ContentElement> unversionedReference = _collectionElement.getUnversionedReference();
                // Either auto-update flag makes the shell go through an update check. Otherwise
                // the collection is refreshed in place. In both cases the splash screen shows the
                // operation's progress.
                if (unversionedReference.shouldForceAutoUpdate() || unversionedReference.shouldTryAutoUpdate()) {
                    DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Checking for a collection update. force=%b, try=%b, %s", unversionedReference.shouldForceAutoUpdate(), unversionedReference.shouldTryAutoUpdate(), _collection.getId());
                    op = unversionedReference.checkForUpdate();
                } else {
                    DpsLog.v(DpsLogCategory.BROWSE_VIEW, "Collection is a shell. Refreshing collection. %s", _collection.getId());
                    op = _collection.refresh();
                }
                try {
                    final Operation operation = op;
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            getSplashScreenView().setOperation(operation, null);
                        }
                    });
                    op.waitForCompletion();
                } catch (OperationException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected operation exception");
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Collection refresh was interrupted");
                }
                // A failed or cancelled operation ends this pass. The update flag is re-armed for
                // any throwable except a ModelObjectException, in which case the pass is not
                // retried.
                if (!op.getState().equals(OperationState.COMPLETED)) {
                    _needsCollectionUpdate.set(!(op.getThrowable() instanceof ModelObjectException));
                    return;
                }
                _justRefreshedCollection.set(true);
            }
            // check to see if the unversioned reference is pointing to a new collection. If not, check for an update.
            if (!swapCollection((FilteredCollection) _collectionElement.getContentElement(), triggerUpdate)) {
                updateUpdatePill();
                // Consumes the shell refresh mark, so a collection that was just refreshed skips
                // the auto-update check once.
                if (!_justRefreshedCollection.getAndSet(false)) {
                    // A try-auto-update needs the device to be online. A forced auto-update is
                    // attempted even offline.
                    if ((_collectionElement.getUnversionedReference().shouldTryAutoUpdate() && _networkUtils.isOnline())
                            || _collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                        try {
                            final EntityUpdateCheckOperation<?> update = _collectionElement.getUnversionedReference().checkForUpdate();
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    getSplashScreenView().setOperation(update, null);
                                }
                            });
                            update.waitForCompletion();
                            // If a forced check does not complete, the flag is re-armed and the
                            // pass returns without showing anything. If a non-forced check does
                            // not complete, the pass falls through and shows the current
                            // collection. A completed check swaps in the new content with no
                            // further update queued.
                            if (!update.getState().equals(OperationState.COMPLETED)) {
                                if (_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                                    _needsCollectionUpdate.set(true);
                                    return;
                                }
                            } else {
                                swapCollection((FilteredCollection) _collectionElement.getContentElement(), false);
                            }
                        } catch (Exception e) {
                            DpsLog.w(DpsLogCategory.NETWORK, e, "Problem checking for updates to Collection");
                            if (_collectionElement.getUnversionedReference().shouldForceAutoUpdate()) {
                                _needsCollectionUpdate.set(true);
                                return;
                            }
                        }
                    } else if (triggerUpdate
                            && !_justRefreshedCollection.getAndSet(false)) {
                        // This check is started but not waited on, and its result is not read
                        // here.
                        _collectionElement.getUnversionedReference().checkForUpdate();
                    }
                }
                // A collection that reports itself not visible gets the paywall instead of the
                // card matrix.
                if (!_collection.isVisible()) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            showPaywall();
                        }
                    });
                } else {
                    _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
                }
            }
        } else {
            _needsCollectionUpdate.set(true);
        }
    }



    /**
     * Recomputes the browse area insets from the HUD visibility setting. The top margin is the
     * action bar, plus the status bar unless the setting is STATUS_BAR_ONLY. It applies under
     * DEFAULT, or for search collections unless the setting is ALWAYS_ON. Example: DEFAULT with a
     * bottom navigation bar gives top = action bar + status bar and bottom = navigation bar
     * height.
     */
    @Override
    public void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex) {
        super.setMaxDimensions(maxDimensions, viewableElementIndex);

        CollectionActivity activity = _collectionContext.getActivity();
        ChromeCustomization.HudVisibility hudVisibility = _chromeCustomization.getHudVisibility();

        int topMargin = 0;
        int bottomMargin = 0;
        int rightPadding = 0;
        int leftPadding = 0;
        if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT || (hudVisibility != ChromeCustomization.HudVisibility.ALWAYS_ON && _collection.isSearch())) {
            topMargin = _deviceUtils.getActionBarHeight(activity);
            if (hudVisibility != ChromeCustomization.HudVisibility.STATUS_BAR_ONLY) {
                topMargin += _deviceUtils.getStatusBarHeight();
            }
        }

        // Navigation bar insets apply under DEFAULT or for any search collection, whatever the HUD
        // setting. Only the side where the soft bar sits gets a value.
        if(hudVisibility == ChromeCustomization.HudVisibility.DEFAULT || _collection.isSearch()) {
            switch (_deviceUtils.getSoftNavigationBarPosition(activity)) {
                case BOTTOM:
                    bottomMargin = _deviceUtils.getSoftNavigationBarHeightInActivity(activity);
                    break;
                case RIGHT:
                    rightPadding = _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
                    break;
                case LEFT:
                    leftPadding = _deviceUtils.getSoftNavigationBarWidthInActivity(activity);
                    break;
                default:
                    // keep all the values at 0
                    break;
            }
        }

        // The parent's params are changed only when some value differs, and the cached values are
        // updated first so the next call compares against them.
        if (topMargin != _topMargin || bottomMargin != _bottomMargin || rightPadding != _rightPadding || leftPadding != _leftPadding) {
            View layout = (View) _browseView.getParent();
            FrameLayout.LayoutParams browseParams = (FrameLayout.LayoutParams)layout.getLayoutParams();
            _topMargin = topMargin;
            _bottomMargin = bottomMargin;
            _rightPadding = rightPadding;
            _leftPadding = leftPadding;
            browseParams.topMargin = topMargin;
            browseParams.bottomMargin = bottomMargin;
            layout.setPadding(leftPadding, 0, rightPadding, 0);
        }
    }

    @Override
    void setDistanceFromFocusCollectionElement(int distanceFromFocusCollectionElement, boolean isVisible) {
        super.setDistanceFromFocusCollectionElement(distanceFromFocusCollectionElement, isVisible);
        boolean needsUpdate = false;
        if (_collectionContext.getActivity() == MainApplication.getCurrentActivity() && _distanceFromFocusElement != distanceFromFocusCollectionElement && distanceFromFocusCollectionElement == 0) {
            needsUpdate = true;
            onFocusFromLateralStackNavigation();
        } else if (_collectionContext.getActivity() == MainApplication.getCurrentActivity() && _distanceFromFocusElement != distanceFromFocusCollectionElement && _distanceFromFocusElement == 0) {
            onUnfocus();
        }


        _distanceFromFocusElement = distanceFromFocusCollectionElement;

        if (needsUpdate) {
            _executor.execute(_checkForCollectionUpdateRunnable);
        }

        // run a pending collection update
        if (_needsCollectionUpdate.get()) {
            _executor.execute(_updateCollectionRunnable);
        }
    }

    @Override
    public void unloadController() {
        super.unloadController();

        // clear out the signal listeners
        _collectionElement.getUnversionedReference().getChangedSignal().remove(_collectionCanUpdateChangeHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _collectionContext.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
        _collectionContext.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
        _collectionContext.getActivity().getDeviceFlippedSignal().remove(_deviceFlippedHandler);
        if (_collectionContext.isTopLevelElement()) {
            _collectionContext.getPublication().getChangedSignal().remove(_publicationCanUpdateChangeHandler);
            _collectionContext.getDrawerCollectionElement().getUnversionedReference().getChangedSignal().remove(_tlcCanUpdateChangeHandler);
        }

        if (_collection != null) {
            _purgeManager.unregisterPurgeBlocker(_collection, this, false, true);
        }
        if (_browseView != null) {
            _browseView.unload();
        }
    }

    /**
     * The constructor has just swapped in the current collection, so entering from below only
     * focuses.
     */
    private void onFocusFromBottomActivity() {
        onFocus();
    }

    /**
     * Coming back from an activity on top, the reference may point to a newer collection, so it is
     * swapped before focusing and a check is queued after.
     */
    private void onFocusFromTopActivity() {
        swapCollectionIfReferenceIsOutdated();
        onFocus();
        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    private void onFocusFromLateralStackNavigation() {
        // swap the collection if needed, focus, then check for a collection update
        swapCollectionIfReferenceIsOutdated();
        onFocus();
        _executor.execute(_checkForCollectionUpdateRunnable);
    }

    /**
     * Marks the view and layout manager as focused. Analytics are tracked on the executor because
     * that runnable waits on the ready latch.
     */
    private void onFocus() {
        _browseView.setIsOnFocus(true);
        ((BrowseViewLayoutManager)_browseView.getLayoutManager()).onFocus();
        _executor.execute(_trackAnalyticsRunnable);
    }

    private void onUnfocus() {
        _browseView.setIsOnFocus(false);
        ((BrowseViewLayoutManager)_browseView.getLayoutManager()).onUnfocus();
    }

    /**
     * Compares instances. After a real swap the matrix runnable is posted here, because a swap
     * with triggerUpdate false queues no updateCollection pass that would post it.
     */
    private void swapCollectionIfReferenceIsOutdated() {
        // if there is an updated collection, load the new  one
        FilteredCollection currentCollection = (FilteredCollection) _collectionElement.getUnversionedReference().getCurrent();
        if (currentCollection != _collection) {
            if (swapCollection(currentCollection, false)) {
                _threadUtils.runOnUiThread(_cardMatrixReadyRunnable);
            }
        }
    }

    /**
     * Main thread only. The first call snapshots the card views now laid out as the set to wait
     * for, and later layouts never add to it. The list already exists after an empty matrix, so
     * this is skipped then. Every call dispatches the finished layout signal.
     */
    public void onLayoutManagerLayoutChildrenFinished() {
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("This method is not thread safe. Call from main thread.");
        }

        if (_pendingCardViewDownloads == null) {
            int childCount = _layoutManager.getChildCount();

            // initialize with total number of cardviews, and remove completed ones as they download
            _pendingCardViewDownloads = new ArrayList<>();

            for (int i = 0; i < childCount; i++) {
                View child = _layoutManager.getChildAt(i);
                // discover the cardviews that are currently being displayed
                if (child instanceof CardView) {
                    final CardView cardView = (CardView) child;
                    _pendingCardViewDownloads.add(cardView);

                    // listen for when the cardview finishes downloading
                    cardView.setCardViewListener(new CardView.CardViewListener() {
                        @Override
                        public void onDownloadDone() {
                            synchronized (BrowseViewController.this) {
                                _pendingCardViewDownloads.remove(cardView);
                                checkIfDoneDownloadingInitialCardViews();
                            }
                        }
                    });

                    // The listener is set before this check, so a download that completes in
                    // between is still caught by one of the two paths.
                    if (cardView.isDownloadDone()) {
                        synchronized (this) {
                            _pendingCardViewDownloads.remove(cardView);
                            checkIfDoneDownloadingInitialCardViews();
                        }
                    }
                }
            }

            // check once more, in case all downloads already finished
            checkIfDoneDownloadingInitialCardViews();
        }

        _finishedLayoutSignal.dispatch(this);
    }

    /**
     * Synchronized on the controller, the same monitor the removals hold.
     */
    private synchronized void checkIfDoneDownloadingInitialCardViews() {
        if (_pendingCardViewDownloads != null && _pendingCardViewDownloads.isEmpty()) {
            onFinishedDownloading();
        }
    }


    @Override
    public Bundle onSaveInstanceState() {
        // The base class may return null, so a bundle is created whenever there is layout manager
        // state to store under "browse_view_layout_state".
        Bundle bundle = super.onSaveInstanceState();

        if (_layoutManager != null) {
            if (bundle == null) {
                bundle = new Bundle();
            }

            Parcelable state = _layoutManager.saveInstanceState();
            bundle.putParcelable("browse_view_layout_state", state);
        }

        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewController(%x).onSaveInstanceState(%x)", this.hashCode(), bundle.hashCode());
        return bundle;
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // Layout state is restored only when both the layout manager and a saved bundle are
        // present.
        super.onRestoreInstanceState(savedInstanceState);

        DpsLog.d(DpsLogCategory.BROWSE_VIEW, "BrowseViewController(%x).onRestoreInstanceState(%x)", this.hashCode(), savedInstanceState != null ? savedInstanceState.hashCode() : 0);

        if (_layoutManager != null && savedInstanceState != null) {
            Parcelable layoutManagerParcelable = savedInstanceState.getParcelable("browse_view_layout_state");
            _layoutManager.restoreInstanceState(layoutManagerParcelable);
        }
    }
}
