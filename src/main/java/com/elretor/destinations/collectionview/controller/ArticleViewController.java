/*
 * Drives how one article element of a collection shows: an update operation, a paywall, a
 * download-and-parse request, or a content controller whose view goes into the article view.
 * updateArticleDisplay makes that choice each time it runs. It runs only on the main thread and
 * does nothing once a content controller exists or the controller is destroyed. The signal
 * handlers for article, authentication, entitlement and operation-removal events post
 * _updateArticleContentRunnable to the UI thread, so every change ends in another pass through it.
 * Operation fields and _sharedResources can also be touched from download threads, so they are
 * guarded by synchronized(this). The purge blockers registered for the article and its shared
 * resources are released in unloadController. Most lifecycle, layout and state calls are forwarded
 * to the content controller once it exists.
 */
package com.elretor.destinations.collectionview.controller;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.LayoutType;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.view.ArticleView;
import com.elretor.destinations.collectionview.view.EntityView;
import com.elretor.destinations.collectionview.view.SplashScreenView;
import com.elretor.destinations.content.MemoryManager;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.enums.AccessState;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.vo.ManifestJsonDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationBucket;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.placeholder.peekaboo.PeekabooManager;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PerformanceLogger;
import com.elretor.destinations.utils.SharedResourceUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.CalledFromWrongThreadException;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

public class ArticleViewController extends AbstractEntityViewController {
    // // Static Variables
    // // ------------------------------------------------------------------
    // //
    private static final HashMap<OperationState, String> _splashScreenDownloadingTextMap
            = new HashMap<>();

    static {
        // Runs when the class loads and needs the application context to exist by then; any
        // operation state not put in the map, such as FAILED, has no text.
        Resources res = MainApplication.getAppContext().getResources();
        String downloadText = res.getString(R.string.downloading);
        _splashScreenDownloadingTextMap.put(OperationState.ACTIVE, downloadText);
        _splashScreenDownloadingTextMap.put(OperationState.COMPLETED, downloadText);
        _splashScreenDownloadingTextMap.put(OperationState.PAUSED,
                res.getString(R.string.download_paused));
    }

    // // Fields
    // // ------------------------------------------------------------------
    // //
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    PurgeManager _purgeManager;
    @Inject
    PeekabooManager _peekabooManager;
    @Inject
    OperationFactory _operationFactory;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    SharedResourceUtils _sharedResourceUtils;

    private final Article _article;
    /**
     * Built once in the constructor and returned by getView; the content controller's view is
     * added to it at index 0.
     */
    private final ArticleView _articleView;

    // shared resources of this article, each registered as a purge blocker
    private List<SharedResource> _sharedResources = null;

    // content controller
    private AbstractArticleContentViewController _contentController = null;

    /**
     * Cached here so a content controller created later gets the current distance and visibility.
     */
    private int _distanceFromFocusElement = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;

    // used for article updates
    private OperationList _articleUpdateOperation = null;

    /**
     * Non-null from the moment a download request is made until its removed handler or
     * cancelDownloadAndParse clears it; only read or written under synchronized(this).
     */
    private OperationBucket _downloadAndParseOperation = null;

    // needs to be volatile, because may be accessed on the download thread.
    private volatile boolean _needsArticleUpdate = true;

    // // Event handlers
    // // ------------------------------------------------------------------
    // //

    private final Runnable _updateArticleContentRunnable = new Runnable() {
        @Override
        public void run() {
            // updateArticleDisplay returns true only on the pass that creates a content
            // controller, so the memory manager is told to recompute its windows only then.
            if (updateArticleDisplay()) {
                _memoryManager.onLifecycleWindowsInvalidated();
            }
        }
    };

    /**
     * Runs when the article update operation leaves its list, possibly off the UI thread, so UI
     * work is posted or run on the UI thread.
     */
    private final Signal.Handler<Operation<OperationProgress>> _articleUpdateRemovedHandler =
            new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(Operation<OperationProgress> operation) {
                    OperationState state = operation.getState();
                    if (state == OperationState.COMPLETED) {
                        DpsLog.d(DpsLogCategory.ARTICLE_UPDATE,
                                "Article (%s) is updated.",
                                _article.getId());
                        // Clearing the flag first lets the posted pass reach the display branch
                        // instead of starting another update, unless the article is still a shell.
                        _needsArticleUpdate = false;
                        _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
                    } else if (state == OperationState.FAILED) {
                        // On failure the splash screen shows the operation's throwable, if a
                        // splash screen exists.
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getSplashScreenView() != null) {
                                    getSplashScreenView().setThrowable(
                                            operation.getThrowable());
                                }
                            }
                        });
                    }

                    // The field is cleared only once the operation reports done;
                    // updateArticleDisplay starts a new update only while the field is null, so
                    // this re-opens that path.
                    synchronized (ArticleViewController.this) {
                        if (_articleUpdateOperation != null && _articleUpdateOperation
                                .isDone()) {
                            _articleUpdateOperation.getRemovedSignal()
                                    .remove(_articleUpdateRemovedHandler);
                            _articleUpdateOperation = null;
                        }
                    }
                }
            };

    /**
     * Called both by the removed signal and directly from downloadAndParseArticle, so it can run
     * while the operation is still going; then neither state branch matches and cleanup depends on
     * isDone.
     */
    private final Signal.Handler<Operation<OperationProgress>> _downloadAndParseRemovedHandler =
            new Signal.Handler<Operation<OperationProgress>>() {
                @Override
                public void onDispatch(Operation<OperationProgress> operation) {

                    boolean cleanUpDownloadAndParseFlag = false;

                    OperationState state = operation.getState();

                    if (state == OperationState.COMPLETED) {
                        DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download completed: %s",
                                DpsLog.getName(_article));
                        DpsLog.d(DpsLogCategory.CONTENT_PROCESSING,
                                "Article (%s) is parsed and installed.",
                                _article.getId());
                        if (MainApplication.isPerformance()) {
                            PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD",
                                    "Article download for " +
                                            DpsLog.getName(_article) +
                                            PerformanceLogger.ENTITY_ID + _article.getEntityId());
                        }

                        // A destroyed controller neither records shared resources nor schedules a
                        // display pass.
                        if (!_isDestroyed) {
                            //  if controller is already destroyed, just do nothing
                            synchronized (ArticleViewController.this) {
                                // Only the first completion fills the list. Each resource is
                                // registered as a purge blocker for this controller, and
                                // unloadController unregisters the same list.
                                if (_sharedResources == null) {
                                    _sharedResources = new ArrayList<SharedResource>();
                                    // Assumes the finished operation is a
                                    // DynamicContentDownloadAndParseOperationBucket; any other
                                    // type throws ClassCastException here.
                                    Map<String, SharedResource> sharedResources =
                                            ((DynamicContentDownloadAndParseOperationBucket)
                                                    operation).getSharedResources();
                                    for (SharedResource sharedResource : sharedResources.values()) {
                                        _sharedResources.add(sharedResource);
                                        _purgeManager.registerPurgeBlocker(sharedResource,
                                                ArticleViewController.this, false);
                                    }
                                } else {
                                    DpsLog.d(DpsLogCategory.ARTICLE_CONTROLLER,
                                            "Shared resources were not null for article \"%s\"",
                                            _article.getId());
                                }
                            }

                            // Posted rather than called, because updateArticleDisplay throws
                            // CalledFromWrongThreadException off the main thread.
                            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
                        }
                    } else if (state == OperationState.FAILED) {
                        DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download failed: %s",
                                DpsLog.getName(_article));
                        if (MainApplication.isPerformance()) {
                            PerformanceLogger.endTimeStamp("ARTICLE_DOWNLOAD",
                                    "Article download for " + DpsLog.getName(_article) +
                                            PerformanceLogger.ENTITY_ID + _article.getEntityId());
                        }

                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getSplashScreenView() != null) {
                                    getSplashScreenView().setThrowable(
                                            operation.getThrowable());
                                }
                            }
                        });
                    }

                    // Shares the lock with downloadAndParseArticle and cancelDownloadAndParse. The
                    // flag lets onFinishedDownloading run after the lock is released when the
                    // signal dispatches this handler.
                    synchronized (ArticleViewController.this) {
                        if (_downloadAndParseOperation != null && _downloadAndParseOperation
                                .isDone()) {
                            _downloadAndParseOperation.getRemovedSignal()
                                    .remove(_downloadAndParseRemovedHandler);
                            _downloadAndParseOperation = null;
                            cleanUpDownloadAndParseFlag = true;
                        }
                    }

                    // Runs once per operation, because the field was nulled under the lock and the
                    // handler removed.
                    if (cleanUpDownloadAndParseFlag) {
                        onFinishedDownloading();
                    }
                }
            };

    /**
     * Registered on the content controller and also called directly with its current readiness
     * right after it is created.
     */
    private final Signal.Handler<Boolean> _articleContentReadyToDisplayHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(Boolean isReady) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // If the article is ready or there is no splash screen view, do the display
                    // update.
                    if (isReady || (getSplashScreenView() == null)) {
                        getCollectionElement().setReady(true);
                        DpsLog.i(DpsLogCategory.PERFORMANCE, "Article Rendered: %s",
                                _article.getTitle());
                        if (MainApplication.isPerformance()) {
                            PerformanceLogger.timeStamp("ARTICLE_RENDER",
                                    "Render of " + DpsLog.getName(_article) +
                                            PerformanceLogger.ENTITY_ID + _article.getEntityId());
                        }

                        hideSplashScreen(SplashScreenView.AnimationType.TWO_STAGE_FADE_AND_HIDE);
                        _collectionContext.getMeteringDwellManager()
                                .registerDisplayedElement(_collectionElement);
                        // Removing the handler keeps the ready and render steps and
                        // onFinishedLoading from repeating for this content controller.
                        _contentController.removeReadyToDisplayHandler(
                                _articleContentReadyToDisplayHandler);
                        onFinishedLoading();
                    }
                }
            });
        }
    };

    private final Signal.Handler<List<PropertyChange<Article>>> _articleChangeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes) {
            for (PropertyChange<Article> change : changes) {

                // Only accessState changes trigger a display pass; other article property changes
                // are ignored.
                if ("accessState".equals(change.getPropertyName())) {
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler = new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
        @Override
        public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
            for (PropertyChange<AuthenticationModel> change : data) {
                // Signing in with a non-FREE article forces an update: for example a PROTECTED
                // article gets _needsArticleUpdate set, and the next pass runs an update operation
                // if online. A sign-out only refreshes metrics.
                if ("isSignedIn".equals(change.getPropertyName())) {
                    _collectionEvents.updateMetrics(_collectionContext.getCollection());

                    if (_authenticationModel.isSignedIn() && _article
                            .getAccessState() != AccessState.FREE) {
                        _needsArticleUpdate = true;
                        _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
                    }
                } else if ("hasAuthentication".equals(change.getPropertyName())) {
                    _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
                }
            }
        }
    };

    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(List<String> data) {
            // Joins the article's and the collection's product IDs; for example data ["p1"],
            // article ["p2"], collection ["p1"] share "p1", so an update is forced.
            List<String> articleProductIds = new ArrayList<>(_article.getProductIds());
            articleProductIds.addAll(_collectionElement.getCollection().getProductIds());
            if (!Collections.disjoint(data, articleProductIds)) {
                _needsArticleUpdate = true;
                _collectionEvents.updateMetrics(_collectionContext.getCollection());

                _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
            }
        }
    };

    private final Signal.Handler<Boolean> _previewsDepletedHandler = new Signal.Handler<Boolean>() {
        @Override
        public void onDispatch(final Boolean previewsDepleted) {
            _threadUtils.runOnUiThread(new Runnable() {
                                           @Override
                                           public void run() {
                                               // Acts only when previews are depleted and the
                                               // article cannot preview. The download is cancelled
                                               // and any content controller is torn down, so a
                                               // later updateArticleDisplay can build the display
                                               // again.
                                               if ((previewsDepleted) && !_article.canPreview()) {
                                                   cancelDownloadAndParse();

                                                   if (_contentController != null) {
                                                       View contentView = _contentController.getView();
                                                       _articleView.removeView(contentView);
                                                       _collectionContext.getMeteringDwellManager().unregisterDisplayedElement(_collectionElement);

                                                       if (_collectionElement != null) {
                                                           _collectionElement.setReady(false);
                                                       }

                                                       _contentController.unloadController();
                                                       _contentController = null;

                                                       _memoryManager.onLifecycleWindowsInvalidated();
                                                   }
                                               }
                                           }
                                       }
            );
        }
    };

    // // Constructor
    // // ------------------------------------------------------------------
    // //
    ArticleViewController(final CollectionContext collectionContext,
                          final CollectionElement collectionElement,
                          final Article article,
                          int distanceFromFocusElement, int viewableElementIndex,
                          boolean visibleToUser,
                          boolean preventLoadingContent,
                          ViewFactory viewFactory,
                          BackgroundExecutor backgroundExecutor,
                          ThreadUtils threadUtils,
                          DeviceUtils deviceUtils,
                          SignalFactory signalFactory,
                          ArticleViewUtils articleViewUtils) {
        // visibleToUser is not passed to the superclass; this class keeps it in _visibleToUser.
        super(collectionContext, collectionElement, article, distanceFromFocusElement,
                viewableElementIndex,
                preventLoadingContent, viewFactory, backgroundExecutor, threadUtils, deviceUtils,
                signalFactory);

        if (collectionElement == null) {
            throw new IllegalArgumentException("Article must not be null");
        }

        // Must come before the uses of _purgeManager, _entitlementService, _sharedResourceUtils
        // and the other injected fields below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _distanceFromFocusElement = distanceFromFocusElement;
        _visibleToUser = visibleToUser;
        _articleView = _viewFactory.createArticleView(_collectionContext.getActivity());
        // Pairs with the unregisterPurgeBlocker call on _article in unloadController.
        _purgeManager.registerPurgeBlocker(_article, this, false);
        _article.getChangedSignal().add(_articleChangeHandler);
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _needsArticleUpdate = articleViewUtils.needsUpdateOperation
                (_article, _collectionElement.getCollection());

        _entitlementService.getPreviewsDepletedSignal().add(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);

        // The constructor itself runs the first display pass, so it must be called on the main
        // thread.
        updateArticleDisplay();
    }

    @Override
    public void setMaxDimensions(final Dimension maxDimension, int viewableElementIndex) {
        // The superclass runs first, and the content controller then gets _maxDimension rather
        // than the argument.
        super.setMaxDimensions(maxDimension, viewableElementIndex);

        if (_contentController != null) {
            _contentController.setMaxDimensions(_maxDimension, viewableElementIndex);
        }
    }

    /**
     * Must run on the main thread. It returns true only when this call creates the content
     * controller; every other path returns false. Posting it several times is harmless because of
     * the early return below.
     */
    boolean updateArticleDisplay() {
        boolean createdContentController = false;

        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must update display on main thread");
        }

        if (_contentController != null || _isDestroyed) {
            // If we have already created the content view, then we don't have to do anything.
            return false;
        }

        boolean hasNetwork = _networkUtils.isOnline();
        // Check to see if we need to do an article update first. If so, we don't try to display
        // the article yet.

        if (_article.isShell() || (_needsArticleUpdate && hasNetwork)) {
            // update the hosted article
            if (_articleUpdateOperation == null) {
                // At most one update operation runs at a time; while one exists, later passes in
                // this branch do nothing.
                showSplashScreen(true);

                // Turn off metering for the element as it is not ready.
                _collectionContext.getMeteringDwellManager()
                        .unregisterDisplayedElement(_collectionElement);

                _articleUpdateOperation = _operationFactory.createDynamicContentUpdateOperationList(
                        _article, _collectionElement.getCollection());

                if (getSplashScreenView() != null) {
                    getSplashScreenView().setOperation(_articleUpdateOperation, null);
                }

                _articleUpdateOperation.getRemovedSignal().add(_articleUpdateRemovedHandler);

                try {
                    // The operation was created just above, so a DoubleStartException is only
                    // logged.
                    _articleUpdateOperation.start(_backgroundExecutor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.wtf(DpsLogCategory.ARTICLE_UPDATE, e,
                            "We just created this Operation, it should not be possible to " +
                                    "double start it.");
                }
            }
        } else {
            AccessState accessState = _article.getAccessState();

            // First we check to see if we have a paywall.
            if ((_collectionElement.getCollection().isEntitled(!_networkUtils.isOnline())
                    || _article.isEntitled(!_networkUtils.isOnline())) ||
                    (accessState != AccessState.PROTECTED
                            && (accessState != AccessState.METERED
                            || _article.canPreview()))) {
                hidePaywall();

                // The article content is installed and its shared resource objects are downloaded.
                boolean articleContentReady = _article.isInstalled()
                        && _article.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS);

                // Then, we need to check to see if the content is ready for display.
                ManifestJsonDescriptor manifestDescriptor = _article.getManifestJson();
                // Content needs all four: installed, shared resource objects downloaded, a
                // manifest or sideloaded origin, and parsed.
                boolean allResourcesPresent = (articleContentReady && (manifestDescriptor != null
                        || _article.isSideloaded())) && _article.isParsed();

                if (allResourcesPresent && !_preventContentLoading) {
                    synchronized (this) {
                        // Shared resources are fetched once: a sideloaded article gets an empty
                        // list. A null result from getInstalledSharedResources marks content as
                        // not ready, which leads to a download below.
                        if (_sharedResources == null) {
                            if (_article.isSideloaded()) {
                                _sharedResources = new ArrayList<SharedResource>
                                        ();
                            } else {
                                _sharedResources = _sharedResourceUtils
                                        .getInstalledSharedResources(manifestDescriptor,
                                                this, hasNetwork, _purgeManager);
                                if (_sharedResources == null) {
                                    articleContentReady = false;
                                    allResourcesPresent = false;
                                }
                            }
                        }
                    }
                }

                if (allResourcesPresent && !_preventContentLoading) {
                    // If all the objects are ready, create the content view controller for the
                    // article.
                    DynamicContentContext context =
                            new DynamicContentContext(_collectionElement, _article,
                                    _sharedResources);
                    // The cached distance and visibility seed the new controller.
                    _contentController = _controllerFactory.createArticleContentViewController
                            (_collectionContext, context, _distanceFromFocusElement, _visibleToUser);
                    // Only HTML content controllers get showSplashScreen(false); other kinds leave
                    // the splash screen as it is.
                    if (_contentController instanceof HtmlArticleContentViewController) {
                        showSplashScreen(false);
                    }
                    // The direct dispatch with the current readiness covers content that was
                    // already ready before the handler was added.
                    _contentController.addReadyToDisplayHandler(_articleContentReadyToDisplayHandler);
                    _articleContentReadyToDisplayHandler
                            .onDispatch(_contentController.isReadyToDisplay());

                    _contentController.setMaxDimensions(_maxDimension, getViewableElementIndex());
                    // Index 0 puts the content view beneath any other child views of the article
                    // view.
                    _articleView.addView(_contentController.getView(), 0);
                    // The finished-layout signal fires on a later UI pass, after the view has been
                    // added.
                    _threadUtils.postOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // dispatch the finished layout signal on a later pass of the UI thread.
                            _finishedLayoutSignal.dispatch(ArticleViewController.this);
                        }
                    }, 0L, true);
                    return true;
                }

                // All objects are not ready. Display the splash screen and do the object download.
                if (!allResourcesPresent) {
                    // The splash screen is shown only when the article content itself is missing;
                    // if only shared resources are missing, the download still runs without
                    // showing it.
                    if (!articleContentReady) {
                        showSplashScreen(true);
                    }
                    // When content loading is prevented, downloadAndParseArticle does nothing.
                    downloadAndParseArticle();
                }
            } else {
                // Paywalled elements are taken out of metering.
                showPaywall();
                _collectionContext.getMeteringDwellManager()
                        .unregisterDisplayedElement(_collectionElement);
            }
        }
        return createdContentController;
    }

    // // Helper Methods
    // // --------------------------------------------------------------------------
    // //

    private void downloadAndParseArticle() {
        // Does nothing while content loading is prevented, and the timing start is skipped too.
        if (!_preventContentLoading) {
            DpsLog.i(DpsLogCategory.PERFORMANCE, "Article download started: %s",
                    DpsLog.getName(_article));
            if (MainApplication.isPerformance()) {
                PerformanceLogger.startTimeStamp("ARTICLE_DOWNLOAD",
                        "Article download for " + DpsLog.getName(_article) +
                                PerformanceLogger.ENTITY_ID + _article.getEntityId());
            }

            // Ensure the download and parse operation is not created more than once for this
            // controller.
            synchronized (this) {
                // The lock and null check mean a single request per outstanding operation. The
                // handler is called directly after adding it, in case the operation was removed
                // before the handler was attached. The handler's own synchronized(this) is fine
                // because Java monitors are reentrant.
                if (_downloadAndParseOperation == null) {
                    // Request the download and parse of the article.
                    _downloadAndParseOperation = (OperationBucket) _collectionContext
                            .getCollectionDownloadManager()
                            .requestArticleDownload(_collectionContext.getCollection(),
                                    _collectionElement, _article, getViewableElementIndex(), false);

                    _collectionContext.getMeteringDwellManager()
                            .unregisterDisplayedElement(_collectionElement);

                    // Attach an operation progress handler to the placeholder so that we
                    // can display progress on the progress wheel.
                    if (getSplashScreenView() != null) {
                        getSplashScreenView().setOperation(_downloadAndParseOperation,
                                _splashScreenDownloadingTextMap);
                    }
                    // add handler to signal download is complete
                    _downloadAndParseOperation.getRemovedSignal()
                            .add(_downloadAndParseRemovedHandler);
                    // in case the operation has already completed, just kick the handler to
                    // run
                    _downloadAndParseRemovedHandler.onDispatch(_downloadAndParseOperation);
                }
            }
        }
    }

    private void cancelDownloadAndParse() {
        // cancel any downloads currently in progress for this element
        synchronized (this) {
            if (_downloadAndParseOperation != null) {
                // The handler is detached first so the cancelled operation does not run the
                // completion logic.
                _downloadAndParseOperation.getRemovedSignal()
                        .remove(_downloadAndParseRemovedHandler);
                // The download manager is asked to cancel only an unfinished operation. Clearing
                // the field then allows a fresh request later.
                if (!_downloadAndParseOperation.isDone()) {
                    _collectionContext.getCollectionDownloadManager().cancelDownloadRequest(
                            _collectionElement);
                }
                _downloadAndParseOperation = null;
            }
        }
    }

    // // Overridden Methods
    // // ------------------------------------------------------------------
    // //
    @Override
    public void unloadController() {
        // Undoes what the constructor and downloads set up: signal handlers, metering, the
        // download, the content controller, and the purge blockers for the article and every
        // recorded shared resource.
        super.unloadController();

        _article.getChangedSignal().remove(_articleChangeHandler);
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getPreviewsDepletedSignal().remove(_previewsDepletedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);

        _collectionContext.getMeteringDwellManager()
                .unregisterDisplayedElement(_collectionElement);

        cancelDownloadAndParse();

        if (_contentController != null) {
            _contentController.unloadController();
        }

        _purgeManager.unregisterPurgeBlocker(_article, this, false, true);

        // Locked because the download handler can fill _sharedResources from another thread.
        synchronized (this) {
            if (_sharedResources != null) {
                for (SharedResource sharedResource : _sharedResources) {
                    _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
                }
                _sharedResources = null;
            }
        }
    }

    @Override
    void setDistanceFromFocusCollectionElement(int distanceFromFocusElement, boolean visibleToUser) {
        super.setDistanceFromFocusCollectionElement(distanceFromFocusElement, visibleToUser);
        // Cached for a controller created later. With no content controller yet, a display pass is
        // retried, since distance may affect loading.
        _distanceFromFocusElement = distanceFromFocusElement;
        _visibleToUser = visibleToUser;

        if (_contentController != null) {
            _contentController.setDistanceFromFocusArticle(distanceFromFocusElement,
                    visibleToUser);
        } else {
            // we did not have a content controller
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
        }
    }

    @Override
    public void setFragmentAdded(boolean fragmentAdded) {
        super.setFragmentAdded(fragmentAdded);
        if (_contentController != null) {
            _contentController.setFragmentAdded(fragmentAdded);
        }
    }

    @Override
    void updateFlattenedArticlePosition(int diff) {
        // Only horizontal layouts with a non-zero diff move the article: diff -1 gives LAST and
        // diff 2 gives FIRST.
        if (diff != 0 && _article.getLayoutPolicy() == LayoutType.HORIZONTAL) {
            NavigationController controller = _collectionContext.getNavigationController();
            NavigationController.ArticleBoundary edge = diff < 0 ?
                    NavigationController.ArticleBoundary.LAST
                    : NavigationController.ArticleBoundary.FIRST;
            controller.setArticlePosition(_collectionElement, edge);
        }
    }

    @Override
    void setImmediateVisibility(boolean visible) {
        super.setImmediateVisibility(visible);
        // Forwards only when visibility actually changes.
        if (_visibleToUser != visible) {
            _visibleToUser = visible;
            if (_contentController != null) {
                _contentController.setImmediateVisibility(visible);
            }
        }
    }

    @Override
    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    @Override
    void updateWindowSize(WindowSize windowSize) {
        // With no content controller, the element takes one vertical slice of the window.
        if (_contentController == null) {
            windowSize.consumeVerticalSlice();
        } else {
            _contentController.updateWindowSize(windowSize);
        }
    }

    @Override
    boolean addMemoryEstimate(WindowLocation location) {
        // Returns true when there is no content controller; otherwise the content controller's
        // result.
        return (_contentController == null || _contentController.addMemoryEstimate(location));
    }

    @Override
    void setContentLifecycle(WindowLocation distance, IContentLifecycle.LifecycleState state) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(distance, state);
        }
    }

    @Override
    boolean hasFinishedDownloading() {
        // Counts as downloaded once a content controller exists, since one is created only after
        // all resources are present.
        return (_contentController != null);
    }

    @Override
    boolean hasFinishedLoading() {
        // The ready flag is set by the ready-to-display handler and cleared when previews are
        // depleted.
        return (_collectionElement != null) && _collectionElement.isReady();
    }

    @Override
    void setPreventContentLoading(boolean preventLoading) {
        boolean wasPreview = _preventContentLoading;
        super.setPreventContentLoading(preventLoading);

        // Read before the superclass call so a true-to-false change can be seen; for example true
        // then false posts a display pass, while false then false does not.
        if (wasPreview && !preventLoading) {
            // content loading was re-enabled, so try to display the content.
            _threadUtils.postOnUiThread(_updateArticleContentRunnable, 0L, true);
        }
    }

    @Override
    protected String getSplashScreenTitle() {
        return _article.getTitle();
    }

    @Override
    protected String getPaywallTitle() {
        return _article.getTitle();
    }

    @Override
    protected String getAuthor() {
        return _article.getAuthor();
    }

    @Override
    public void setArticleScaleToDefault() {
        if (_contentController != null) {
            _contentController.setContentScaleToDefault();
        }
    }

    @Override
    public EntityView getView() {
        return _articleView;
    }

    @Override
    public Bundle onSaveInstanceState() {
        // The content controller's state is nested under "content_controller_state". A Bundle is
        // created if the superclass returned null; with no content controller, a null result from
        // the superclass is passed through.
        Bundle state = super.onSaveInstanceState();

        if (_contentController != null) {
            if (state == null) {
                state = new Bundle();
            }
            state.putBundle("content_controller_state", _contentController.onSaveInstanceState());
        }

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "ArticleViewController(%x).onSaveInstanceState" +
                        "(" +
                        "%x)", hashCode(), state == null ? 0 : state.hashCode()
        );
        return state;
    }

    @Override
    public void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "ArticleViewController(%x)" +
                        ".onRestoreInstanceState(%x)", hashCode(), bundle == null ? 0 : bundle
                .hashCode()
        );

        // Restores into the content controller only if one already exists; a bundle without the
        // nested key passes null to it.
        if (_contentController != null && bundle != null) {
            _contentController.onRestoreInstanceState(bundle.getBundle("content_controller_state"));
        }
    }
}
