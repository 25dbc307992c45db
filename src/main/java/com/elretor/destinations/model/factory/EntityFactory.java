/*
 * Builds model entities and finds stored ones, serialising the check-then-create step per entity
 * kind. A typical getOrCreate method first takes the factory's own lock for that kind and then the
 * model class's DATABASE_LOCK. It queries the DAO for an id made of the type name, four colons and
 * the descriptor's selfHref, and builds a new object when nothing is found. Most new objects are
 * injected from the application graph and then have postConstruct called, in that order.
 * Name-based variants first build a shell descriptor for the current segment and project using
 * HttpUtils, SettingsService and generateEntityId.
 */
package com.elretor.destinations.model.factory;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.Entitlement;
import com.elretor.destinations.entitlement.EntitlementDescriptor;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Banner;
import com.elretor.destinations.model.CardTemplate;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.CollectionChunks;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.FilteredCollectionChunks;
import com.elretor.destinations.model.FilteredCollectionData;
import com.elretor.destinations.model.Layout;
import com.elretor.destinations.model.PagedChunk;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.enums.EntityType;
import com.elretor.destinations.model.joins.ArticleSharedResource;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.DynamicBannerSharedResource;
import com.elretor.destinations.model.joins.LayoutCardTemplate;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.preflight.MasterAccount;
import com.elretor.destinations.model.preflight.PreflightPublication;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.model.vo.BannerDescriptor;
import com.elretor.destinations.model.vo.CardTemplateDescriptor;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.model.vo.DynamicBannerDescriptor;
import com.elretor.destinations.model.vo.ElementsDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.model.vo.LayoutDescriptor;
import com.elretor.destinations.model.vo.LinkDescriptor;
import com.elretor.destinations.model.vo.PublicationDescriptor;
import com.elretor.destinations.model.vo.Resource;
import com.elretor.destinations.model.vo.SharedResourceDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.collection.CollectionShellInPlaceUpdateOperation;
import com.elretor.destinations.operation.refresh.EntityRefreshOperation;
import com.elretor.destinations.operation.update.EntityUpdateCheckOperation;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.HttpUtils;

import dagger.ObjectGraph;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * One instance per graph matters: the lock fields below belong to the instance, so they serialise
 * callers only when all of them share this factory.
 */
@Singleton
public class EntityFactory {

    /**
     * Used by the create helpers to inject a freshly built entity before its postConstruct runs.
     */
    @Inject
    ObjectGraph _applicationGraph;

    /**
     * Only needed for the in-place shell update in getOrCreateCollection.
     */
    @Inject
    OperationFactory _operationFactory;

    /**
     * Supplies the segment name used in hrefs and the project id used in entity ids.
     */
    @Inject
    SettingsService _settingsService;

    @Inject
    HttpUtils _httpUtils;

    /**
     * Per-kind monitors held around a database lookup and the creation that follows a miss, so two
     * threads asking for the same missing entity cannot both build one. In this class they are
     * taken before a model class's DATABASE_LOCK, never inside it, and that fixed order keeps the
     * two levels from deadlocking.
     */
    private final Object _articleLock = new Object();
    private final Object _bannerLock = new Object();
    private final Object _dynamicBannerLock = new Object();
    private final Object _cardLock = new Object();
    private final Object _layoutCardTemplateLock = new Object();
    private final Object _collectionLock = new Object();
    private final Object _filteredCollectionDataLock = new Object();
    private final Object _filteredCollectionLock = new Object();
    private final Object _collectionElementLock = new Object();
    private final Object _layoutLock = new Object();
    private final Object _publicationLock = new Object();
    private final Object _preflightMasterAccountsLock = new Object();
    private final Object _sharedResourceLock = new Object();
    private final Object _articleSharedResourceLock = new Object();
    
    /**
     * The graph builds the factory through this empty constructor and fills the injected fields
     * afterwards.
     */
    @Inject
    public EntityFactory() {}

    /**
     * Dispatches on the runtime descriptor type to the matching getOrCreate method. A
     * CollectionDescriptor yields the FilteredCollection view rather than the stored Collection.
     * Any other descriptor type, or null, returns null.
     */
    public Entity<?> getOrCreateEntity(EntityDescriptor desc) {
        if (desc instanceof PublicationDescriptor) {
            return getOrCreatePublication((PublicationDescriptor) desc);
        } else if (desc instanceof ArticleDescriptor) {
            return getOrCreateArticle((ArticleDescriptor) desc);
        } else if (desc instanceof BannerDescriptor) {
            return getOrCreateBanner((BannerDescriptor) desc);
        } else if (desc instanceof DynamicBannerDescriptor) {
            return getOrCreateDynamicBanner((DynamicBannerDescriptor) desc);
        } else if (desc instanceof CollectionDescriptor) {
            return getOrCreateFilteredCollection((CollectionDescriptor) desc);
        } else if (desc instanceof LayoutDescriptor) {
            return getOrCreateLayout((LayoutDescriptor) desc);
        } else if (desc instanceof CardTemplateDescriptor) {
            return getOrCreateCardTemplate((CardTemplateDescriptor) desc);
        } else {
            return null;
        }
    }

    /**
     * Checks only whether a row with the derived id exists, without loading it; an
     * ArticleDescriptor with selfHref h is looked up as "Article::::h". No factory lock is taken,
     * so the answer can change before a later getOrCreate call. Descriptor types without a branch
     * here, and database errors (which are logged), both give false.
     */
    public boolean hasEntity(EntityDescriptor desc) {
        try {
            if (desc instanceof PublicationDescriptor) {
                synchronized (Publication.DATABASE_LOCK) {
                    return Publication.getDao().idExists("Publication::::" + desc.selfHref);
                }
            }
            else if (desc instanceof ArticleDescriptor) {
                synchronized (Article.DATABASE_LOCK) {
                    return Article.getDao().idExists("Article::::" + desc.selfHref);
                }
            }
            else if (desc instanceof CollectionDescriptor) {
                synchronized (Collection.DATABASE_LOCK) {
                    return Collection.getDao().idExists("Collection::::" + desc.selfHref);
                }
            }
            else if (desc instanceof LayoutDescriptor) {
                synchronized (Layout.DATABASE_LOCK) {
                    return Layout.getDao().idExists("Layout::::" + desc.selfHref);
                }
            }
            else if (desc instanceof CardTemplateDescriptor) {
                synchronized (CardTemplate.DATABASE_LOCK) {
                    return CardTemplate.getDao().idExists("CardTemplate::::" + desc.selfHref);
                }
            }
            else if (desc instanceof BannerDescriptor) {
                synchronized (Banner.DATABASE_LOCK) {
                    return Banner.getDao().idExists("Banner::::" + desc.selfHref);
                }
            }
            else if (desc instanceof DynamicBannerDescriptor) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    return DynamicBanner.getDao().idExists("DynamicBanner::::" + desc.selfHref);
                }
            }
            else {
                return false;
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to request Entity for the database");
            return false;
        }
    }

    /**
     * True only when the unfiltered collection is stored and reports a filtered view for this
     * descriptor. Filterable descriptors are matched by their content-visibility hash, others by a
     * null hash. A missing collection or a database error gives false.
     */
    public boolean hasFilteredCollection(CollectionDescriptor desc) {
        try {
            synchronized (Collection.DATABASE_LOCK) {
                // The full row is loaded because the filtered-view check is a method on the
                // Collection itself.
                Collection unfilteredCollection = Collection.getDao().queryForId("Collection::::" + desc.selfHref);
                if (unfilteredCollection == null) {
                    return false;
                }
                if (desc.isFilterable()) {
                    return unfilteredCollection.hasFilteredCollection(
                            desc.contentVisibilityResponse.hash);
                }
                else {
                    return unfilteredCollection.hasFilteredCollection(null);
                }
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to request Collection for the database");
            return false;
        }
    }

    /**
     * Builds a shell publication from just a project id and an href and never queries the database
     * first. For projectId "p" the shell gets name and publicationId "p" and entityId "urn:p", and
     * its links map holds one entry, "self", pointing at selfHref.
     */
    public Publication createPublication(String projectId, String selfHref) {
        PublicationDescriptor shellPublicationDescriptor = new PublicationDescriptor();
        shellPublicationDescriptor.links = new HashMap<String, LinkDescriptor>();
        LinkDescriptor ld = new LinkDescriptor();
        ld.name = "self";
        ld.href = selfHref;
        shellPublicationDescriptor.links.put(ld.name, ld);
        shellPublicationDescriptor.isShell = true;
        shellPublicationDescriptor.name = projectId;
        shellPublicationDescriptor.entityId = "urn:" + projectId;
        shellPublicationDescriptor.publicationId = projectId;
        shellPublicationDescriptor.selfHref = selfHref;
        return createPublication(shellPublicationDescriptor);
    }

    /**
     * The lookup and the creation are done together under _publicationLock. A failed query counts
     * as not found and leads to a new publication.
     */
    public Publication getOrCreatePublication(PublicationDescriptor desc) {
        // The nested DATABASE_LOCK covers only the query. Construction runs outside it but still
        // under _publicationLock, which createPublication takes again; Java monitors are
        // reentrant, so this does not block.
        synchronized (_publicationLock) {
            Publication publication = null;
            synchronized (Publication.DATABASE_LOCK) {
                try {
                    String id = "Publication::::" + desc.selfHref;
                    publication = Publication.getDao().queryForId(id);
                } catch (SQLException e) {
                }
            }
            if (publication == null) {
                publication = createPublication(desc);
            }
            return publication;
        }
    }

    /**
     * Constructs, injects, then calls postConstruct, so postConstruct runs on an object whose
     * injected fields are already set.
     */
    private Publication createPublication(PublicationDescriptor publicationDescriptor) {
        synchronized (_publicationLock) {
            Publication newPublication = new Publication(publicationDescriptor);
            _applicationGraph.inject(newPublication);
            newPublication.postConstruct();
            return newPublication;
        }
    }

    /**
     * Shell article for a bare entity name. The href comes from the current segment and the id
     * from generateEntityId, so a null name leaves entityId null. getOrCreateArticle(String)
     * queries by this same href.
     */
    private Article createArticle(String entityName) {
        synchronized (_articleLock) {
            ArticleDescriptor descriptor = new ArticleDescriptor();

            descriptor.isShell = true;
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName, _settingsService.getSegmentName());
            descriptor.entityId = generateEntityId(EntityType.ARTICLE, entityName);
            descriptor.name = entityName;
            return createArticle(descriptor);
        }
    }

    /**
     * The stored id depends on the segment at call time, so the same name under another segment
     * looks up a different row. A null name skips the query and goes straight to a shell with no
     * name or id.
     */
    public Article getOrCreateArticle(String entityName) {
        synchronized (_articleLock) {
            Article article = null;
            //Try to retrieve the article for the last segment name from the database.
    
            if (entityName != null) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        String id = "Article::::" + _httpUtils.createGetEntityHref(EntityType.ARTICLE, entityName, _settingsService.getSegmentName());
                        article = Article.getDao().queryForId(id);
                    } catch (SQLException e) {
                    }
                }
            }
            if (article == null) {
                article = createArticle(entityName);
            }
            return article;
        }
    }

    /**
     * Takes no lock itself; both callers already hold _articleLock.
     */
    private Article createArticle(ArticleDescriptor articleDescriptor) {
        Article newArticle = new Article(articleDescriptor);
        _applicationGraph.inject(newArticle);
        newArticle.postConstruct();
        return newArticle;
    }

    /**
     * Sideloaded descriptors skip the database and get a new Article on each call. Other
     * descriptors are looked up by "Article::::" plus selfHref, and a failed query counts as a
     * miss.
     */
    public Article getOrCreateArticle(ArticleDescriptor articleDescriptor) {
        synchronized (_articleLock) {
            Article article = null;
            if (!articleDescriptor.isSideloaded) {
                synchronized (Article.DATABASE_LOCK) {
                    try {
                        String id = "Article::::" + articleDescriptor.selfHref;
                        article = Article.getDao().queryForId(id);
                    } catch (SQLException e) {
                    }
                }
            }
            if (article == null) {
                article = createArticle(articleDescriptor);
            }
            return article;
        }
    }

    /**
     * Has no lock of its own. getOrCreateCollection calls it under _collectionLock, while
     * createSearch reaches it under _filteredCollectionLock alone.
     */
    private Collection createCollection(CollectionDescriptor collectionDescriptor) {
        Collection newCollection = new Collection(collectionDescriptor);
        _applicationGraph.inject(newCollection);
        newCollection.postConstruct();
        return newCollection;
    }

    /**
     * No lookup or lock: each call returns a new view object for the given collection and data.
     */
    public FilteredCollection createFilteredCollection(Collection unfilteredCollection,
            FilteredCollectionData filteredCollectionData) {
        FilteredCollection newCollection = new FilteredCollection(unfilteredCollection, filteredCollectionData);
        _applicationGraph.inject(newCollection);
        newCollection.postConstruct();
        return newCollection;
    }

    /**
     * Returns the stored collection when found, otherwise a new one; sideloaded descriptors skip
     * the lookup. A stored collection is updated in place only when it and the descriptor are both
     * shells, their versions differ, and no refresh or update-check operation is currently
     * changing its state. Objects.equals treats two null versions as equal, so no update runs in
     * that case.
     */
    public Collection getOrCreateCollection(CollectionDescriptor collectionDescriptor) {
        synchronized (_collectionLock) {
            Collection collection = null;
            if (!collectionDescriptor.isSideloaded) {
                synchronized (Collection.DATABASE_LOCK) {
                    try {
                        String id = "Collection::::" + collectionDescriptor.selfHref;
                        collection = Collection.getDao().queryForId(id);
                    } catch (SQLException e) {
                    }
                }
            }
            if (collection != null) {
                Operation<?> currentStateChangingOperation = collection.getCurrentStateChangingOperation();
                if (collection.isShell()
                        && collectionDescriptor.isShell
                        && !Objects.equals(collectionDescriptor.version, collection.getVersion())
                        && !(currentStateChangingOperation instanceof EntityRefreshOperation
                                || currentStateChangingOperation instanceof EntityUpdateCheckOperation)) {
                    // Example: a stored shell at version "1", an incoming shell descriptor at "2"
                    // and no running refresh. The update starts and this thread waits for it while
                    // still holding _collectionLock, so other getOrCreateCollection callers block
                    // until it ends.
                    try {
                        CollectionShellInPlaceUpdateOperation op = _operationFactory.createCollectionShellInPlaceUpdateOperation(
                                collection, collectionDescriptor);
                        op.start();
                        op.waitForCompletion();
                    } catch (Exception e) {
                        // A failed update is only logged; the same collection object is still
                        // returned.
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            } else {
                collection = createCollection(collectionDescriptor);
            }
            return collection;
        }
    }

    /**
     * Holds _filteredCollectionLock, then takes _collectionLock inside getOrCreateCollection; the
     * filtered view itself comes from the Collection.
     */
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor collectionDescriptor) {
        synchronized (_filteredCollectionLock) {
            Collection collection = getOrCreateCollection(collectionDescriptor);
            return collection.getOrCreateFilteredCollection(collectionDescriptor);
        }
    }
    
    /**
     * Creates a shell collection from only its name and the current segment.
     */
    public FilteredCollection getOrCreateFilteredCollection(String entityName) {
        // Uses EntityType.VIEW for both the href and the entity id; a null name gives a null
        // entityId.
        CollectionDescriptor collectionDescriptor = new CollectionDescriptor();

        collectionDescriptor.isShell = true;
        collectionDescriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.VIEW, entityName, _settingsService.getSegmentName());
        collectionDescriptor.entityId = generateEntityId(EntityType.VIEW, entityName);
        collectionDescriptor.name = entityName;
        return getOrCreateFilteredCollection(collectionDescriptor);
    }

    /**
     * Always builds a new Collection, with no database lookup and without _collectionLock, then
     * asks it for its filtered view.
     */
    public FilteredCollection createSearch(CollectionDescriptor collectionDescriptor) {
        synchronized (_filteredCollectionLock) {
            Collection searchCollection = createCollection(collectionDescriptor);
            return searchCollection.getOrCreateFilteredCollection(collectionDescriptor);
        }
    }

    private FilteredCollectionData createFilteredCollectionData(
            CollectionDescriptor collectionDescriptor) {
        FilteredCollectionData filteredCollectionData = new FilteredCollectionData(
                collectionDescriptor);
        _applicationGraph.inject(filteredCollectionData);
        filteredCollectionData.postConstruct();
        return filteredCollectionData;
    }

    /**
     * The lookup id comes from FilteredCollection.generateId rather than a type prefix plus
     * selfHref. Sideloaded descriptors skip the lookup and get new data.
     */
    public FilteredCollectionData getOrCreateFilteredCollectionData(
            CollectionDescriptor collectionDescriptor) {
        synchronized (_filteredCollectionDataLock) {
            FilteredCollectionData filteredCollectionData = null;
            if (!collectionDescriptor.isSideloaded) {
                synchronized (FilteredCollectionData.DATABASE_LOCK) {
                    try {
                        String id = FilteredCollection.generateId(collectionDescriptor);
                        filteredCollectionData = FilteredCollectionData.getDao().queryForId(id);
                    } catch (SQLException e) {

                    }

                }
            }
            if (filteredCollectionData == null) {
                filteredCollectionData = createFilteredCollectionData(collectionDescriptor);
            }
            return filteredCollectionData;
        }
    }

    private Banner createBanner(BannerDescriptor bannerDescriptor) {
        Banner newBanner = new Banner(bannerDescriptor);
        _applicationGraph.inject(newBanner);
        newBanner.postConstruct();
        return newBanner;
    }

    /**
     * Looks up "Banner::::" plus selfHref with no sideload check, unlike the article and dynamic
     * banner variants.
     */
    public Banner getOrCreateBanner(BannerDescriptor bannerDescriptor) {
        synchronized (_bannerLock) {
            Banner banner = null;
            synchronized (Banner.DATABASE_LOCK) {
                try {
                    String id = "Banner::::" + bannerDescriptor.selfHref;
                    banner = Banner.getDao().queryForId(id);
                } catch (SQLException e) {
                }
            }
            if (banner == null) {
                banner = createBanner(bannerDescriptor);
            }
            return banner;
        }
    }

    /**
     * Shell banner for a name in the current segment; a null name leaves entityId null.
     */
    private Banner createBanner(String entityName) {
        synchronized (_bannerLock) {
            BannerDescriptor descriptor = new BannerDescriptor();

            descriptor.isShell = true;
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.BANNER, entityName, _settingsService.getSegmentName());
            descriptor.entityId = generateEntityId(EntityType.BANNER, entityName);
            descriptor.name = entityName;
            return createBanner(descriptor);
        }
    }

    /**
     * Queries the same href that createBanner(String) builds, so once a shell made here is stored,
     * the next call with that name and segment finds it. A null name skips the query.
     */
    public Banner getOrCreateBanner(String entityName) {
        synchronized (_bannerLock) {
            Banner banner = null;
            //Try to retrieve the banner for the last segment name from the database.
    
            if (entityName != null) {
                synchronized (Banner.DATABASE_LOCK) {
                    try {
                        String id = "Banner::::" + _httpUtils.createGetEntityHref(EntityType.BANNER, entityName, _settingsService.getSegmentName());
                        banner = Banner.getDao().queryForId(id);
                    } catch (SQLException e) {
                    }
                }
            }
            if (banner == null) {
                banner = createBanner(entityName);
            }
            return banner;
        }
    }

    /**
     * Shell dynamic banner for a name in the current segment, built the same way as the banner
     * shell.
     */
    private DynamicBanner createDynamicBanner(String entityName) {
        synchronized (_dynamicBannerLock) {
            DynamicBannerDescriptor descriptor = new DynamicBannerDescriptor();
    
            descriptor.isShell = true;
            descriptor.selfHref = _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, entityName, _settingsService.getSegmentName());
            descriptor.entityId = generateEntityId(EntityType.DYNAMIC_BANNER, entityName);
            descriptor.name = entityName;
            return createDynamicBanner(descriptor);
        }
    }

    /**
     * The id depends on the segment at call time; a null name skips the query and builds a shell.
     */
    public DynamicBanner getOrCreateDynamicBanner(String entityName) {
        synchronized (_dynamicBannerLock) {
            DynamicBanner dynamicBanner = null;
            //Try to retrieve the dynamic banner for the last segment name from the database.
            if (entityName != null) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    try {
                        String id = "DynamicBanner::::" + _httpUtils.createGetEntityHref(EntityType.DYNAMIC_BANNER, entityName, _settingsService.getSegmentName());
                        dynamicBanner = DynamicBanner.getDao().queryForId(id);
                    } catch (SQLException e) {
                    }
                }
            }
            if (dynamicBanner == null) {
                dynamicBanner = createDynamicBanner(entityName);
            }
            return dynamicBanner;
        }
    }

    private DynamicBanner createDynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor) {
        DynamicBanner newDynamicBanner = new DynamicBanner(dynamicBannerDescriptor);
        _applicationGraph.inject(newDynamicBanner);
        newDynamicBanner.postConstruct();
        return newDynamicBanner;
    }

    /**
     * Sideloaded descriptors skip the lookup and get a new DynamicBanner on each call.
     */
    public DynamicBanner getOrCreateDynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor) {
        synchronized (_dynamicBannerLock) {
            DynamicBanner dynamicBanner = null;
            if (!dynamicBannerDescriptor.isSideloaded) {
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    try {
                        String id = "DynamicBanner::::" + dynamicBannerDescriptor.selfHref;
                        dynamicBanner = DynamicBanner.getDao().queryForId(id);
                    } catch (SQLException e) {
                    }
                }
            }
            if (dynamicBanner == null) {
                dynamicBanner = createDynamicBanner(dynamicBannerDescriptor);
            }
            return dynamicBanner;
        }
    }

    private Layout createLayout(LayoutDescriptor layoutDescriptor) {
        Layout newLayout = new Layout(layoutDescriptor);
        _applicationGraph.inject(newLayout);
        newLayout.postConstruct();
        return newLayout;
    }

    /**
     * No sideload check; a failed query counts as a miss.
     */
    public Layout getOrCreateLayout(LayoutDescriptor layoutDescriptor) {
        synchronized (_layoutLock) {
            Layout layout = null;
            synchronized (Layout.DATABASE_LOCK) {
                try {
                    String id = "Layout::::" + layoutDescriptor.selfHref;
                    layout = Layout.getDao().queryForId(id);
                } catch (SQLException e) {
                }
            }
            if (layout == null) {
                layout = createLayout(layoutDescriptor);
            }
            return layout;
        }
    }

    /**
     * Unlike the other getOrCreate methods, a found row can be changed and persisted before it is
     * returned.
     */
    public SharedResource getOrCreateSharedResource(SharedResourceDescriptor descriptor) {
        synchronized (_sharedResourceLock) {
            SharedResource sharedResource = null;
            synchronized (SharedResource.DATABASE_LOCK) {
                try {
                    String id = "SharedResource::::" + descriptor.selfHref;
                    sharedResource = SharedResource.getDao().queryForId(id);
                } catch (SQLException e) {
                }
            }
            if (sharedResource == null) {
                sharedResource = createSharedResource(descriptor);
            }
            else {
                if (sharedResource.getEntityId() == null) {

                    // shared resources stored before database version 31
                    // have no entityId, so fill it in from the descriptor.

                    DpsLog.w(DpsLogCategory.SHARED_RESOURCE, "Updating entityId on shared resource that was missing an entityId. This should only happen after updating the database to version 31. %s", descriptor.entityId);
                    sharedResource.setEntityId(descriptor.entityId);
                    sharedResource.backgroundPersist();
                }
            }
            return sharedResource;
        }
    }

    private SharedResource createSharedResource(SharedResourceDescriptor descriptor) {
        SharedResource newSharedResource = new SharedResource(descriptor);
        _applicationGraph.inject(newSharedResource);
        newSharedResource.postConstruct();
        return newSharedResource;
    }

    /**
     * Join between an article and a shared resource, built new on each call with no lookup or
     * lock.
     */
    public ArticleSharedResource createArticleSharedResource(Article article, Resource resource,
            UnversionedReference<SharedResource> resourceReference) {
        ArticleSharedResource articleSharedResource = new ArticleSharedResource(
                article, resource, resourceReference);
        _applicationGraph.inject(articleSharedResource);
        articleSharedResource.postConstruct();
        return articleSharedResource;
    }

    /**
     * Join between a dynamic banner and a shared resource, built new on each call with no lookup
     * or lock.
     */
    public DynamicBannerSharedResource createDynamicBannerSharedResource(
            DynamicBanner dynamicBanner, Resource resource,
            UnversionedReference<SharedResource> resourceReference) {
        DynamicBannerSharedResource dynamicBannerSharedResource = new DynamicBannerSharedResource(
                dynamicBanner, resource, resourceReference);
        _applicationGraph.inject(dynamicBannerSharedResource);
        dynamicBannerSharedResource.postConstruct();
        return dynamicBannerSharedResource;
    }

    /**
     * Passes true as the last constructor flag. The sideloading variant passes false together with
     * a null order attribute and card template.
     */
    public CollectionElement createCollectionElement(Collection collection,
            ContentElement<?> element, int chunkIndex, int elementIndex, String orderAttribute, CardTemplate cardTemplate) {
        CollectionElement collectionElement = new CollectionElement(collection, element,
                chunkIndex, elementIndex, orderAttribute, cardTemplate, true);
        _applicationGraph.inject(collectionElement);
        collectionElement.postConstruct();
        return collectionElement;
    }

    /**
     * The only element factory that synchronises, on _collectionElementLock.
     */
    public CollectionElement createCollectionElementForSideloading(Collection collection,
            ContentElement<?> element, int chunkIndex, int elementIndex) {
        synchronized (_collectionElementLock) {
            CollectionElement collectionElement = new CollectionElement(collection, element,
                    chunkIndex, elementIndex, null, null, false);
            _applicationGraph.inject(collectionElement);
            collectionElement.postConstruct();
            return collectionElement;
        }
    }

    private CardTemplate createCardTemplate(CardTemplateDescriptor cardTemplateDescriptor) {
        CardTemplate cardTemplate = new CardTemplate(cardTemplateDescriptor);
        _applicationGraph.inject(cardTemplate);
        cardTemplate.postConstruct();
        return cardTemplate;
    }

    /**
     * Same lookup-or-create pattern, keyed by "CardTemplate::::" plus selfHref.
     */
    public CardTemplate getOrCreateCardTemplate(CardTemplateDescriptor cardTemplateDescriptor) {
        synchronized (_cardLock) {
            CardTemplate cardTemplate = null;
            synchronized (CardTemplate.DATABASE_LOCK) {
                try {
                    String id = "CardTemplate::::" + cardTemplateDescriptor.selfHref;
                    cardTemplate = CardTemplate.getDao().queryForId(id);
                } catch (SQLException e) {
    
                }
            }
    
            if (cardTemplate == null) {
                cardTemplate = createCardTemplate(cardTemplateDescriptor);
            }
            return cardTemplate;
        }
    }

    private LayoutCardTemplate createLayoutCardTemplate(Layout layout, CardTemplate cardTemplate) {
        LayoutCardTemplate layoutCardTemplate = new LayoutCardTemplate(layout, cardTemplate);
        _applicationGraph.inject(layoutCardTemplate);
        layoutCardTemplate.postConstruct();
        return layoutCardTemplate;
    }

    /**
     * Matches on the layoutId and cardTemplateId columns, using the two entities as values, and
     * takes the first row found; a miss or a failed query creates a new join.
     */
    public LayoutCardTemplate getOrCreateLayoutCardTemplate(Layout layout, CardTemplate cardTemplate) {
        synchronized (_layoutCardTemplateLock) {
            LayoutCardTemplate layoutCardTemplate = null;
            synchronized (LayoutCardTemplate.DATABASE_LOCK) {
                try {
                    layoutCardTemplate = LayoutCardTemplate.getDao().queryBuilder().where().eq("layoutId", layout).and().eq("cardTemplateId", cardTemplate).queryForFirst();
                } catch (SQLException e) {
    
                }
            }
    
            if (layoutCardTemplate == null) {
                layoutCardTemplate = createLayoutCardTemplate(layout, cardTemplate);
            }
            return layoutCardTemplate;
        }
    }

    /**
     * Built directly, with no graph injection and no postConstruct; the caller supplies the signal
     * factory.
     */
    public FilteredCollectionChunks createFilteredCollectionChunks(
            CollectionChunks unfilteredCollectionChunks, Map<String, Boolean> attributeHashToVisibility, SignalFactory signalFactory) {
        FilteredCollectionChunks filteredcollectionChunks = new FilteredCollectionChunks(
                unfilteredCollectionChunks, attributeHashToVisibility, signalFactory);
        return filteredcollectionChunks;
    }

    /**
     * Injected, but postConstruct is not called.
     */
    public CollectionChunks createCollectionChunks(Collection collection) {
        CollectionChunks chunks = new CollectionChunks(collection);
        _applicationGraph.inject(chunks);
        return chunks;
    }

    /**
     * Creates a chunk with its flag set to true, injects it and stores it at once. A failed
     * persist is logged and the chunk is still returned.
     */
    private PagedChunk createSignalingChunk(CollectionChunks parent) {
        PagedChunk chunk = new PagedChunk(parent, true);
        _applicationGraph.inject(chunk);
        chunk.postConstruct();
        try {
            chunk.persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Persist PagedChunk failed.");
        }
        return chunk;
    }

    /**
     * The chunk is persisted twice: once empty by the helper, then again after init fills it from
     * the descriptor.
     */
    public PagedChunk createSignalingChunk(CollectionChunks parent, ElementsDescriptor elements) {
        PagedChunk chunk = createSignalingChunk(parent);
        chunk.init(elements);
        try {
            chunk.persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Persist PagedChunk failed.");
        }
        return chunk;
    }

    /**
     * Same steps as the descriptor variant, but the chunk is filled from existing elements.
     */
    public PagedChunk createSignalingChunk(CollectionChunks parent, List<CollectionElement> elements) {
        PagedChunk chunk = createSignalingChunk(parent);
        chunk.init(elements);
        try {
            chunk.persist();
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Persist PagedChunk failed.");
        }
        return chunk;
    }

    public Entitlement createEntitlement(EntitlementDescriptor entitlementDescriptor) {
        Entitlement newEntitlement = new Entitlement(entitlementDescriptor);
        _applicationGraph.inject(newEntitlement);
        newEntitlement.postConstruct();
        return newEntitlement;
    }
    
    /**
     * Entitlement built from a null descriptor; postConstruct is skipped.
     */
    public Entitlement createNonEntitlement() {
        Entitlement newEntitlement = new Entitlement(null);
        _applicationGraph.inject(newEntitlement);
        return newEntitlement;
    }

    /**
     * Always builds a new reference without looking for a stored one;
     * getOrCreateUnversionedReference is the path that checks first.
     */
    public <T extends Entity> UnversionedReference<T> createUnversionedReference(String entityId, T latest) {
        UnversionedReference<T> newReference = new UnversionedReference<T>(entityId, latest);
        _applicationGraph.inject(newReference);
        newReference.postConstruct();
        return newReference;
    }

    /**
     * Keyed by the bare entityId, with no type prefix. Returns the stored reference if there is
     * one; otherwise creates one only when latest is given. Unlike the other getOrCreate methods,
     * a database error returns null instead of creating.
     */
    public <T extends Entity> UnversionedReference<T> getOrCreateUnversionedReference(String entityId, T latest) {
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                UnversionedReference<T> ref = UnversionedReference.getDao().queryForId(entityId);
                if (ref != null) {
                    return ref;
                }
            }
            catch (SQLException e) {
                return null;
            }
            if (latest != null) {
                return createUnversionedReference(entityId, latest);
            }
            else {
                return null;
            }
        }
    }

    /**
     * Loads the reference for the entity's id and, when its latest entity's version differs from
     * this entity's, points it at this entity and updates it. That update runs outside
     * DATABASE_LOCK. A missing row, or a query error (which is logged), returns null and changes
     * nothing.
     */
    public <T extends Entity> UnversionedReference<T> getAndUpdateUnversionedReference(Entity entity) {
        UnversionedReference ref = null;
        synchronized (UnversionedReference.DATABASE_LOCK) {
            try {
                ref = UnversionedReference.getDao().queryForId(entity.getEntityId());
            }
            catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e);
            }
        }
        // Objects.equals counts two null versions as equal, so no update runs then.
        if (ref != null && !Objects.equals(entity.getVersion(), ref.getLatest().getVersion())) {
            ref.setLatest(entity);
            ref.update(true);
        }
        return ref;
    }

    public MasterAccount createMasterAccount(String id, String title, ArrayList<String> permissions,
            ArrayList<PreflightPublication> publications) {
        MasterAccount masterAccount = new MasterAccount(id, title, permissions, publications);
        _applicationGraph.inject(masterAccount);
        masterAccount.postConstruct();
        return masterAccount;
    }

    /**
     * Plain construction, with no injection or postConstruct.
     */
    public PreflightPublication createPreflightPublication(String id, String title, String name,
            String publicationLink, ArrayList<String> permissions) {
        return new PreflightPublication(id, title, name, publicationLink, permissions);
    }

    /**
     * Returns the stored master accounts sorted by MasterAccount's natural order. An empty list is
     * returned as it is, and a query error returns null.
     */
    public List<MasterAccount> getPreflightMasterAccounts() {
        synchronized (_preflightMasterAccountsLock) {
            List<MasterAccount> preflightMasterAccounts = null;
            synchronized (MasterAccount.DATABASE_LOCK) {
                try {
                    preflightMasterAccounts = MasterAccount.getDao().queryForAll();
                } catch (SQLException e) {
                }
            }
            if (preflightMasterAccounts != null && preflightMasterAccounts.size() > 0) {
                Collections.sort(preflightMasterAccounts);
            }
            return preflightMasterAccounts;
        }
    }

    /**
     * Rebuilds a versioned GET href from an entity id shaped like those from generateEntityId. The
     * id must split on ':' into exactly four parts: "urn:p:t:n" gives publication p, type parsed
     * from t and name n. The result is "/publication/p/x/n;version=v?deviceSegment=s", where x is
     * the type's EDS id string in lower case and s is the current segment. Any other part count,
     * such as a name that contains ':', returns null.
     */
    public String generateVersionedHref(String entityId, String version){
        String[] stringTokens = entityId.split(":");
        String href = null;
        if (stringTokens != null && stringTokens.length == 4) {
            String projectId = stringTokens[1];
            EntityType entityType = EntityType.parse(stringTokens[2]);
            String entityName = stringTokens[3];

            Map<String, String> vars = new HashMap<String, String>();
            vars.put("publicationId",projectId);
            vars.put("entityType",entityType.toEdsIdString().toLowerCase());
            vars.put("entityName", entityName);
            vars.put("deviceSegment",_settingsService.getSegmentName());
            vars.put("version", version);
            href = _httpUtils.expandTemplates("/publication/{publicationId}/{entityType}/{entityName};version={version}?deviceSegment={deviceSegment}",vars);

            // View hrefs also get the embed-all parameter from HttpUtils.
            if (entityType == EntityType.VIEW) {
                href = _httpUtils.includeEmbedAllParam(href);
            }
        }
        return href;

    }

    /**
     * Expands "urn:{publicationId}:{entityType}:{entityName}" with the current project id. For
     * project p, lower-cased type string t and name n the result is "urn:p:t:n", which
     * generateVersionedHref splits back into four parts. A null type or name returns null.
     */
    public String  generateEntityId(EntityType entityType, String entityName) {
        String entityId = null;
        if (entityType != null && entityName != null) {
            Map<String,String> vars = new HashMap<>();
            vars.put("publicationId",_settingsService.getProjectId());
            vars.put("entityType",entityType.toEdsIdString().toLowerCase());
            vars.put("entityName",entityName);
            entityId = _httpUtils.expandTemplates("urn:{publicationId}:{entityType}:{entityName}",vars);
        }

        return entityId;
    }

}
