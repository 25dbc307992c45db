/*
 * A browse-view card that shows one dynamic banner as HTML inside a cached or newly created
 * HtmlCardWebView. setCard swaps the banner, registers it with the purge manager and cancels any
 * pending download for the old banner. onAttachedToWindow runs downloadAndDisplayDynamicBanner, a
 * chain of guards that either queues a download, whose completion calls it again on the UI thread,
 * or resolves shared resources, subscribes to their change signals and adds the web view. The
 * pending-download creator is shared with background callbacks and is read and written only under
 * this object's monitor. Measuring and layout follow the distilled template once it has been
 * initialized.
 */
package com.elretor.destinations.browseview.view;

import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.controller.ArticleViewUtils;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Card;
import com.elretor.destinations.model.DistilledCardTemplate;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.DynamicContentSharedResource;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.vo.ManifestJsonDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationManager;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.OperationTaskType;
import com.elretor.destinations.operation.download.DynamicBannerDownloadOperationCreator;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.operation.update.SharedResourceUpdateCheckOperationCreator;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.SharedResourceUtils;
import com.elretor.destinations.utils.ViewUtils;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

/**
 * View used to display cards that are backed by dynamic content. Each instance represents only one card
 * and it is recycled along with other HtmlCardView instances.
 * <p>
 * Based on top of an instance of {@link HtmlCardWebView}
 */
public class HtmlCardView extends CardView implements HasOnGestureListener {

    /**
     * Cast from the card's content element in setCard; setCard also registers it as a purge
     * blocker and unregisters it when the banner changes.
     */
    private DynamicBanner    _dynamicBanner                   = null;
    /**
     * A null value means not yet resolved; a non-null list, which may be empty, means resolved.
     * Each entry is unregistered as a purge blocker in clearSharedResources.
     */
    private List<SharedResource>    _sharedResources                 = null;
    private CollectionElement       _collectionElement               = null;

    /**
     * Null whenever no web view is a child of this view; it may be an instance reused from the
     * BrowseView cache.
     */
    private HtmlCardWebView     _webView                         = null;
    private BrowseView          _browseView                      = null;
    /**
     * Recorded even while there is no web view, so addWebView can send onInView to a web view
     * created later.
     */
    private boolean _isOnFocus  = false;

    /**
     * Non-null only while a banner download is pending. It is guarded by this object's monitor
     * because the download callback clears it from another thread.
     */
    private DynamicBannerDownloadOperationCreator _dynamicBannerOperationCreator   = null;
    private OnGestureListener _gestureListener;

    /**
     * The injected fields are package-private so the generated adapter in the same package can
     * assign them; they are set in the constructor.
     */
    @Inject
    OperationManager                _operationManager;

    @Inject
    OperationFactory                _operationFactory;

    @Inject
    ArticleViewUtils                _articleViewUtils;

    @Inject
    ThreadUtils                     _threadUtils;

    @Inject
    PurgeManager                    _purgeManager;

    @Inject
    SharedResourceUtils             _sharedResourceUtils;

    @Inject
    NetworkUtils                    _networkUtils;

    @Inject
    ViewUtils                       _viewUtils;


    /**
     * Holds the references whose change signals this view subscribed to. It is set together with
     * _sharedResources and cleared with it.
     */
    private List<UnversionedReference<SharedResource>> _unversionedSharedResources = null;


    /**
     * Runs once when template distillation completes and posts requestLayout, so the new layout is
     * requested through the view's message queue whatever thread dispatches the signal.
     */
    private final Signal.Handler<Void> _cardRefresherHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            post(new Runnable() {
                @Override
                public void run() {
                    requestLayout();
                }
            });
        }
    };

    /**
     * Handles two kinds of property change: "tryAutoUpdate" starts a banner download, and
     * "currentVersion" rebuilds the view with the new shared resources.
     */
    private final Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>> _referenceChangeHandler = new Signal.Handler<List<PropertyChange<UnversionedReference<SharedResource>>>>() {
        @Override
        public void onDispatch(List<PropertyChange<UnversionedReference<SharedResource>>> changes) {
            for (PropertyChange<UnversionedReference<SharedResource>> change : changes) {
                // Only a true value acts. downloadAndParseBanner itself skips the request if a
                // download is already pending.
                if ("tryAutoUpdate".equals(change.getPropertyName())) {
                    if ((Boolean) change.getNewValue()) {
                        DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Detected that a shared resource update is available for our banner. Downloading new version.", HtmlCardView.this.hashCode());
                        downloadAndParseBanner();
                    }
                } else if ("currentVersion".equals(change.getPropertyName())) {
                    DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Detected that a shared resource update was downloaded for our banner. Unloading view to display new version.", HtmlCardView.this.hashCode());
                    // A new version that is not installed stops the whole handler, so any later
                    // changes in the same batch are ignored.
                    if(!((SharedResource)change.getNewValue()).isInstalled()) {
                        DpsLog.e(DpsLogCategory.CARD_VIEW, "[%x] New version of the banner's shared resource is not installed. This should not happen.", HtmlCardView.this.hashCode());
                        return;
                    }

                    // On the UI thread, nulling _webView and clearing the shared resources forces
                    // downloadAndDisplayDynamicBanner to resolve them again and add a fresh web
                    // view. It passes false, so that pass allows no further shared-resource
                    // updates.
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (_webView != null) {
                                DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] We're displaying an old version of the banner. Removing view so that we can show the new version.", HtmlCardView.this.hashCode());
                                removeAllViews();
                                _webView = null;
                            }

                            clearSharedResources();
                            downloadAndDisplayDynamicBanner(false);
                        }
                    });
                }
            }
        }
    };

    /**
     * Constructor
     * @param browseView Parent BrowseView
     */
    public HtmlCardView(BrowseView browseView) {
        super(browseView.getContext());
        _browseView = browseView;
        // Injection must finish before anything uses the injected managers, for example setCard
        // calling _purgeManager.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // Set the top/left/bottom/right margins in pixels to zero
        setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT));
        // A default listener; the code shown never replaces it.
        _gestureListener = new OnGestureListener.SimpleOnGestureListener();
    }

    /**
     * OnLayout override
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        // If the template distillation has been completed and the web view isn't null, then lay out the web view within the metadata group bounds
        if (_distilledTemplate.initialized && _webView != null) {
            // The web view fills the template's metadataGroup rectangle, whatever bounds the
            // parent passed in l, t, r and b.
            _webView.getView().layout(_distilledTemplate.metadataGroup.left, _distilledTemplate.metadataGroup.top, _distilledTemplate.metadataGroup.right, _distilledTemplate.metadataGroup.bottom);
        }

    }

    /**
     * OnMeasure override
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // If template distillation has been completed
        if (_distilledTemplate.initialized) {

            // Set the layout params based on the template needs
            updateTemplateProperties();

            // Specify exact dimensions
            super.onMeasure(MeasureSpec.makeMeasureSpec(_distilledTemplate.width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(_distilledTemplate.height, MeasureSpec.EXACTLY));

        } else {
            // If the template still has not been distilled, add a one-time handler so that
            // a layout is requested once distillation completes
            _distilledTemplate.distillationComplete.addOnce(_cardRefresherHandler);
            // Until distillation completes, the parent's specs are used as given. The one-shot
            // handler added above later triggers requestLayout, so the exact template width and
            // height take effect on a later pass.
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * Sets the distilled template and updates the layout properties
     */
    @Override
    public void setDistilledTemplate(DistilledCardTemplate distilledTemplate) {
        // Compared by identity: passing the same instance again skips the margin and background
        // update, while an equal but distinct template reapplies it.
        if(distilledTemplate != _distilledTemplate) {
            _distilledTemplate = distilledTemplate;
            updateTemplateProperties();
        }
    }

    private void updateTemplateProperties() {
        if (_distilledTemplate.initialized) {
            // The cast relies on the params being RecyclerView.LayoutParams, which the constructor
            // sets. Calling setLayoutParams again applies the changed margins.
            RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) getLayoutParams();
            lp.setMargins(_distilledTemplate.marginLeft, _distilledTemplate.marginTop, _distilledTemplate.marginRight, _distilledTemplate.marginBottom);
            setLayoutParams(lp);
            setBackgroundColor(_distilledTemplate.backgroundColor);
        }
    }

    /**
     * Sets the current card
     *
     * @param card Card
     */
    @Override
    public void setCard(Card card) {

        // Captured before super.setCard so the old and new banners can be compared after the swap.
        DynamicBanner previousDynamicBanner = _dynamicBanner;
        super.setCard(card);
        if(card != null) {
            _dynamicBanner = (DynamicBanner) card.getContentElement();
            _collectionElement = card.getCollectionElement();
            _purgeManager.registerPurgeBlocker(_dynamicBanner, this, false);
        } else {
            _dynamicBanner = null;
            _collectionElement = null;
        }

        // The old card's web view is detached immediately; the new card's view is built later by
        // downloadAndDisplayDynamicBanner.
        if (_webView != null) {
            removeAllViews();
            _webView = null;
        }

        // Cleanup runs only when a banner was shown and it changes or the card becomes null. For
        // example, setCard(A) then setCard(B) cancels A's download, but setting A again keeps it.
        if(previousDynamicBanner != null && previousDynamicBanner != _dynamicBanner) {
            // Synchronized because the download callback clears the same field on another thread.
            synchronized (this) {
                if(_dynamicBannerOperationCreator != null) {
                    // The creator is the key the operation was requested under, so it also
                    // identifies the operation to cancel.
                    _operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator);
                    _dynamicBannerOperationCreator.unregisterRemovedHandler();
                    _dynamicBannerOperationCreator = null;
                }
            }
            _purgeManager.unregisterPurgeBlocker(previousDynamicBanner, this, false, true);
            clearSharedResources();
        }
    }

    /**
     * Guarded on _sharedResources alone; this relies on _unversionedSharedResources being non-null
     * whenever _sharedResources is, as both are set in the same block of
     * downloadAndDisplayDynamicBanner.
     */
    private void clearSharedResources() {
        if(_sharedResources != null) {
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Clearing cached version of shared resources.", hashCode());
            for (UnversionedReference<SharedResource> unversionedReference : _unversionedSharedResources) {
                // Unsubscribing stops old references from reloading this view after it moves to
                // another banner.
                unversionedReference.getChangedSignal().remove(_referenceChangeHandler);
            }
            _unversionedSharedResources = null;

            for (SharedResource sharedResource : _sharedResources) {
                _purgeManager.unregisterPurgeBlocker(sharedResource, this, false, true);
            }
            _sharedResources = null;
        }
    }

    public void setOnFocus(boolean isOnFocus) {
        // Lifecycle callbacks fire only on a real focus change and only while a web view exists;
        // the flag itself is always updated.
        if (_isOnFocus != isOnFocus && _webView != null) {
            if (isOnFocus) {
                _webView.getLifecycleDelegate().onInView();
                // Gaining focus also requests an update check for each shared resource of the
                // banner.
                checkForUpdatesOnSharedResources();
            } else {
                _webView.getLifecycleDelegate().onExitInView();
            }
        }

        _isOnFocus = isOnFocus;
    }

    private void checkForUpdatesOnSharedResources() {
        // Both the banner and its collection element are needed because the check operation is
        // built against the element's collection; otherwise only an error is logged.
        if(_dynamicBanner != null && _collectionElement != null) {
            List<DynamicContentSharedResource> contentSharedResources = _dynamicBanner.getSharedResources();
            for (DynamicContentSharedResource contentSharedResource : contentSharedResources) {
                UnversionedReference<SharedResource> sharedResourceReference = contentSharedResource.getSharedResource();
                DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Requesting shared resource update check for %s", hashCode(), sharedResourceReference.getEntityId());
                // One update-check operation per shared resource, keyed by its reference.
                _operationManager.requestOperation(OperationTaskType.SHARED_RESOURCE_UPDATE_CHECK, sharedResourceReference, new SharedResourceUpdateCheckOperationCreator(sharedResourceReference, _collectionElement.getCollection(), _operationFactory), false);
            }
        } else {
            DpsLog.e(DpsLogCategory.CARD_VIEW, "Unable to check for shared resource updates. Banner or CollectionElement is null. banner=%s, collectionElement=%s", _dynamicBanner, _collectionElement);
        }
    }


    /**
     * Requires _dynamicBanner, _collectionElement and resolved _sharedResources;
     * downloadAndDisplayDynamicBanner calls it only after checking them. BrowseView first looks up
     * a cached web view by card and shared resources. If none exists, a new one is created and
     * registered in the cache.
     */
    private void addWebView() {

        // Get the fully qualified path to the dynamic content
        Uri articleUri = _articleViewUtils.getDynamicContentHtmlUri(_dynamicBanner);

        // Check to see if we have a cached webview
        _webView = _browseView.getCachedWebview(_card, _sharedResources);

        if(_webView == null) {
            DynamicContentContext contentContext = new DynamicContentContext(_collectionElement, _dynamicBanner, _sharedResources);
            // Create the cardWebView instance
            _webView = new HtmlCardWebView(_collectionContext, contentContext, articleUri);
            // Register it with the browseview so it may be reclaimed later
            _browseView.addCachedWebview(_card, _webView);
        } else {
            // A cached web view may still be a child of another HtmlCardView. Android refuses to
            // add a view that already has a parent, so that card's children are removed first.
            ViewParent parent = _webView.getView().getParent();
            if(parent instanceof HtmlCardView) {
                HtmlCardView htmlCardView = (HtmlCardView)parent;
                htmlCardView.removeAllViews();
            }
        }

        View webView = _webView.getView();
        // The params only satisfy addView; the real position comes from onLayout and the
        // template's metadataGroup.
        webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        _viewUtils.addView(this, webView);

        // Load the content into the browser
        _webView.loadContent();

        // setOnFocus skips the lifecycle call while _webView is null, so focus gained earlier is
        // applied here.
        if(_isOnFocus) {
            _webView.getLifecycleDelegate().onInView();
        }
    }

    /**
     * {@inheritDoc}
     * @see View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView.onAttachedToWindow()", hashCode());

        // Attaching is the main entry point, and on this pass shared-resource updates may be
        // fetched if the device is online.
        downloadAndDisplayDynamicBanner(true);
    }

    /**
     * Called on attach with true, and with false after a download completes or a shared-resource
     * version changes. Each guard either returns, queues a download whose completion calls this
     * method again, or falls through to showing the web view.
     */
    private void downloadAndDisplayDynamicBanner(boolean allowSharedResourceUpdates) {
        // If the webview for the card is not null
        if (_webView != null) {
            // When BrowseView reports the current web view as out of date, the checks below run
            // again, but the web view is added only when _webView is null.
            if(_browseView.isUpToDate(_webView, _card, _sharedResources)) {
                DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] WebView is not null. No need to add the WebView.", hashCode());
                return;
            }

            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] WebView is not out of date. Need to update the WebView.", hashCode());
        }

        // If the card is null, then that means the card is currently recycled
        // Return without adding
        if (_card == null) {
            // A null card means this view is recycled and has no banner to show.
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Card is null. Not showing DynamicBanner.", hashCode());
            return;
        }

        // If the card is not attached to window
        if (!_viewUtils.isAttachedToWindow(this)) {
            // Not attached: nothing is shown now, and onAttachedToWindow calls this method again
            // later.
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView is not attached. Returning.", hashCode());
            return;
        }

        // If the banner has not been installed or parsed
        final boolean installed = _dynamicBanner.isInstalled();
        final boolean parsed = _dynamicBanner.isParsed();
        // The banner must be both installed and parsed; if either is missing, a download is queued
        // and its completion handler calls this method again.
        if (!installed || !parsed) {
            // Queue up the operation
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Download needed. installed=%b, parsed=%b.", hashCode(), installed, parsed);
            downloadAndParseBanner();
            return;
        }

        // Get the manifest json
        final ManifestJsonDescriptor desc = _dynamicBanner.getManifestJson();

        // If the manifest json doesn't exist
        if (desc == null) {
            // A missing manifest also triggers a download, since the shared resources are read
            // from the manifest.
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Must parse manifest json before getting list of shared resources.", hashCode());
            downloadAndParseBanner();
            return;
        }

        // Resolve the shared resources if they have not been resolved yet
        if (_sharedResources == null) {

            // Ask sharedresourceutils to return the list of shared resources that this webview will use
            _sharedResources = _sharedResourceUtils.getInstalledSharedResources(desc, this, allowSharedResourceUpdates && _networkUtils.isOnline(), _purgeManager);

            // If the list of shared resources was null, then there was an error for one of the dependencies and we should requeue the operation
            if (_sharedResources == null) {
                // Null means a dependency failed; an empty list is valid and lets the web view be
                // shown.
                DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Shared resources were null. Shared resources must be non-null (including empty) before showing webview.", hashCode());
                downloadAndParseBanner();
                return;
            }

            // Subscribes to every reference in the manifest's shared-resource map. These are the
            // same subscriptions that clearSharedResources removes.
            Collection<DynamicContentSharedResource> contentSharedResources = desc.sharedResourcesMap.values();
            _unversionedSharedResources = new ArrayList<>();
            for (DynamicContentSharedResource contentSharedResource : contentSharedResources) {
                UnversionedReference<SharedResource> reference = contentSharedResource.getSharedResource();
                _unversionedSharedResources.add(reference);
                reference.getChangedSignal().add(_referenceChangeHandler);
            }
        }

        // Only when no web view exists is one added and the download marked complete.
        if(_webView == null) {
            // Show the dynamic banner now that it has been downloaded and parsed
            DpsLog.d(DpsLogCategory.CARD_VIEW, "[%x] Showing dynamic banner: %s", hashCode(), _dynamicBanner.getName());
            addWebView();
            setDownloadComplete(true);
        }
    }

    /**
     * Queue up a download/parse job for the _dynamicBanner
     */
    private synchronized  void downloadAndParseBanner() {
        // Only one download is pending at a time. The synchronized method makes this check-and-set
        // atomic with the callback's and onDetachedFromWindow's blocks on the same monitor.
        if(_dynamicBannerOperationCreator != null) {
            DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] DynamicBanner download operation creator was not null. Not re-downloading.", hashCode());
            return;
        }

        _dynamicBannerOperationCreator = new DynamicBannerDownloadOperationCreator(
                _collectionElement.getCollection(),
                _collectionElement,
                _dynamicBanner,
                new Signal.Handler<Operation>() {
                    @Override
                    public void onDispatch(Operation data) {
                        DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] Finished DynamicBanner download operation.", HtmlCardView.this.hashCode());
                        synchronized (HtmlCardView.this) {
                            // Detects a stale callback. If the creator was cleared or replaced,
                            // for example when setCard moves from banner A to banner B and a new
                            // download starts, A's handler no longer matches getRemovedHandler()
                            // and returns without touching the state.
                            if(_dynamicBannerOperationCreator == null || _dynamicBannerOperationCreator.getRemovedHandler() != this) {
                                DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] DynamicBanner download operation dispatched for the wrong download (%s)", HtmlCardView.this.hashCode(), _dynamicBannerOperationCreator);
                                return;
                            }

                            // Clearing the creator lets a later trigger queue another download.
                            _dynamicBannerOperationCreator.unregisterRemovedHandler();
                            _dynamicBannerOperationCreator = null;
                        }

                        // Called outside the lock for every finished operation, whether or not it
                        // succeeded.
                        setDownloadComplete(true);

                        // Only a COMPLETED state triggers redisplay. In other states no web view
                        // is added until a later attach or change signal.
                        if(data.getState() == OperationState.COMPLETED) {
                            _threadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run () {
                                    downloadAndDisplayDynamicBanner(false);
                                }
                            });
                        }
                    }
                },
                _operationFactory
        );

        // The creator is both the deduplication key and the creator; setCard and
        // onDetachedFromWindow cancel the operation by the same key.
        _operationManager.requestOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator, _dynamicBannerOperationCreator, false);
    }

    /**
     * {@inheritDoc}
     * @see View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        DpsLog.v(DpsLogCategory.CARD_VIEW, "[%x] HtmlCardView.onDetachedFromWindow()", hashCode());

        // Detaching cancels any pending download and keeps the web view; the next attach calls
        // downloadAndDisplayDynamicBanner again, which queues a new download if one is still
        // needed.
        synchronized (this) {
            if(_dynamicBannerOperationCreator != null) {
                _operationManager.cancelOperation(OperationTaskType.DYNAMIC_BANNER_DOWNLOAD, _dynamicBannerOperationCreator);
                _dynamicBannerOperationCreator.unregisterRemovedHandler();
                _dynamicBannerOperationCreator = null;
            }
        }
    }

    /**
     * Returns the OnGestureListener for this object
     */
    @Override
    public OnGestureListener getOnGestureListener() {
        // Returns the SimpleOnGestureListener created in the constructor.
        return _gestureListener;
    }

}
