/*
 * Resolves and shows one collection, then keeps its pager and content loading in step with the
 * focus. The constructor starts load(), which runs resolve() on the background executor (blocking
 * on refresh operations) and posts onResolved or onLoadFailed back to the UI thread. onResolved
 * builds the context and subscribes to scroll position changes. From then on every focus change
 * goes through the scroll position manager: the pager writes it, its change signal rebuilds the
 * entity window, and each rebuild posts one content lifecycle pass. Every asynchronous callback
 * checks _isDestroyed first, because results and signals can arrive after onDestroy.
 */
package com.elretor.destinations.collectionview.controller;

import android.os.Bundle;
import android.widget.Toast;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.CollectionFragment;
import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.collectionview.view.CollectionView;
import com.elretor.destinations.collectionview.view.SplashScreenView;
import com.elretor.destinations.content.MediaPlaybackManager;
import com.elretor.destinations.content.MemoryManager;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.CollectionScrollPosition;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationManager;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.download.ApplicationDownloadManager;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.operation.exceptions.ModelObjectException;
import com.elretor.destinations.placeholder.peekaboo.PeekabooManager;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;
import com.elretor.destinations.webview.DpsCordovaWebViewFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Drives one {@link CollectionFragment}: resolves the {@link LoadAt} into the collection to show,
 * creates its {@link CollectionContext}, keeps the window of entity view controllers around the
 * focus element (distance -2..2) inside the {@link CollectionView} pager, follows focus changes in
 * both directions (user swipes and navigation) and runs the content lifecycle passes that hand the
 * {@link WindowLocation} states to the controllers.
 * <p>
 * Must be created and used on the main thread; the LoadAt is resolved on the background executor.
 */
public class CollectionViewController {

    // region Injected

    @Inject
    BackgroundExecutor _executor;
    @Inject
    EntityFactory _entityFactory;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MediaPlaybackManager _mediaManager;
    @Inject
    PeekabooManager _peekabooManager;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    CollectionViewUtils _collectionViewUtils;
    @Inject
    ApplicationDownloadManager _applicationDownloadManager;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    DpsCordovaWebViewFactory _webViewFactory;
    @Inject
    PinManager _pinManager;
    @Inject
    OperationManager _operationManager;
    /**
     * Used only to download and parse the articles.json of a phonegap server.
     */
    @Inject
    OperationFactory _operationFactory;

    // endregion

    // region Members

    private final CollectionActivity _activity;
    /**
     * May be null; setFragmentAdded checks it before handing the focus content back to the HUD.
     */
    private final HudViewController _hudViewController;
    private final CollectionFragment _fragment;
    private final CollectionView _collectionView;
    /**
     * Null means the publication's top-level content; every retry of load() resolves this same
     * value again.
     */
    private final LoadAt _loadAt;

    /**
     * Set once, on the UI thread, by onResolved; the window and lifecycle code do nothing while it
     * is null.
     */
    private CollectionContext _collectionContext = null;
    /**
     * Taken from the context in the same step as the context itself, so the two are null or
     * non-null together.
     */
    private CollectionScrollPositionManager _scrollPositionManager = null;

    /** The entity controllers of the window, in viewable order. */
    private final Map<CollectionElement, AbstractEntityViewController> _controllers = new LinkedHashMap<>();
    /**
     * The element at the clamped focus index after the last window update; null when nothing is
     * viewable and after onDestroy. It is the key for finding the focus controller in
     * _controllers.
     */
    private CollectionElement _focusElement = null;

    /** Saved controller states by element id, applied when the controller is created. */
    private Bundle _savedControllerStates = null;

    /**
     * Non-null from showLoadingSplash until hideLoadingSplash; runAndWait reads it on the UI
     * thread to show the running operation.
     */
    private SplashScreenView _splashScreenView = null;
    /**
     * Together with _loadFailed, lets the invalidate handler start a retry only when the last load
     * failed and none is running.
     */
    private boolean _isLoading = false;
    private boolean _loadFailed = false;

    /**
     * The focus element counts as visible only while both this and _isFragmentAdded are true.
     */
    private boolean _isStarted = false;
    private boolean _isFragmentAdded = true;
    private boolean _isDestroyed = false;

    // endregion

    public CollectionViewController(CollectionActivity activity, HudViewController hudViewController,
            CollectionFragment fragment, CollectionView collectionView, LoadAt loadAt) {
        // Runs first because the calls below already use the injected _memoryManager,
        // _webViewFactory and _executor.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _activity = activity;
        _hudViewController = hudViewController;
        _fragment = fragment;
        _collectionView = collectionView;
        _loadAt = loadAt;

        // Set before loading; the listener ignores pages until the scroll position manager exists.
        _collectionView.setPageListener(_pageListener);
        // One handler serves both memory signals; onDestroy removes it from both.
        _memoryManager.getInvalidateReservedMemorySignal().add(_invalidateHandler);
        _memoryManager.getOutOfMemorySignal().add(_invalidateHandler);

        // Done here, so it precedes every entity controller, which only onResolved creates after
        // the posted result arrives.
        _webViewFactory.prime(activity);

        // Returns at once; the result reaches onResolved or onLoadFailed through a UI-thread post.
        load();
    }

    // region Public API (CollectionFragment)

    /**
     * Null until the LoadAt has been resolved.
     */
    public CollectionContext getCollectionContext() {
        return _collectionContext;
    }

    public void onStart() {
        // New controllers read this flag through isFocusVisible in updateEntityWindow; the call
        // below updates the existing focus controller.
        _isStarted = true;
        updateFocusVisibility();
    }

    public void onResume() {
        // Only schedules a lifecycle pass; the controllers are not called directly.
        requestLifecycleUpdate();
    }

    public void onPause() {
        // Skipped while resolving, because the context does not exist yet.
        if (_collectionContext != null) {
            _collectionContext.getCollectionElement().backgroundPersist();
        }
    }

    public void onStop() {
        // The focus controller is told it is no longer immediately visible; the other controllers
        // are not touched.
        _isStarted = false;
        updateFocusVisibility();
    }

    /**
     * The fragment went onto the back stack (false) or came back from it (true).
     */
    public void setFragmentAdded(boolean isFragmentAdded) {
        // Controllers created later while this is false get setFragmentAdded(false) in
        // updateEntityWindow, so the whole window stays consistent.
        _isFragmentAdded = isFragmentAdded;
        for (AbstractEntityViewController controller : _controllers.values()) {
            controller.setFragmentAdded(isFragmentAdded);
        }
        updateFocusVisibility();

        // Coming back: the HUD shows this fragment's focus content again.
        AbstractEntityViewController focusController = _controllers.get(_focusElement);
        // On return from the back stack the HUD gets the focus element and its content again;
        // nothing happens when there is no focus controller.
        if (isFragmentAdded && focusController != null && _hudViewController != null) {
            _hudViewController.setFocusContent(focusController.getCollectionElement(),
                    focusController.getContentElement());
        }
    }

    public Bundle onSaveInstanceState() {
        Bundle state = new Bundle();
        // Saved states not yet applied (their controllers were never created) are copied first, so
        // they survive another save.
        if (_savedControllerStates != null) {
            state.putAll(_savedControllerStates);
        }
        // Live controller states go in after, replacing any entry with the same key. Example: old
        // entries for ids 7 and 9, live controller for 9 in the window: the result holds the old 7
        // and the current 9.
        for (Map.Entry<CollectionElement, AbstractEntityViewController> entry : _controllers.entrySet()) {
            Bundle controllerState = entry.getValue().onSaveInstanceState();
            if (controllerState != null) {
                state.putBundle(getStateKey(entry.getKey()), controllerState);
            }
        }
        return state;
    }

    public void onRestoreInstanceState(Bundle savedState) {
        // Kept for controllers created later; the fragment calls this right after construction,
        // when _controllers is still empty, so states are normally applied in updateEntityWindow.
        _savedControllerStates = savedState;
        if (savedState != null) {
            // Each restore removes its key, so a state is applied to at most one controller, once.
            for (Map.Entry<CollectionElement, AbstractEntityViewController> entry : _controllers.entrySet()) {
                restoreControllerState(entry.getKey(), entry.getValue());
            }
        }
    }

    public void onDestroy() {
        // Makes repeated calls harmless; the flag also stops the posted callbacks that arrive
        // later.
        if (_isDestroyed) {
            return;
        }
        _isDestroyed = true;

        // A pass already posted must not run on a destroyed controller.
        _threadUtils.removeUiThreadRunnable(_lifecycleUpdateRunnable);
        _memoryManager.getInvalidateReservedMemorySignal().remove(_invalidateHandler);
        _memoryManager.getOutOfMemorySignal().remove(_invalidateHandler);
        // The pager stops reporting page changes to this controller.
        _collectionView.setPageListener(null);

        // Every window controller loses its handlers and its view before the map is cleared.
        for (AbstractEntityViewController controller : _controllers.values()) {
            unloadEntityController(controller);
        }
        _controllers.clear();
        _focusElement = null;

        // The splash stays as an overlay but no longer shows an operation.
        if (_splashScreenView != null) {
            _splashScreenView.setOperation(null, null);
        }

        // The scroll position manager exists whenever the context does, since onResolved sets both
        // together.
        if (_collectionContext != null) {
            _scrollPositionManager.getPositionChangedSignal().remove(_positionChangedHandler);
            _collectionContext.onDestroy();
        }
    }

    // endregion

    // region Loading

    private void load() {
        // The flags are reset so the invalidate handler does not start a second load while this
        // one runs.
        _isLoading = true;
        _loadFailed = false;
        showLoadingSplash();
        // Resolving may block on network refreshes, so it never runs on the UI thread.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Throws on any failure, including a NOT_FOUND DistributionException or a
                    // FailedOperationException from runAndWait.
                    final Resolution resolution = resolve(_loadAt);
                    // onResolved creates the context and touches views, so it must run on the UI
                    // thread.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onResolved(resolution);
                        }
                    });
                } catch (final Throwable t) {
                    // Any Throwable, including errors, is logged and turned into onLoadFailed on
                    // the UI thread.
                    DpsLog.e(DpsLogCategory.VIEW_CONTROLLER, t, "Failed to load %s", _loadAt);
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLoadFailed(t);
                        }
                    });
                }
            }
        });
    }

    private void showLoadingSplash() {
        // On a retry the existing splash is reused and only made visible again.
        if (_splashScreenView == null) {
            _splashScreenView = _viewFactory.createSplashScreenView(_activity, _collectionView);
            _collectionView.addOverlayView(_splashScreenView);
        }
        _splashScreenView.setVisibility(android.view.View.VISIBLE);
    }

    private void hideLoadingSplash() {
        if (_splashScreenView != null) {
            // The operation is cleared before removal so the splash stops following it.
            _splashScreenView.setOperation(null, null);
            _collectionView.removeOverlayView(_splashScreenView);
            _splashScreenView = null;
        }
    }

    private void onResolved(Resolution resolution) {
        // Cleared even for a destroyed controller; the result is then simply dropped.
        _isLoading = false;
        if (_isDestroyed) {
            return;
        }

        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "CollectionViewController(%x) showing %s", hashCode(),
                resolution.element.getContentElement().getName());

        // The drawer element and the direct-open flag decide how the context and its scroll
        // position manager treat the stored position.
        _collectionContext = _controllerFactory.createCollectionContext(_activity, _hudViewController,
                resolution.element, MainApplication.getPublication(), resolution.drawerElement, _fragment,
                _applicationDownloadManager, resolution.isDirectOpenTo);
        // Taken from the pager now; onPageDimensionChanged passes later changes on.
        _collectionContext.setTargetDimension(_collectionView.getPageDimension());
        _scrollPositionManager = _collectionContext.getScrollPositionManager();
        // Removed again in onDestroy; position changes from here on drive updateEntityWindow.
        _scrollPositionManager.getPositionChangedSignal().add(_positionChangedHandler);
        // Swiping is allowed only when the shown collection enables horizontal navigation.
        _collectionView.setPagingEnabled(_collectionContext.getDisplayedCollection().isHorizontalNavigationEnabled());

        hideLoadingSplash();
        // Forced, so the first focus element is treated as a focus change even though
        // _focusElement may already match.
        updateEntityWindow(true);
        // Jumps without animation to the stored focus index.
        _collectionView.scrollToPage(_scrollPositionManager.getScrollPosition().getFocusIndex(), false);

        // An article target may name a page or an anchor.
        if (resolution.articleFragment != null && _focusElement != null) {
            // Runs after the window update, because the fragment is applied to the focus element
            // that update chose.
            _collectionContext.getNavigationController().handleFragment(_focusElement,
                    resolution.articleFragment, false);
        }

        // Called last, so the fragment and activity see a context whose window is already built.
        _fragment.onCollectionContextCreated(_collectionContext);
    }

    private void onLoadFailed(Throwable t) {
        _isLoading = false;
        // Read by _invalidateHandler, which then retries the load.
        _loadFailed = true;
        if (_isDestroyed) {
            return;
        }
        // A failed refresh is already shown by the splash (message and retry button); anything
        // else is reported here. Retry goes through the memory manager's invalidate signal.
        if (!(t instanceof FailedOperationException)) {
            String message;
            if (t instanceof DistributionException) {
                // Both exception types carry their own user-facing text; any other throwable gets
                // the generic download failure string.
                message = ((DistributionException) t).getUserFacingErrorMessage();
            } else if (t instanceof ModelObjectException) {
                message = ((ModelObjectException) t).getUserFacingErrorMessage();
            } else {
                message = _activity.getString(R.string.download_failed);
            }
            Toast.makeText(_activity, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Thrown when an operation run while resolving did not complete; the splash shows it.
     */
    private static class FailedOperationException extends Exception {
        FailedOperationException(Operation<?> operation) {
            // The message holds the operation and its final state; the cause is whatever throwable
            // the operation recorded.
            super("Operation did not complete: " + operation + " " + operation.getState(), operation.getThrowable());
        }
    }

    /**
     * What the fragment shows: the collection element whose collection becomes the pager, the
     * drawer (top-level) element, and how the scroll position manager treats the stored position.
     */
    private static class Resolution {
        /**
         * Set by every branch of the switch in resolve, so never null when resolve returns.
         */
        CollectionElement element;
        /**
         * The top-level element unless the LoadAt names another top-level element that exists.
         */
        CollectionElement drawerElement;
        /**
         * True for DIRECT element loads and whenever a child target was stored as the scroll
         * position.
         */
        boolean isDirectOpenTo = false;
        /**
         * Only set for article child targets in resolveTargets; onResolved applies it to the focus
         * element.
         */
        String articleFragment = null;
    }

    /**
     * Runs on the background executor.
     */
    private Resolution resolve(LoadAt loadAt) throws Throwable {
        UnversionedReference<Publication> publicationRef = MainApplication.getPublication();
        // May refresh the publication and block until that completes.
        CollectionElement topLevelElement = getTopLevelContent(publicationRef);

        Resolution resolution = new Resolution();
        resolution.drawerElement = topLevelElement;
        // The drawer override is applied only when an id is given and differs from the top-level
        // element's id.
        if (loadAt != null && loadAt.getTopLevelCollectionElementId() != null
                && loadAt.getTopLevelCollectionElementId() != topLevelElement.getId()) {
            CollectionElement drawerElement = queryElement(loadAt.getTopLevelCollectionElementId());
            // An unknown or negative id keeps the top-level element as drawer instead of failing.
            if (drawerElement != null) {
                resolution.drawerElement = drawerElement;
            }
        }

        // A null LoadAt behaves as LOAD_VIA_TOP_LEVEL_CONTENT.
        LoadAt.Type type = (loadAt == null) ? LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT : loadAt.getType();
        switch (type) {
            case LOAD_VIA_TOP_LEVEL_CONTENT:
                // Both fields point at the same element, so the second ensureCollectionLoaded
                // below is skipped.
                resolution.element = topLevelElement;
                resolution.drawerElement = topLevelElement;
                break;

            case LOAD_VIA_ELEMENT_ID_DIRECT:
            case LOAD_VIA_ELEMENT_ID_INDIRECT:
                // Fails with NOT_FOUND when the id is unknown or its content is not a collection.
                resolution.element = getElement(loadAt.getCollectionElementId(), resolution.drawerElement);
                // DIRECT opens the parent at the child its scroll position was set to.
                resolution.isDirectOpenTo = (type == LoadAt.Type.LOAD_VIA_ELEMENT_ID_DIRECT);
                break;

            case LOAD_VIA_FIND_ELEMENT:
            case LOAD_VIA_GET_ENTITY:
            case LOAD_VIA_LOCAL_CACHE:
                // The three types differ only in the type handed to the collection's loadAtSync.
                resolveTargets(loadAt, type, resolution);
                break;

            case LOAD_VIA_SEARCH:
            case LOAD_VIA_SEARCH_RESULT:
                // Search runs against the current publication object.
                resolveSearch(loadAt, type, publicationRef.getCurrent(), resolution);
                break;

            case LOAD_VIA_PHONEGAP_SERVER:
                resolvePhonegapServer(loadAt, resolution);
                break;

            default:
                // Every type not listed above ends the load as a NOT_FOUND failure.
                throw new DistributionException(ViewerExceptionCode.NOT_FOUND,
                        "Unsupported load type " + type, null, null, -1);
        }

        // Holder collections are sideloaded and already have elements, so they are never refreshed
        // here.
        ensureCollectionLoaded(resolution.element);
        // The drawer (DrawerAdapter) lists the drawer collection's leading chunk, so that
        // collection needs its elements too when another element is shown.
        if (resolution.drawerElement != resolution.element) {
            // Compared by reference; the same object is not loaded twice.
            ensureCollectionLoaded(resolution.drawerElement);
        }
        return resolution;
    }

    private CollectionElement getTopLevelContent(UnversionedReference<Publication> publicationRef) throws Throwable {
        Publication publication = publicationRef.getCurrent();
        // A shell publication or one without top-level content is refreshed first, and the current
        // publication is read through the reference again afterwards.
        if (Boolean.TRUE.equals(publication.isShell()) || publication.getTopLevelContent() == null) {
            runAndWait(publication.refresh());
            publication = publicationRef.getCurrent();
        }

        CollectionElement topLevelElement = publication.getTopLevelContent();
        // Still missing after the refresh ends the load with NOT_FOUND.
        if (topLevelElement == null) {
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND,
                    "Publication has no top-level content", null, null, -1);
        }
        return topLevelElement;
    }

    private CollectionElement queryElement(Integer id) throws SQLException {
        // Null and negative ids return null without a query, which callers turn into a fallback or
        // a NOT_FOUND.
        if (id == null || id < 0) {
            return null;
        }
        // Looks up the stored row by id; callers treat a null result as not found.
        return CollectionElement.getDao().queryForId(id);
    }

    /**
     * The element with the given id; the drawer element itself when the id is its own, so that
     * the context recognises the top level.
     */
    private CollectionElement getElement(Integer id, CollectionElement drawerElement) throws Throwable {
        // Returns the drawer instance itself, not a fresh query result, so the context can compare
        // it with its drawer element.
        if (id != null && id == drawerElement.getId()) {
            return drawerElement;
        }
        CollectionElement element = queryElement(id);
        // A missing element and a non-collection element fail the same way.
        if (element == null || !(element.getContentElement() instanceof Collection)) {
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND,
                    "No collection element " + id, null, null, -1);
        }
        return element;
    }

    /**
     * FIND_ELEMENT / GET_ENTITY / LOCAL_CACHE: starting from the element the link was followed in,
     * open the parent target's collection (when it names another collection) and focus the child
     * target inside it.
     */
    private void resolveTargets(LoadAt loadAt, LoadAt.Type type, Resolution resolution) throws Throwable {
        // The element the link was followed in; the targets are searched relative to it.
        CollectionElement element = getElement(loadAt.getCollectionElementId(), resolution.drawerElement);
        LoadAt.CollectionTarget parentTarget = loadAt.getParentTarget();
        LoadAt.Target childTarget = loadAt.getChildTarget();

        // The parent target is looked up only when its name, compared ignoring case, differs from
        // the current element's content name; otherwise the current element already is the parent.
        if (parentTarget != null
                && !parentTarget.name.equalsIgnoreCase(element.getContentElement().getName())) {
            // The collection is first asked to load at the target, so the chunk holding it is
            // present for the search below.
            Collection collection = ensureCollectionLoaded(element);
            collection.loadAtSync(new LoadAtTarget(type, parentTarget));
            CollectionElement parentElement = findElement(collection, parentTarget);
            if (parentElement == null) {
                throw new DistributionException(ViewerExceptionCode.NOT_FOUND,
                        "Collection not found: " + parentTarget.name, null, null, -1);
            }
            // From here the child target is searched in the parent target's collection.
            element = parentElement;
        }

        if (childTarget != null) {
            Collection collection = ensureCollectionLoaded(element);
            collection.loadAtSync(new LoadAtTarget(type, childTarget));
            // The child must exist in the loaded chunks, else the load fails with NOT_FOUND.
            if (findElement(collection, childTarget) == null) {
                throw new DistributionException(ViewerExceptionCode.NOT_FOUND,
                        "Content not found: " + childTarget.name, null, null, -1);
            }
            // Stored as the scroll position, so the context opens at the child; the flag below
            // tells it to keep that position.
            focusChild(element, childTarget);
            resolution.isDirectOpenTo = true;
            if (childTarget instanceof LoadAt.ArticleTarget) {
                // Carries the page or anchor part of an article link to onResolved.
                resolution.articleFragment = ((LoadAt.ArticleTarget) childTarget).fragment;
            }
        }

        resolution.element = element;
    }

    /**
     * SEARCH shows the results as a browse page (a one-element holder collection around the search
     * collection); SEARCH_RESULT opens the search collection itself, focused on the chosen result.
     */
    private void resolveSearch(LoadAt loadAt, LoadAt.Type type, Publication publication,
            Resolution resolution) throws Throwable {
        String keyword = loadAt.getSearchString();
        String searchHref = publication.getSearchHref();
        if (keyword == null || searchHref == null) {
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND,
                    "Search is not available", null, null, -1);
        }

        CollectionDescriptor descriptor = new CollectionDescriptor();
        // A shell search collection; the refresh below fills it with the results.
        descriptor.isShell = true;
        descriptor.isSearch = true;
        descriptor.searchKeyword = keyword;
        descriptor.selfHref = expandSearchHref(searchHref, keyword);
        // The id equals the expanded href, so the same keyword always gives the same id.
        descriptor.entityId = descriptor.selfHref;
        descriptor.name = keyword;
        descriptor.publicationId = publication.getId();

        FilteredCollection search = _entityFactory.createSearch(descriptor);
        // Blocks until the search finished; a failed search ends the load.
        runAndWait(search.refresh());

        if (type == LoadAt.Type.LOAD_VIA_SEARCH) {
            // The holder's only element is the search collection, so the pager shows a single
            // browse page.
            resolution.element = createHolderElement(descriptor.selfHref,
                    Collections.<ContentElement<?>>singletonList(search));
        } else {
            // A standalone element with no parent collection, at position 0.
            CollectionElement searchElement = _entityFactory.createCollectionElementForSideloading(
                    null, search, 0, 0);
            LoadAt.Target childTarget = loadAt.getChildTarget();
            // Without a child target the search collection opens at its stored position.
            if (childTarget != null) {
                focusChild(searchElement, childTarget);
                resolution.isDirectOpenTo = true;
            }
            resolution.element = searchElement;
        }
    }

    /**
     * Expands the publication's search link template ("...{?q}") with the keyword.
     */
    private static String expandSearchHref(String template, String keyword) throws UnsupportedEncodingException {
        // The keyword is form-encoded. Example: template "/search{?q}" with "new york" gives
        // "/search?q=new+york".
        String query = "q=" + URLEncoder.encode(keyword, "UTF-8");
        if (template.contains("{?q}")) {
            return template.replace("{?q}", "?" + query);
        }
        // Without the placeholder the query is appended: "/search?lang=en" gives
        // "/search?lang=en&q=new+york", "/search" gives "/search?q=new+york".
        return template + (template.contains("?") ? "&" : "?") + query;
    }

    /**
     * PHONEGAP_SERVER: the articles listed by the server's articles.json, shown in a collection of
     * their own.
     */
    private void resolvePhonegapServer(LoadAt loadAt, Resolution resolution) throws Throwable {
        ArrayList<ArticleDescriptor> descriptors = loadAt.getArticleDescriptors();
        // Descriptors carried by the LoadAt win; only when there are none are they downloaded,
        // blocking this background thread.
        if (descriptors == null && loadAt.getPhonegapServer() != null) {
            descriptors = _operationFactory.createDownloadAndParseArticlesJsonOperation()
                    .execute(loadAt.getPhonegapServer());
        }
        // No descriptors or an empty list ends the load with NOT_FOUND.
        if (descriptors == null || descriptors.isEmpty()) {
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND,
                    "No articles from " + loadAt.getPhonegapServer(), null, null, -1);
        }

        List<ContentElement<?>> articles = new ArrayList<>();
        for (ArticleDescriptor descriptor : descriptors) {
            // Served from the dev server's folders, not the delivery service: never looked up in
            // or persisted to the database.
            descriptor.isSideloaded = true;
            // One article per descriptor, in the order the descriptors are listed.
            articles.add(_entityFactory.getOrCreateArticle(descriptor));
        }
        // The prefix keeps the holder's id apart from search holders, whose id is the search href.
        resolution.element = createHolderElement("phonegap:" + loadAt.getPhonegapServer(), articles);
    }

    /**
     * A local (not persisted) collection with the given content as its elements, and an element
     * to show it with.
     */
    private CollectionElement createHolderElement(String id, List<ContentElement<?>> contents) {
        CollectionDescriptor descriptor = new CollectionDescriptor();
        // Not a shell and sideloaded, so ensureCollectionLoaded never refreshes it.
        descriptor.isShell = false;
        descriptor.isSideloaded = true;
        descriptor.selfHref = id;
        descriptor.entityId = id;
        descriptor.name = id;
        Collection holder = _entityFactory.getOrCreateCollection(descriptor);

        List<CollectionElement> elements = new ArrayList<>();
        // Each content gets the index it has in the list, so the pager order follows the list.
        for (int i = 0; i < contents.size(); i++) {
            elements.add(_entityFactory.createCollectionElementForSideloading(holder, contents.get(i), 0, i));
        }
        // Gives the holder its elements, so its leading chunk check passes.
        holder.setSideloadedCollectionElements(elements);

        // The returned element has no parent collection; its content is the holder.
        return _entityFactory.createCollectionElementForSideloading(null, holder, 0, 0);
    }

    /**
     * Makes sure the element's collection has its elements; a shell collection or one without
     * chunks is refreshed first.
     */
    private Collection ensureCollectionLoaded(CollectionElement element) throws Throwable {
        // Only collection content can become a pager.
        ContentElement<?> content = element.getContentElement();
        if (!(content instanceof Collection)) {
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND,
                    "Element " + element.getId() + " is not a collection", null, null, -1);
        }
        Collection collection = (Collection) content;
        // A sideloaded collection is never refreshed, even when it is a shell or has no chunks.
        if ((Boolean.TRUE.equals(collection.isShell()) || collection.getLeadingChunk() == null)
                && !collection.isSideloaded()) {
            runAndWait(collection.refresh());
            // The content is read from the element again after the refresh instead of reusing the
            // old object.
            collection = (Collection) element.getContentElement();
        }
        // An empty collection ends the load with NOT_FOUND.
        if (collection.getLeadingChunk() == null) {
            throw new DistributionException(ViewerExceptionCode.NOT_FOUND,
                    "Collection has no elements: " + collection.getName(), null, null, -1);
        }
        return collection;
    }

    private static CollectionElement findElement(Collection collection, LoadAt.Target target) {
        // Linear scan over all loaded chunks; the first match wins.
        for (ISignalingPagedChunk chunk : collection.getChunks().getChunks()) {
            for (CollectionElement element : chunk.getElementsClone()) {
                ContentElement<?> content = element.getContentElement();
                // Names must match exactly, and the kind too: an ARTICLE target matches only
                // Article content, any other target only non-article content.
                if (content != null && target.name.equals(content.getName())
                        && ((target.type == LoadAt.TargetType.ARTICLE) == (content instanceof Article))) {
                    return element;
                }
            }
        }
        return null;
    }

    /**
     * Stores the child as the element's scroll position, which the scroll position manager opens
     * at.
     */
    private void focusChild(CollectionElement element, LoadAt.Target childTarget) {
        // The scroll position names the child, and the descriptor names this controller as the
        // caller.
        element.setScrollPosition(new CollectionScrollPosition(childTarget.name),
                new NavigationController.ScrollDescriptor(this, false), false);
    }

    /**
     * Starts the operation if needed, shows it on the splash and blocks until it is done.
     */
    private void runAndWait(final Operation<?> operation) throws Throwable {
        // A null operation means there is nothing to wait for.
        if (operation == null) {
            return;
        }
        // resolve runs off the UI thread, so the splash update is posted; it may appear after the
        // wait has begun.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_splashScreenView != null) {
                    _splashScreenView.setOperation(operation, null);
                }
            }
        });
        // Blocks the background thread until the operation ends.
        operation.waitForCompletion();
        // Any final state other than COMPLETED becomes a FailedOperationException, which the
        // splash already shows.
        if (operation.getState() != OperationState.COMPLETED) {
            throw new FailedOperationException(operation);
        }
    }

    // endregion

    // region Entity window

    /**
     * Creates the controllers for the elements within distance 2 of the focus element, unloads the
     * ones that left, places the views in the pager and updates distances and visibility.
     */
    private void updateEntityWindow(boolean forceFocusUpdate) {
        // Pager events and position changes can arrive before the context exists or after
        // onDestroy.
        if (_collectionContext == null || _isDestroyed) {
            return;
        }

        CollectionScrollPosition position = _scrollPositionManager.getScrollPosition();
        List<CollectionElement> viewableElements = position.getViewableElements();
        int count = viewableElements.size();
        // The focus index is clamped to the viewable range. Example: 5 elements and index 7 give
        // 4; 0 elements give 0 and a null focus element.
        int focusIndex = Math.max(0, Math.min(count - 1, position.getFocusIndex()));
        CollectionElement newFocusElement = count > 0 ? viewableElements.get(focusIndex) : null;
        // A forced update counts as a focus change even when the focus element stayed the same.
        boolean focusChanged = forceFocusUpdate || newFocusElement != _focusElement;

        // Both lookups happen before the window is rebuilt, so the old focus controller is still
        // found.
        AbstractEntityViewController oldFocusController = _controllers.get(_focusElement);
        AbstractEntityViewController focusController = _controllers.get(newFocusElement);
        // False when the new focus controller is about to be created, so neighbours created in
        // this pass start with content loading prevented.
        boolean focusFinishedLoading = focusController != null && focusController.hasFinishedLoading();
        boolean visible = isFocusVisible();
        Dimension pageDimension = _collectionView.getPageDimension();

        // The pager always gets the full count, not only the window.
        _collectionView.setPageCount(count);

        Map<CollectionElement, AbstractEntityViewController> window = new LinkedHashMap<>();
        Map<CollectionElement, Integer> indices = new LinkedHashMap<>();
        // Example: focus index 1 of 10 gives indices 0 to 3, distances -1 to 2.
        int first = Math.max(0, focusIndex - WindowSize.MAX_DISTANCE);
        int last = Math.min(count - 1, focusIndex + WindowSize.MAX_DISTANCE);
        for (int i = first; i <= last; i++) {
            CollectionElement element = viewableElements.get(i);
            int distance = i - focusIndex;
            // Removed from _controllers, so after the loop only the controllers that left the
            // window remain there.
            AbstractEntityViewController controller = _controllers.remove(element);
            boolean created = false;
            if (controller == null) {
                // New controllers get their distance and index, immediate visibility only for the
                // focus element, and prevented loading for neighbours while the focus element is
                // still loading.
                controller = _controllerFactory.createEntityViewController(_collectionContext, element,
                        distance, i, distance == 0 && visible, distance != 0 && !focusFinishedLoading);
                // Both handlers are removed again in unloadEntityController.
                controller.getFinishedLoadingSignal().add(_finishedLoadingHandler);
                controller.getFinishedLayoutSignal().add(_finishedLayoutHandler);
                // A controller created while the fragment is on the back stack must not act as
                // visible.
                if (!_isFragmentAdded) {
                    controller.setFragmentAdded(false);
                }
                // A saved state for this element, if any, is applied and then dropped.
                restoreControllerState(element, controller);
                created = true;
            }
            // Sizes are passed on every update, both for kept and for new controllers.
            controller.setMaxDimensions(pageDimension, i);
            _collectionView.addEntityView(controller.getView());
            // The focus element itself is skipped; a kept neighbour is updated only when the focus
            // moved.
            if (distance != 0 && (focusChanged || created)) {
                // A neighbour shows the page next to the focus element: its last page on the
                // left, its first page on the right.
                controller.updateFlattenedArticlePosition(distance);
            }
            // Built in index order, so the LinkedHashMap keeps viewable order.
            window.put(element, controller);
            indices.put(element, i);
        }

        // Controllers that left the window.
        for (AbstractEntityViewController controller : _controllers.values()) {
            // Handlers, content and view of each controller that left the window are released.
            unloadEntityController(controller);
        }
        _controllers.clear();
        _controllers.putAll(window);

        // The previous focus controller goes back to its default scale only when it is not the new
        // focus controller.
        if (focusChanged && oldFocusController != null && oldFocusController != _controllers.get(newFocusElement)) {
            oldFocusController.setArticleScaleToDefault();
        }

        for (Map.Entry<CollectionElement, AbstractEntityViewController> entry : _controllers.entrySet()) {
            // Recomputed for every controller, since a moved focus changes each distance.
            int distance = indices.get(entry.getKey()) - focusIndex;
            entry.getValue().setDistanceFromFocusCollectionElement(distance, distance == 0 && visible);
        }

        _focusElement = newFocusElement;
        if (focusChanged) {
            // Media playback is told about the change only when the focus moved or the update was
            // forced.
            _mediaManager.onFocusEntityChanged();
        }

        updatePreventContentLoading();
        // The content states follow in a separate posted pass rather than inside this update.
        requestLifecycleUpdate();
    }

    private void unloadEntityController(AbstractEntityViewController controller) {
        // The handlers go first, so an unloaded controller no longer schedules passes or changes
        // content loading.
        controller.getFinishedLoadingSignal().remove(_finishedLoadingHandler);
        controller.getFinishedLayoutSignal().remove(_finishedLayoutHandler);
        controller.unloadController();
        _collectionView.removeEntityView(controller.getView());
    }

    private void restoreControllerState(CollectionElement element, AbstractEntityViewController controller) {
        // Null once nothing was restored, or after onRestoreInstanceState(null).
        if (_savedControllerStates != null) {
            String key = getStateKey(element);
            Bundle state = _savedControllerStates.getBundle(key);
            if (state != null) {
                // Each state is applied only once, and onSaveInstanceState no longer copies the
                // old entry.
                _savedControllerStates.remove(key);
                controller.onRestoreInstanceState(state);
            }
        }
    }

    private static String getStateKey(CollectionElement element) {
        // Keyed by the element id; an element with id 42 uses "entity_state_42".
        return "entity_state_" + element.getId();
    }

    private boolean isFocusVisible() {
        return _isStarted && _isFragmentAdded;
    }

    private void updateFocusVisibility() {
        AbstractEntityViewController focusController = _controllers.get(_focusElement);
        if (focusController != null) {
            // Only the focus controller gets immediate visibility; neighbours are not changed
            // here.
            focusController.setImmediateVisibility(isFocusVisible());
        }
    }

    /**
     * Neighbours may not load content until the focus element has finished loading.
     */
    private void updatePreventContentLoading() {
        AbstractEntityViewController focusController = _controllers.get(_focusElement);
        // Without a focus controller nothing counts as waiting, so no controller is blocked.
        boolean focusFinishedLoading = focusController == null || focusController.hasFinishedLoading();
        for (AbstractEntityViewController controller : _controllers.values()) {
            // Example: focus still loading: the focus controller may load, each neighbour is
            // blocked; once it finished every controller may load.
            controller.setPreventContentLoading(controller != focusController && !focusFinishedLoading);
        }
    }

    // endregion

    // region Content lifecycle

    private void requestLifecycleUpdate() {
        if (!_isDestroyed) {
            // The same Runnable instance is posted each time, and onDestroy removes it by that
            // instance.
            _threadUtils.postOnUiThread(_lifecycleUpdateRunnable, 0L, true);
        }
    }

    private final Runnable _lifecycleUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // A destroyed or unresolved controller returns at once inside updateContentLifecycle.
            updateContentLifecycle();
        }
    };

    /**
     * One lifecycle pass: every controller gets its centre location and claims its part of the
     * window; then, in priority order (the declaration order of {@link WindowLocation}), each owned
     * location's state is estimated against the memory budget and handed to its owner. The focus
     * element claims first, so its pages may take locations from its neighbours.
     */
    private void updateContentLifecycle() {
        // Without a context or any controllers there is nothing to assign.
        if (_isDestroyed || _collectionContext == null || _controllers.isEmpty()) {
            return;
        }
        // Only one collection may hold the memory pass at a time.
        if (_memoryManager.isMemoryPassActive()) {
            // Another collection is in its pass; try again on the next loop.
            requestLifecycleUpdate();
            return;
        }

        CollectionScrollPosition position = _scrollPositionManager.getScrollPosition();
        List<CollectionElement> viewableElements = position.getViewableElements();
        // The focus position is looked up again, since the viewable list may have changed since
        // the last window update.
        int focusIndex = viewableElements.indexOf(_focusElement);

        // Focus first, then by distance.
        List<AbstractEntityViewController> ordered = new ArrayList<>();
        // Example: focus index 3 gives the order 3, 4, 2, 5, 1: the right neighbour comes before
        // the left one at each distance.
        for (int distance = 0; distance <= WindowSize.MAX_DISTANCE; distance++) {
            for (int sign : (distance == 0 ? new int[] { 1 } : new int[] { 1, -1 })) {
                int index = focusIndex + sign * distance;
                if (index >= 0 && index < viewableElements.size()) {
                    AbstractEntityViewController controller = _controllers.get(viewableElements.get(index));
                    if (controller != null) {
                        WindowSize windowSize = controller.getWindowSize();
                        // The centre location comes from the signed distance, so each controller
                        // knows which part of the window it sits in.
                        windowSize.setCenterLocation(WindowSize.getHorizontalLocation(sign * distance));
                        ordered.add(controller);
                    }
                }
            }
        }

        // The try/finally releases the pass even when a controller throws, so other collections
        // are not locked out.
        _memoryManager.startMemoryPass();
        try {
            for (AbstractEntityViewController controller : ordered) {
                controller.onLifecycleUpdateStarting();
            }

            // EnumMap iterates in declaration order, which is the priority order used below.
            Map<WindowLocation, AbstractEntityViewController> owners = new EnumMap<>(WindowLocation.class);
            for (AbstractEntityViewController controller : ordered) {
                WindowSize windowSize = controller.getWindowSize();
                controller.updateWindowSize(windowSize);
                for (WindowLocation location : windowSize.getLocations()) {
                    // The first controller in the ordered list keeps a location; later claims on
                    // it are ignored.
                    if (!owners.containsKey(location)) {
                        owners.put(location, controller);
                    }
                }
            }

            boolean inViewFits = true;
            // Locations without an owner get no state call at all.
            for (WindowLocation location : WindowLocation.values()) {
                AbstractEntityViewController owner = owners.get(location);
                if (owner == null) {
                    continue;
                }

                // A disabled location always gets OUTSIDE.
                IContentLifecycle.LifecycleState state = location.isEnabled()
                        ? location.getLifecycleState() : IContentLifecycle.LifecycleState.OUTSIDE;
                // OUTSIDE needs no memory, so no estimate is added for it.
                if (state != IContentLifecycle.LifecycleState.OUTSIDE) {
                    if (location == WindowLocation.IN_VIEW) {
                        // Whether the content in view fits in the budget decides whether any other
                        // location may load.
                        inViewFits = owner.addMemoryEstimate(location);
                    } else if (!inViewFits || !owner.addMemoryEstimate(location)) {
                        // Once the content in view does not fit, nothing else is loaded.
                        state = IContentLifecycle.LifecycleState.OUTSIDE;
                    }
                }
                // Every owned location gets a state, OUTSIDE included, so content that lost its
                // budget is unloaded.
                owner.setContentLifecycle(location, state);
            }
        } finally {
            // Always reached, whichever way the pass ends.
            _memoryManager.endMemoryPass();
        }
    }

    // endregion

    // region Handlers

    private final CollectionView.PageListener _pageListener = new CollectionView.PageListener() {
        @Override
        public void onPageSelected(int pageIndex) {
            // Pages selected before the load resolved are ignored.
            if (_scrollPositionManager == null) {
                return;
            }
            CollectionElement element = _scrollPositionManager.getScrollPosition()
                    .getElementAtViewableIndex(pageIndex);
            if (element != null) {
                // The descriptor names this controller, so the position handler does not scroll
                // the pager back to the page the user just chose.
                _scrollPositionManager.setScrollPosition(element,
                        new NavigationController.ScrollDescriptor(CollectionViewController.this, false), false);
            }
        }

        @Override
        public void onPageDimensionChanged(Dimension pageDimension) {
            // Before the load resolves, the page dimension is read again in onResolved.
            if (_collectionContext == null) {
                return;
            }
            _collectionContext.setTargetDimension(pageDimension);
            // Rebuilt without a forced focus change, so the new size reaches every controller
            // through setMaxDimensions.
            updateEntityWindow(false);
            // The pager is moved back to the focus page without animation after the new size.
            _collectionView.scrollToPage(_scrollPositionManager.getScrollPosition().getFocusIndex(), false);
        }
    };

    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _positionChangedHandler =
            new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
                @Override
                public void onDispatch(final PropertyChange<CollectionScrollPositionManager> change) {
                    // Only scroll position changes matter; other properties of the manager are
                    // ignored.
                    if (!"scrollPosition".equals(change.getPropertyName())) {
                        return;
                    }
                    // The signal may fire off the UI thread, while the window update touches
                    // views.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The change may arrive after onDestroy, which leaves the manager in
                            // place but sets the flag.
                            if (_isDestroyed || _scrollPositionManager == null) {
                                return;
                            }
                            updateEntityWindow(false);

                            // Changes made by the pager are already on screen.
                            Object origin = change.getOrigin();
                            // Example: a navigation change with animate true scrolls the pager
                            // with animation; a change without a descriptor scrolls without one; a
                            // change made by this controller's pager does not scroll at all.
                            NavigationController.ScrollDescriptor descriptor = origin instanceof NavigationController.ScrollDescriptor
                                    ? (NavigationController.ScrollDescriptor) origin : null;
                            if (descriptor == null || descriptor.caller != CollectionViewController.this) {
                                _collectionView.scrollToPage(_scrollPositionManager.getScrollPosition().getFocusIndex(),
                                        descriptor != null && descriptor.animate);
                            }
                        }
                    });
                }
            };

    private final Signal.Handler<AbstractEntityViewController> _finishedLoadingHandler =
            new Signal.Handler<AbstractEntityViewController>() {
                @Override
                public void onDispatch(AbstractEntityViewController controller) {
                    // The rest runs on the UI thread, since the handler may be called from another
                    // thread.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!_isDestroyed) {
                                // The neighbours may load once the focus controller has finished,
                                // and a new pass hands out their states.
                                updatePreventContentLoading();
                                requestLifecycleUpdate();
                            }
                        }
                    });
                }
            };

    private final Signal.Handler<AbstractEntityViewController> _finishedLayoutHandler =
            new Signal.Handler<AbstractEntityViewController>() {
                @Override
                public void onDispatch(AbstractEntityViewController controller) {
                    // No thread hop is needed; requestLifecycleUpdate only posts to the UI thread.
                    requestLifecycleUpdate();
                }
            };

    /**
     * Lifecycle windows were invalidated (retry button, memory changes): a failed load is tried
     * again, otherwise the lifecycle pass runs again.
     */
    private final Signal.Handler<Void> _invalidateHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            if (_isDestroyed) {
                return;
            }
            // Only a failed load that is not already running again is retried; otherwise the
            // window simply gets a new pass.
            if (_loadFailed && !_isLoading) {
                load();
            } else {
                requestLifecycleUpdate();
            }
        }
    };

    // endregion
}
