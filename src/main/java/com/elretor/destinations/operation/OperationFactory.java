package com.elretor.destinations.operation;

import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.analytics.SearchEvents;
import com.elretor.destinations.articlemodel.parser.ArticleXmlReader;
import com.elretor.destinations.articlemodel.parser.DynamicContentManifestXmlReader;
import com.elretor.destinations.articlemodel.parser.FolioXmlReader;
import com.elretor.destinations.articlemodel.parser.ManifestJsonReader;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.collectionview.controller.ArticleViewUtils;
import com.elretor.destinations.collectionview.controller.LoadAtTarget;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.downloadmanager.DpsDownloadManager;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Card;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.Layout;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.operation.collection.CollectionElementsDownloadOperationBucket;
import com.elretor.destinations.operation.collection.CollectionLoadElementsOperation;
import com.elretor.destinations.operation.collection.CollectionLoadMoreElementsOperation;
import com.elretor.destinations.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.elretor.destinations.operation.download.DynamicContentDownloadAndParseOperation;
import com.elretor.destinations.operation.download.DynamicContentDownloadAndParseOperationBucket;
import com.elretor.destinations.operation.download.DynamicContentDownloadAndParseOperationList;
import com.elretor.destinations.operation.download.DynamicContentUpdateAndDownloadOperationList;
import com.elretor.destinations.operation.download.DynamicContentUpdateOperationList;
import com.elretor.destinations.operation.download.ManifestJsonDownloadOperation;
import com.elretor.destinations.operation.download.ManifestJsonParseOperation;
import com.elretor.destinations.operation.download.ManifestXmlDownloadOperation;
import com.elretor.destinations.operation.download.ManifestXmlParseOperation;
import com.elretor.destinations.operation.download.RefreshProductIdsOperation;
import com.elretor.destinations.operation.download.SetSharedResourcesOperation;
import com.elretor.destinations.operation.download.SharedResourceDownloadOperation;
import com.elretor.destinations.operation.download.SharedResourceDownloadOperationList;
import com.elretor.destinations.operation.download.SharedResourceJsonDownloadOperation;
import com.elretor.destinations.operation.download.SharedResourceJsonParseOperation;
import com.elretor.destinations.operation.download.SharedResourcesDownloadOperationBucket;
import com.elretor.destinations.operation.download.SharedResourcesDownloadOperationList;
import com.elretor.destinations.operation.pinning.ClearPinFlagsOperation;
import com.elretor.destinations.operation.pinning.PinCollectionArticlesOperation;
import com.elretor.destinations.operation.pinning.PinCollectionBrowsePageOperation;
import com.elretor.destinations.operation.pinning.PinCollectionDynamicBannersOperationList;
import com.elretor.destinations.operation.pinning.PinCollectionOperationList;
import com.elretor.destinations.operation.pinning.PinCollectionPagedChunksOperation;
import com.elretor.destinations.operation.pinning.SetPinInProgressOperation;
import com.elretor.destinations.operation.pinning.SetPinnedOperation;
import com.elretor.destinations.operation.pinning.SetPinnedWithErrorOperation;
import com.elretor.destinations.operation.pinning.UnpinCollectionOperation;
import com.elretor.destinations.operation.pinning.UnpinCollectionOperationList;
import com.elretor.destinations.operation.prefetch.PrefetchCardOperationList;
import com.elretor.destinations.operation.purge.AbstractPurgeOperation;
import com.elretor.destinations.operation.purge.CollectionPurgeOperation;
import com.elretor.destinations.operation.purge.DynamicContentPurgeOperation;
import com.elretor.destinations.operation.purge.SharedResourcePurgeOperation;
import com.elretor.destinations.operation.purge.UpdateAccessedTimeOperation;
import com.elretor.destinations.operation.refresh.CollectionRefreshOperation;
import com.elretor.destinations.operation.refresh.EntityRefreshOperation;
import com.elretor.destinations.operation.refresh.LayoutRefreshOperation;
import com.elretor.destinations.operation.refresh.SearchRefreshOperation;
import com.elretor.destinations.operation.update.CollectionSharedResourceUpdateCheckOperation;
import com.elretor.destinations.operation.update.CollectionSharedResourceUpdateCheckOperationBucket;
import com.elretor.destinations.operation.update.CollectionUpdateCheckOperation;
import com.elretor.destinations.operation.update.CollectionVisibilityCheckOperation;
import com.elretor.destinations.operation.update.EntityUpdateCheckOperation;
import com.elretor.destinations.operation.update.PublicationUpdateCheckOperation;
import com.elretor.destinations.operation.update.SharedResourceUpdateCheckOperation;
import com.elretor.destinations.purchasing.PurchasingService;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.DownloadAndParseArticlesJsonOperation;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.SharedResourceUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.StreamFactory;

import dagger.ObjectGraph;

import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory type class for {@link com.elretor.destinations.operation.Operation} classes.
 */
@Singleton
public class OperationFactory {


    @Inject
    public OperationFactory() { }

    /**
     * These fields have no access modifier so the injector in this package can assign them
     * directly; making them private would stop that assignment. Every operation built here is
     * injected again from this same graph.
     */
    @Inject
    ObjectGraph _applicationGraph;

    /**
     * The collaborators below are passed into some operation constructors as well. Those
     * operations still get member injection from _applicationGraph afterwards.
     */
    @Inject
    DpsDownloadManager _downloadManager;

    @Inject
    ThreadUtils _threadUtils;

    @Inject
    FileUtils _fileUtils;

    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    StreamFactory _streamFactory;

    @Inject
    ArticleXmlReader _articleXmlReader;

    @Inject
    FolioXmlReader _folioXmlReader;

    @Inject
    DynamicContentManifestXmlReader _manifestXmlReader;

    @Inject
    ManifestJsonReader _manifestJsonReader;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SettingsService _settingsService;

    @Inject
    DatabaseUtils _databaseUtils;

    @Inject
    ArticleViewUtils _articleViewUtils;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    SearchEvents _searchEvents;

    @Inject
    CollectionEvents _collectionEvents;

    @Inject
    SharedResourceUtils _sharedResourceUtils;


    /**
     * Creates a {@link com.elretor.destinations.operation.SignInOperation}.
     * @param authenticationModel The model that owns the operation.
     * @return an initialized {@link com.elretor.destinations.operation.SignInOperation}.
     */
    public SignInOperation createSignIn(final AuthenticationModel authenticationModel,
                                        final String userName,
                                        final String password) {
        // Every factory method here runs the same steps in order: construct, inject from the
        // graph, postConstruct, then setOwner. Injection comes before postConstruct, so injected
        // members are already set when it runs. The owner is attached only after setup.
        final SignInOperation operation = new SignInOperation(userName, password);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        // Sign-in and sign-out use the one-argument setOwner. Most model-owned operations below
        // pass true as a second argument.
        operation.setOwner(authenticationModel);
        return operation;
    }

    /**
     * Creates a {@link com.elretor.destinations.operation.SignOutOperation}.
     * @param authenticationModel The model that owns the operation.
     * @return an initialized {@link com.elretor.destinations.operation.SignOutOperation}.
     */
    public SignOutOperation createSignOut(final AuthenticationModel authenticationModel) {
        final SignOutOperation operation = new SignOutOperation();
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(authenticationModel);
        return operation;
    }

    /**
     * Creates a {@link ManifestXmlParseOperation}.
     * @param dynamicContent The model that owns the operation.
     * @return an initialized {@link ManifestXmlParseOperation}.
     */
    public ManifestXmlParseOperation createManifestXmlParse(final DynamicContent dynamicContent) {
        // The parse operation gets its file, database, stream and XML reader collaborators through
        // the constructor, in addition to the graph injection that follows.
        final ManifestXmlParseOperation operation = new ManifestXmlParseOperation(dynamicContent,
                _fileUtils, _databaseUtils, _streamFactory, _manifestXmlReader);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent, true);
        return operation;
    }

    /**
     * Creates a {@link ManifestXmlDownloadOperation}.
     * @param dynamicContent The model that owns the operation.
     * @return an initialized {@link ManifestXmlDownloadOperation}.
     */
    public ManifestXmlDownloadOperation createManifestXmlDownload(final DynamicContent dynamicContent,
                                                                  final Collection parentCollection)
            throws IOException {
        // Callers must handle the IOException this method declares, as with the other download
        // operations built here.
        final ManifestXmlDownloadOperation operation =
                new ManifestXmlDownloadOperation(dynamicContent, parentCollection, _downloadManager,
                        _threadUtils, _settingsService);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent, true);
        return operation;
    }

    /**
     * Creates a {@link DynamicContentDownloadAndParseOperation}.
     * @param dynamicContent The model that owns the operation and is the data source for it.
     * @param progressListener The listener that we may push progress updates upstream to.
     * @return an initialized {@link DynamicContentDownloadAndParseOperation}.
     */
    public DynamicContentDownloadAndParseOperation createDynamicContentDownloadAndParse(final DynamicContent dynamicContent,
                                                                                        final Collection parentCollection,
                                                                                        final FileListDownloadOperation.DownloadTaskProgressListener progressListener)
                                                                                        throws IOException {
        // This one operation receives both the download collaborators (download manager, thread
        // utils, settings) and the parsing ones (file utils, stream factory, both XML readers,
        // article view utils).
        final DynamicContentDownloadAndParseOperation operation =
                new DynamicContentDownloadAndParseOperation(dynamicContent, parentCollection, progressListener,
                        _downloadManager, _threadUtils, _settingsService, _fileUtils, _streamFactory,
                        _articleXmlReader, _folioXmlReader, _articleViewUtils);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent, true);
        return operation;
    }

    /**
     * Creates a {@link EntityRefreshOperation}
     * @param entity The {@link Entity} owned by the operation and that is the data source
     * @return an initialized {@link EntityRefreshOperation}.
     */
    public EntityRefreshOperation createEntityRefreshOperation(final Entity<?> entity) {
        final EntityRefreshOperation operation = new EntityRefreshOperation(entity);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(entity, true);
        return operation;
    }


    /**
     * Creates a {@link com.elretor.destinations.operation.refresh.CollectionRefreshOperation}
     * @param collection The {@link Collection} owned by the operation and that is the data source
     * @return an initialized {@link com.elretor.destinations.operation.refresh.CollectionRefreshOperation}
     */
    public CollectionRefreshOperation createCollectionRefreshOperation(final Collection collection) {
        final CollectionRefreshOperation operation = new CollectionRefreshOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Creates a {@link SearchRefreshOperation}
     * @param collection The {@link Collection} owned by the operation and that is the data source
     * @return an initialized {@link SearchRefreshOperation}
     */
    public SearchRefreshOperation createSearchRefreshOperation(final Collection collection) {
        // Only the search refresh receives the analytics event objects; the collection refresh
        // above is built with the collection alone.
        final SearchRefreshOperation operation = new SearchRefreshOperation(collection, _searchEvents, _collectionEvents);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Creates a {@link LayoutRefreshOperation}
     * @param layout The {@link com.elretor.destinations.model.Layout} owned by the operation and that is the data source
     * @return an initialized {@link LayoutRefreshOperation}.
     */
    public LayoutRefreshOperation createLayoutRefreshOperation(final Layout layout) {
        final LayoutRefreshOperation operation = new LayoutRefreshOperation(layout);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(layout, true);
        return operation;
    }

    /**
     * Creates a {@link EntityUpdateCheckOperation}
     * @param entity The {@link Entity} to inspect for an update.
     * @return An initialized {@link EntityUpdateCheckOperation}.
     */
    public EntityUpdateCheckOperation createEntityUpdateCheckOperation(final UnversionedReference<?> entity) {
        // The unversioned reference itself becomes the owner, not a resolved entity.
        final EntityUpdateCheckOperation operation = new EntityUpdateCheckOperation<>(entity);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(entity, true);
        return operation;
    }

    /**
     * Creates a {@link PublicationUpdateCheckOperation}
     * @param publication The {@link com.elretor.destinations.model.Publication} to inspect for an update.
     * @return An initialized {@link PublicationUpdateCheckOperation}.
     */
    public PublicationUpdateCheckOperation createPublicationUpdateCheckOperation(final UnversionedReference<Publication> publication) {
        final PublicationUpdateCheckOperation operation = new PublicationUpdateCheckOperation(publication);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(publication, true);
        return operation;
    }

    /**
     * Creates a {@link CollectionUpdateCheckOperation}
     * @param collection The {@link FilteredCollection} to inspect for an update.
     * @param isTopLevelCollection Whether the collection is top level.
     * @param forceVisibilityCheck Whether visibility check is to be forced.
     * @return An initialized {@link CollectionUpdateCheckOperation}.
     */
    public CollectionUpdateCheckOperation createCollectionUpdateCheckOperation(final UnversionedReference<FilteredCollection> collection,
                                                                               final boolean isTopLevelCollection,
                                                                               final boolean forceVisibilityCheck) {
        // Both flags are forwarded unchanged; this factory does not check them against each other.
        final CollectionUpdateCheckOperation operation =
                new CollectionUpdateCheckOperation(collection, isTopLevelCollection, forceVisibilityCheck);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Creates a {@link CollectionVisibilityCheckOperation}.
     * @param collection The {@link com.elretor.destinations.model.Collection} to check.
     * @return An initialized {@link CollectionVisibilityCheckOperation}.
     */
    public CollectionVisibilityCheckOperation createCollectionVisibilityCheckOperation(final UnversionedReference<FilteredCollection> collection) {
        final CollectionVisibilityCheckOperation operation = new CollectionVisibilityCheckOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Creates a {@link CollectionShellInPlaceUpdateOperation}
     * @param collection The {@link Collection} being updated.
     * @param collectionDescriptor The {@link CollectionDescriptor}.
     * @return An initialized {@link CollectionShellInPlaceUpdateOperation}.
     */
    public CollectionShellInPlaceUpdateOperation createCollectionShellInPlaceUpdateOperation(
            final Collection collection,
            final CollectionDescriptor collectionDescriptor) {

        final CollectionShellInPlaceUpdateOperation operation = new CollectionShellInPlaceUpdateOperation(collection, collectionDescriptor);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Creates a {@link CollectionLoadMoreElementsOperation}
     * @param elements The {@link com.elretor.destinations.signal.collection.ISignalingPagedChunk}
     *                 through which the operation communicates.
     * @return An initialized {@link CollectionLoadMoreElementsOperation}.
     */
    public CollectionLoadMoreElementsOperation createCollectionLoadMoreElementsOperation(
            final ISignalingPagedChunk elements,
            final ISignalingPagedChunk.LoadMoreOption loadMoreOption) {
        // The owner is the paged chunk itself, not a collection.
        final CollectionLoadMoreElementsOperation operation = new CollectionLoadMoreElementsOperation(elements, loadMoreOption);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(elements, true);
        return operation;
    }


    /**
     * Creates a {@link CollectionLoadElementsOperation}
     * @param collection The {@link Collection} whose elements are loaded.
     * @param loadAtTarget The {@link LoadAtTarget}.
     * @return An initialized {@link CollectionLoadElementsOperation}.
     */
    public CollectionLoadElementsOperation createCollectionLoadElementsOperation(
            final Collection collection, final LoadAtTarget loadAtTarget) {
        final CollectionLoadElementsOperation operation = new CollectionLoadElementsOperation(collection, loadAtTarget);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Creates a {@link DynamicContentUpdateAndDownloadOperationList}
     * @param collection The owning collection of the new operation
     * @param collectionElement The {@link CollectionElement} for the {@link DynamicContent}
     * @param dc The {@link DynamicContent} whose files need to be checked for updates and downloaded if necessary
     * @param isPrefetch Whether this is a prefetch operation or not
     * @return An initialized {@link DynamicContentUpdateAndDownloadOperationList}
     */
    public OperationList createDynamicContentUpdateAndDownloadOperationList(final Collection collection,
            final CollectionElement collectionElement,
            final DynamicContent dc, final boolean isPrefetch) {
        // The owner is dc, not collection, set with the one-argument setOwner. The declared return
        // type is the general OperationList.
        final DynamicContentUpdateAndDownloadOperationList operation =
                new DynamicContentUpdateAndDownloadOperationList(collection, collectionElement, dc, isPrefetch);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dc);
        return operation;
    }

    /**
     * Creates a {@link DynamicContentUpdateOperationList}
     * @param dc The {@link DynamicContent} whose files need to be checked for updates
     * @param collection The owning collection of the dynamic content object.
     * @return An initialized {@link DynamicContentUpdateOperationList}
     */
    public OperationList createDynamicContentUpdateOperationList(final DynamicContent dc, final Collection collection) {
        // Only dc becomes the owner; collection goes to the constructor alone.
        final DynamicContentUpdateOperationList operation = new DynamicContentUpdateOperationList(dc, collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dc);
        return operation;
    }

    /**
     * Creates a {@link DynamicContentDownloadAndParseOperationBucket}
     * @param collectionElement An owning {@link CollectionElement} for the {@link DynamicContent}
     * @param dc The {@link DynamicContent} whose files need to be downloaded
     * @param isPrefetch Whether this is a prefetch operation or not
     * @return An initialized {@link DynamicContentDownloadAndParseOperationBucket}
     */
    public OperationBucket createDynamicContentDownloadAndParseOperationBucket(
            final DynamicContent dc, final CollectionElement collectionElement, final boolean isPrefetch) {
        // The constructor takes collectionElement first and dc second, the reverse of this
        // method's parameter order. Keep them matched when editing either signature.
        final DynamicContentDownloadAndParseOperationBucket operation =
                new DynamicContentDownloadAndParseOperationBucket(collectionElement, dc, isPrefetch);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dc);
        return operation;
    }

    /**
     * Creates a {@link DynamicContentDownloadAndParseOperationList}
     * @param dc The {@link DynamicContent} whose files need to be downloaded
     * @param collectionElement The {@link CollectionElement} for that {@link DynamicContent}
     * @param progressListener The delegate for when updates to download progress change
     * @param isPrefetch Whether this is a prefetch operation or not
     * @return An initialized {@link DynamicContentDownloadAndParseOperationList}
     */
    public OperationList createDynamicContentDownloadAndParseOperationList(
            final DynamicContent dc,
            final CollectionElement collectionElement,
            final FileListDownloadOperation.DownloadTaskProgressListener progressListener,
            final boolean isPrefetch) {
        // The list receives this factory itself, along with the progress listener and the prefetch
        // flag.
        final DynamicContentDownloadAndParseOperationList operation =
                new DynamicContentDownloadAndParseOperationList(dc, collectionElement, progressListener, isPrefetch, this);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dc);
        return operation;
    }

    /**
     * Creates a {@link AbstractPurgeOperation} of the appropriate subtype for the supplied
     * {@link Purgeable}.
     * @param purgeable The {@link Purgeable} being purged.
     * @return An initialized {@link AbstractPurgeOperation}.
     */
    public AbstractPurgeOperation createPurgeOperation(final Purgeable purgeable) {
        final AbstractPurgeOperation operation;
        // The checks run in this order, and the first matching type picks the subtype. A null
        // purgeable matches none of them and fails with NullPointerException at getClass() in the
        // last branch.
        if (purgeable instanceof DynamicContent) {
            operation = new DynamicContentPurgeOperation((DynamicContent)purgeable);
        } else if (purgeable instanceof SharedResource) {
            operation = new SharedResourcePurgeOperation((SharedResource) purgeable);
        } else if (purgeable instanceof Collection) {
            // Any Collection reaching this branch must also be a FilteredCollection, or the cast
            // throws ClassCastException.
            operation = new CollectionPurgeOperation((FilteredCollection) purgeable);
        } else {
            // Any other Purgeable implementation is rejected here. A new purgeable type needs its
            // own branch above.
            throw new IllegalArgumentException("Unhandled purgeable type " + purgeable.getClass().getSimpleName());
        }

        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(purgeable, true);
        return operation;
    }

    /**
     * Creates a {@link com.elretor.destinations.operation.purge.UpdateAccessedTimeOperation}
     * @param purgeable The {@link com.elretor.destinations.model.Purgeable} being updated.
     * @param time The last accessed time to set.
     * @return An initialized {@link com.elretor.destinations.operation.purge.UpdateAccessedTimeOperation}.
     */
    public UpdateAccessedTimeOperation createUpdateAccessedTimeOperation(
            final Purgeable purgeable,
            final long time) {
        // The time is passed through as given, with no range or clock check in this method.
        final UpdateAccessedTimeOperation operation = new UpdateAccessedTimeOperation(purgeable, time);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(purgeable, true);
        return operation;
    }

    /**
     * Creates a {@link RefreshEntitlementsOperation} to refresh entitlement info for a given
     * {@link com.elretor.destinations.model.ContentElement}.
     * @param contentElement The {@link com.elretor.destinations.model.ContentElement} that is the subject of the refresh.
     * @return An initialized {@link RefreshEntitlementsOperation}.
     */
    public RefreshEntitlementsOperation createRefreshEntitlementsOperation(final ContentElement<?> contentElement) {
        final RefreshEntitlementsOperation operation = new RefreshEntitlementsOperation(contentElement);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(contentElement, true);
        return operation;
    }

    /**
     * Creates a {@link RefreshOffersOperation} to load available purchase offers for a given
     * {@link ContentElement}.
     * @param contentElement The {@link ContentElement} that is the subject of the refresh.
     * @return An initialized {@link RefreshOffersOperation}.
     */
    public RefreshOffersOperation createRefreshOffersOperation(final ContentElement<?> contentElement) {
        // Unlike the entitlements refresh above, this uses the one-argument setOwner.
        final RefreshOffersOperation operation = new RefreshOffersOperation(contentElement);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(contentElement);
        return operation;
    }

    /**
     * Creates a {@link PurchaseOperation} to purchase a given product with the {@link PurchasingService}.
     * @param purchasingService The purchasing service to use.
     * @param product The product ID.
     * @param activity The activity.
     * @return An initialized {@link PurchaseOperation}.
     */
    public PurchaseOperation createPurchaseOperation(final PurchasingService purchasingService,
            final String product, final DpsActivity activity) {
        // The purchasing service becomes the owner but is not given to the constructor; only the
        // product ID and the activity are.
        final PurchaseOperation operation = new PurchaseOperation(product, activity);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(purchasingService);
        return operation;
    }

    /**
     * Creates a {@link com.elretor.destinations.operation.download.RefreshProductIdsOperation}.
     * @param article The article being refreshed.
     * @return An initialized {@link com.elretor.destinations.operation.download.RefreshProductIdsOperation}.
     */
    public RefreshProductIdsOperation createRefreshProductIdsOperation(final Article article) {
        final RefreshProductIdsOperation operation = new RefreshProductIdsOperation(article);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(article, true);
        return operation;
    }

    /**
     * Creates a {@link com.elretor.destinations.operation.download.SharedResourcesDownloadOperationList} for
     * a dynamic content object's {@link com.elretor.destinations.model.SharedResource}s
     * @param dc the {@link DynamicContent} owner of the {@link com.elretor.destinations.model.SharedResource}s
     * @param collectionElement the element of the DC
     * @param progressListener A progress listener for operation progress updates
     * @param isPrefetch is this download operation a prefetch operation
     * @return An initialized {@link com.elretor.destinations.operation.download.SharedResourcesDownloadOperationList}
     */
    public OperationList createDynamicContentSharedResourcesDownloadOperationList(
            final DynamicContent dc, final CollectionElement collectionElement,
            final FileListDownloadOperation.DownloadTaskProgressListener progressListener, final boolean isPrefetch) {
        // The dc owns the list, and collectionElement goes only to the constructor.
        final SharedResourcesDownloadOperationList sharedResourcesDownloadOperationList =
                new SharedResourcesDownloadOperationList(dc, collectionElement, progressListener, isPrefetch);
        _applicationGraph.inject(sharedResourcesDownloadOperationList);
        sharedResourcesDownloadOperationList.postConstruct();
        sharedResourcesDownloadOperationList.setOwner(dc);
        return sharedResourcesDownloadOperationList;
    }

    /**
     * Creates a {@link ManifestJsonDownloadOperation}
     * @param dynamicContent The {@link DynamicContent} that owns the manifest
     * @return An initialized {@link ManifestJsonDownloadOperation}
     */
    public ManifestJsonDownloadOperation createManifestJsonDownloadOperation(
            final DynamicContent dynamicContent,
            final Collection parentCollection) throws IOException {
        // Unlike the XML manifest download, this uses the one-argument setOwner.
        final ManifestJsonDownloadOperation manifestJsonDownloadOperation = new ManifestJsonDownloadOperation(
                dynamicContent, parentCollection, _downloadManager, _threadUtils, _settingsService);
        _applicationGraph.inject(manifestJsonDownloadOperation);
        manifestJsonDownloadOperation.postConstruct();
        manifestJsonDownloadOperation.setOwner(dynamicContent);
        return manifestJsonDownloadOperation;
    }

    /**
     * Creates a {@link ManifestJsonParseOperation}
     * @param collectionElement The {@link CollectionElement} that owns the {@link DynamicContent}
     * @param dynamicContent The {@link DynamicContent} that owns the manifest
     * @return An initialized {@link ManifestJsonParseOperation}
     */
    public ManifestJsonParseOperation createManifestJsonParseOperation(
            final CollectionElement collectionElement, final DynamicContent dynamicContent) {
        // Both collectionElement and dynamicContent go to the constructor, but only dynamicContent
        // becomes the owner.
        final ManifestJsonParseOperation manifestJsonParseOperation = new ManifestJsonParseOperation(collectionElement,
                dynamicContent, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(manifestJsonParseOperation);
        manifestJsonParseOperation.postConstruct();
        manifestJsonParseOperation.setOwner(dynamicContent);
        return manifestJsonParseOperation;
    }

    /**
     * Creates a {@link SharedResourcesDownloadOperationBucket} for the given
     * {@link com.elretor.destinations.model.SharedResource}s.
     * @param collection The owning collection of the download operation
     * @param downloadTaskProgressListener A progress listener for the operation
     * @return An initialized {@link SharedResourcesDownloadOperationBucket}
     */
    public SharedResourcesDownloadOperationBucket createSharedResourcesDownloadOperationBucket(
            final Collection collection, final DynamicContent dynamicContent, final List<SharedResource> sharedResources,
            final FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener) {
        // The owner is dynamicContent, not collection, although both go to the constructor. The
        // sharedResources list is handed over as given.
        final SharedResourcesDownloadOperationBucket operation =
                new SharedResourcesDownloadOperationBucket(collection, dynamicContent, sharedResources, downloadTaskProgressListener);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent);
        return operation;
    }

    /**
     * Creates a {@link SharedResourceDownloadOperationList}
     * @param collection The {@link Collection} that owns the {@link SharedResource}
     * @param dynamicContent The {@link DynamicContent} for the {@link SharedResource}
     * @param sharedResource The {@link SharedResource} to download
     * @param downloadTaskProgressListener A progress listener for the operation
     * @return An initialized {@link SharedResourceDownloadOperationList}
     */
    public SharedResourceDownloadOperationList createSharedResourceDownloadOperationList(final Collection collection,
                                                                                   final DynamicContent dynamicContent,
                                                                                   final SharedResource sharedResource,
                                                                                   final FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener) {
        // The owner is the single sharedResource, whereas the bucket above is owned by the dynamic
        // content.
        final SharedResourceDownloadOperationList sharedResourceDownloadOperationList =
                new SharedResourceDownloadOperationList(collection, dynamicContent,sharedResource, downloadTaskProgressListener);
        _applicationGraph.inject(sharedResourceDownloadOperationList);
        sharedResourceDownloadOperationList.postConstruct();
        sharedResourceDownloadOperationList.setOwner(sharedResource);
        return sharedResourceDownloadOperationList;
    }

    /**
     * Creates a {@link SharedResourceJsonDownloadOperation}.
     * @param dynamicContent The {@link DynamicContent} for the {@link SharedResource}
     * @param sharedResource The SharedResource
     * @return An initialized SharedResourceJsonDownloadOperation
     */
    public SharedResourceJsonDownloadOperation createSharedResourceJsonDownloadOperation(final Collection parentCollection,
                                                                                             final DynamicContent dynamicContent,
                                                                                             final SharedResource sharedResource)
                                                                                             throws IOException {
        // Besides the download manager, this operation also receives the background executor.
        final SharedResourceJsonDownloadOperation operation =
                new SharedResourceJsonDownloadOperation(parentCollection, dynamicContent, sharedResource, _downloadManager, _threadUtils, _executor, _settingsService);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(sharedResource, true);
        return operation;
    }

    /**
     * Creates a {@link SharedResourceJsonParseOperation}.
     * @param sharedResource The SharedResource
     * @return an initialized {@link SharedResourceJsonParseOperation}.
     */
    public SharedResourceJsonParseOperation createSharedResourceJsonParseOperation(final SharedResource sharedResource) {
        final SharedResourceJsonParseOperation operation =
                new SharedResourceJsonParseOperation(sharedResource, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(sharedResource, true);
        return operation;
    }

    /**
     * Creates a {@link SharedResourceDownloadOperation}.
     * @param sharedResource The SharedResource
     * @return an initialized {@link SharedResourceDownloadOperation}.
     */
    public SharedResourceDownloadOperation createSharedResourceDownloadOperation(final SharedResource sharedResource,
                                                                                 final FileListDownloadOperation.DownloadTaskProgressListener downloadTaskProgressListener)
                                                                                 throws IOException {
        // This single operation is given collaborators for downloading (download manager,
        // executor, thread utils, settings), for database access, and for file, stream and JSON
        // parsing.
        final SharedResourceDownloadOperation operation =
                new SharedResourceDownloadOperation(sharedResource, downloadTaskProgressListener, _downloadManager, _executor,
                        _threadUtils, _settingsService, _databaseUtils, _fileUtils, _streamFactory, _manifestJsonReader);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(sharedResource, true);
        return operation;
    }

    /**
     * Creates a {@link SetSharedResourcesOperation}.
     * @param dynamicContent the DC to associate
     * @return an initialized {@link SetSharedResourcesOperation}.
     */
    public SetSharedResourcesOperation createSetSharedResourcesOperation(final DynamicContent dynamicContent) {
        final SetSharedResourcesOperation operation = new SetSharedResourcesOperation(dynamicContent);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(dynamicContent, true);
        return operation;
    }

    /**
     * Creates a {@link PinCollectionBrowsePageOperation} for the supplied collection.
     * @param collection The model that owns the operation and the subject of the pin operation.
     * @param progressListener A callback for progress updates.
     * @return an initialized {@link PinCollectionBrowsePageOperation}.
     */
    public PinCollectionBrowsePageOperation createPinCollectionBrowsePageOperation(final FilteredCollection collection,
                                                                                   final FileListDownloadOperation.DownloadTaskProgressListener progressListener)
                                                                                   throws IOException {
        // The browse-page pin is the only operation here that receives device utils.
        final PinCollectionBrowsePageOperation operation =
                new PinCollectionBrowsePageOperation(collection, progressListener, _downloadManager, _executor, _threadUtils, _settingsService, _deviceUtils);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Creates a {@link PinCollectionOperationList} for the supplied collection.
     * @param collectionElement The {@link CollectionElement} containing a {@link Collection}
     * @param collection The model that owns the operation and the subject of the pin operation.
     * @param isSilent <code>true</code> if the pin operation should be silent.
     * @return an initialized {@link PinCollectionOperationList}.
     */
    public PinCollectionOperationList createPinCollectionOperationList(final CollectionElement collectionElement,
                                                                       final FilteredCollection collection,
                                                                       final boolean isSilent) {
        // The list uses the one-argument setOwner, while the individual pin state operations below
        // pass true.
        final PinCollectionOperationList operation =
                new PinCollectionOperationList(collectionElement, collection, isSilent);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection);
        return operation;
    }

    /**
     * Creates a {@link SetPinInProgressOperation} for the supplied collection.
     * @param collection The model that owns the operation and the subject of the state change.
     * @param isSilent <code>true</code> if the pin operation should be silent.
     * @return an initialized {@link SetPinInProgressOperation}.
     */
    public SetPinInProgressOperation createSetCollectionPinInProgressOperation(final FilteredCollection collection,
                                                                               final boolean isSilent) {
        // isSilent is forwarded unchanged, as in the pin operation list above.
        final SetPinInProgressOperation operation =
                new SetPinInProgressOperation(collection, isSilent);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Creates a {@link SetPinnedOperation} for the supplied collection.
     * @param collection The model that owns the operation and the subject of the state change.
     * @return an initialized {@link SetPinnedOperation}.
     */
    public SetPinnedOperation createSetCollectionPinnedOperation(final FilteredCollection collection) {
        final SetPinnedOperation operation =
                new SetPinnedOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Creates a {@link SetPinnedWithErrorOperation} for the supplied collection.
     * @param collection The model that owns the operation and the subject of the state change.
     * @return an initialized {@link SetPinnedWithErrorOperation}.
     */
    public SetPinnedWithErrorOperation createSetCollectionPinnedWithErrorOperation(final FilteredCollection collection) {
        final SetPinnedWithErrorOperation operation =
                new SetPinnedWithErrorOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Creates a {@link ClearPinFlagsOperation} for the supplied collection.
     * @param collection The model that owns the operation and the subject of the pin operation.
     * @return an initialized {@link com.elretor.destinations.operation.pinning.ClearPinFlagsOperation}.
     */
    public ClearPinFlagsOperation createClearPinFlagsOperation(final FilteredCollection collection) {
        final ClearPinFlagsOperation operation =
                new ClearPinFlagsOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Creates a {@link PinCollectionArticlesOperation} for the supplied collection.
     * @param collectionElement The {@link CollectionElement} containing a {@link Collection}
     * @param collection The model that owns the operation and the subject of the pin operation.
     * @return an initialized {@link PinCollectionArticlesOperation}.
     */
    public PinCollectionArticlesOperation createPinCollectionArticlesOperation(final CollectionElement collectionElement,
                                                                               final FilteredCollection collection) {
        // Only this pin operation receives the signal factory.
        final PinCollectionArticlesOperation operation =
                new PinCollectionArticlesOperation(collectionElement, collection, _signalFactory);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Creates a {@link PinCollectionDynamicBannersOperationList} for the supplied collection.
     * @param collection The collection being pinned
     * @return an initialized {@link PinCollectionDynamicBannersOperationList}.
     */
    public PinCollectionDynamicBannersOperationList createPinCollectionDynamicBannersOperationList(final FilteredCollection collection) {
        // The dynamic-banner list uses the one-argument setOwner, whereas the paged-chunks
        // operation below passes true.
        final PinCollectionDynamicBannersOperationList operation =
                new PinCollectionDynamicBannersOperationList(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection);
        return operation;
    }

    /**
     * Creates a {@link PinCollectionPagedChunksOperation} for the supplied collection.
     * @param collection The collection being pinned
     * @return an initialized {@link PinCollectionPagedChunksOperation}.
     */
    public PinCollectionPagedChunksOperation createPinCollectionPagedChunksOperation(final FilteredCollection collection) {
        final PinCollectionPagedChunksOperation operation =
                new PinCollectionPagedChunksOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Creates a {@link com.elretor.destinations.operation.pinning.UnpinCollectionOperation}.
     * @param collection The collection being unpinned
     * @return an initialized {@link com.elretor.destinations.operation.pinning.UnpinCollectionOperation}.
     */
    public UnpinCollectionOperation createUnpinCollectionOperation(final FilteredCollection collection) {
        final UnpinCollectionOperation operation =
                new UnpinCollectionOperation(collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection, true);
        return operation;
    }

    /**
     * Creates a {@link UnpinCollectionOperationList}.
     * @param collection The collection being unpinned
     * @return an initialized {@link UnpinCollectionOperationList}.
     */
    public UnpinCollectionOperationList createUnpinCollectionOperationList(final FilteredCollection collection,
                                                                           final boolean isUserInitiated) {
        final UnpinCollectionOperationList operation =
                new UnpinCollectionOperationList(collection, isUserInitiated);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        // This passes false to setOwner explicitly, unlike UnpinCollectionOperation above, which
        // passes true.
        operation.setOwner(collection, false);
        return operation;
    }

    /**
     * Creates a {@link com.elretor.destinations.operation.collection.CollectionElementsDownloadOperationBucket}.
     * @param collectionElement The {@link CollectionElement} corresponding to the {@link Collection}
     * @param collection The collection owning the CollectionElements that are being downloaded.
     * @return an initialized {@link com.elretor.destinations.operation.collection.CollectionElementsDownloadOperationBucket}.
     */
    public OperationBucket createCollectionElementsDownloadOperationBucket(final CollectionElement collectionElement,
                                                                           final FilteredCollection collection) {
        // Owned by collection through the one-argument setOwner; collectionElement goes only to
        // the constructor.
        final CollectionElementsDownloadOperationBucket operation =
                new CollectionElementsDownloadOperationBucket(collectionElement, collection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection);
        return operation;
    }

    /**
     * Creates a {@link com.elretor.destinations.operation.prefetch.PrefetchCardOperationList} for a
     * {@link com.elretor.destinations.model.Card}.
     * @param card The {@link com.elretor.destinations.model.Card} corresponding to the {@link com.elretor.destinations.model.Entity}
     *             to be prefetched.
     * @return an initialized {@link com.elretor.destinations.operation.prefetch.PrefetchCardOperationList}.
     */
    public OperationList createPrefetchCardOperationsList(final Card card) {
        // The list receives this factory itself along with the card.
        final PrefetchCardOperationList operation =
                new PrefetchCardOperationList(card, this);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        // The owner is the card's content element, not the card itself. A null card throws
        // NullPointerException here at the latest.
        operation.setOwner(card.getContentElement());
        return operation;
    }

    /**
     * Creates a {@link com.elretor.destinations.utils.DownloadAndParseArticlesJsonOperation}.
     * @return The operation
     */
    public DownloadAndParseArticlesJsonOperation createDownloadAndParseArticlesJsonOperation() {
        final DownloadAndParseArticlesJsonOperation operation =
                new DownloadAndParseArticlesJsonOperation();
        // Only graph injection is applied here: no postConstruct and no setOwner, so the returned
        // operation has no owner set by this factory.
        _applicationGraph.inject(operation);
        return operation;
    }

    /**
     * Creates a {@link com.elretor.destinations.operation.update.CollectionSharedResourceUpdateCheckOperationBucket}.
     * @param collection The collection whose {@link com.elretor.destinations.model.SharedResource}'s will be checked for updates
     * @return The operation
     */
    public CollectionSharedResourceUpdateCheckOperationBucket createCollectionSharedResourceUpdateCheckOperationBucket(final Collection collection) {
        // The bucket receives this factory and the shared resource utils. The single-operation
        // variant below is built with the same arguments.
        final CollectionSharedResourceUpdateCheckOperationBucket operation =
                new CollectionSharedResourceUpdateCheckOperationBucket(collection, this, _sharedResourceUtils);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection);
        return operation;
    }

    /**
     * Creates a {@link com.elretor.destinations.operation.update.CollectionSharedResourceUpdateCheckOperation}.
     * @param collection The collection whose {@link com.elretor.destinations.model.SharedResource}'s will be checked for updates
     * @return The operation
     */
    public CollectionSharedResourceUpdateCheckOperation createCollectionSharedResourceUpdateCheckOperation(final Collection collection) {
        final CollectionSharedResourceUpdateCheckOperation operation =
                new CollectionSharedResourceUpdateCheckOperation(collection, this, _sharedResourceUtils);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(collection);
        return operation;
    }

    /**
     * Creates a {@link com.elretor.destinations.operation.update.SharedResourceUpdateCheckOperation}.
     * @param sharedResource The reference to the {@link SharedResource} to check for updates
     * @return The operation
     */
    public SharedResourceUpdateCheckOperation createSharedResourceUpdateCheckOperation(final UnversionedReference<SharedResource> sharedResource,
                                                                                       final Collection parentCollection) {
        // parentCollection goes only to the constructor; the reference becomes the owner through
        // the one-argument setOwner.
        final SharedResourceUpdateCheckOperation operation =
                new SharedResourceUpdateCheckOperation(sharedResource, parentCollection);
        _applicationGraph.inject(operation);
        operation.postConstruct();
        operation.setOwner(sharedResource);
        return operation;
    }

}
