/*
 * Models a piece of content that ORMLite persists as columns, that is built from or updated by a
 * ContentDescriptor, and that is read through getters guarded by the read lock. The descriptor
 * constructor copies the descriptor's values as they are. updateWith merges only the non-null
 * values that differ, records each one as a PropertyChange, marks the object unpersisted and
 * dispatches the changes after releasing the write lock. The static queryById looks an element up
 * in the injected object cache first and then in the DAO for its type. Entitlement checks use the
 * injected EntitlementService, and refresh requests use the inherited operation factory and
 * executor.
 */
package com.elretor.destinations.model;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.Entitlement;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.vo.ContentDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.model.vo.LinkDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.RefreshEntitlementsOperation;
import com.elretor.destinations.operation.RefreshOffersOperation;
import com.elretor.destinations.persistence.ModelObjectCache;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * Class implementation of the ContentElement in model class.
 * ContentElement is an extension of the Entity model class and represents
 * any actual Content (whereas Entity is more generic)
 *
 * @param <T> Class of the content element.
 */
public class ContentElement<T extends ContentElement> extends Entity<T> {
    // MEMBERS
    // region

    @Inject
    static ModelObjectCache _modelObjectCache;

    /**
     * Set by the member-injection adapter. isEntitled and hasEntitlement call it without a null
     * check, so they need an instance that has been through member injection.
     */
    @Inject
    EntitlementService _entitlementService;

    // end region
    // FIELDS
    // region

    @DatabaseField(columnName="title")
    private String _title;

    @DatabaseField(columnName="shortTitle")
    private String _shortTitle;

    /**
     * LONG_STRING tells ORMLite to use a long-text column, so long abstracts fit.
     */
    @DatabaseField(columnName="abstract", dataType = DataType.LONG_STRING)
    private String _abstract;

    @DatabaseField(columnName="shortAbstract")
    private String _shortAbstract;

    @DatabaseField(columnName="category")
    private String _category;

    @DatabaseField(columnName="author")
    private String _author;

    @DatabaseField(columnName="advertiser")
    private String _advertiser;

    @DatabaseField(columnName="isAd")
    private boolean _isAd;

    /**
     * Stored as a serialized object, so DynamicSizedImageHref must stay serialization-compatible
     * with rows already saved; the same holds for the social sharing image and keywords columns.
     */
    @DatabaseField(columnName="thumbnailHref", dataType=DataType.SERIALIZABLE)
    private DynamicSizedImageHref _thumbnailHref;

    @DatabaseField(columnName="socialSharingUrl")
    private String _socialSharingUrl;

    @DatabaseField(columnName="socialSharingImageHref", dataType=DataType.SERIALIZABLE)
    private DynamicSizedImageHref _socialSharingImageHref;

    /**
     * Product ids are kept as one comma-joined string, for example p1,p2; getProductIds splits it
     * back into a list.
     */
    @DatabaseField(columnName="productIds")
    private String _productIds;

    @DatabaseField(columnName="isUpgradePending")
    private boolean _isUpgradePending;

    @DatabaseField(columnName="importance")
    private String _importance;

    @DatabaseField(columnName="availabilityDate")
    private Date _availabilityDate;

    /**
     * Declared as ArrayList rather than List because ORMLite's SERIALIZABLE type needs a field
     * type that implements Serializable.
     */
    @DatabaseField(columnName="keywords", dataType=DataType.SERIALIZABLE)
    private ArrayList<String> _keywords;

    @DatabaseField(columnName="url")
    private String _url;

    @DatabaseField(columnName="department")
    private String _department;

    @DatabaseField(columnName="authorUrl")
    private String _authorUrl;


    /**
     * A lock for refreshing entitlements
     */
    private final Object _refreshEntitlementsLock;

    /**
     * A lock for refreshing offers
     */
    private final Object _refreshOffersLock;

    // end region

    /**
     * Returns a content element object when supplied the id and type for it
     *
     * @param uid The Id of the content element
     * @param type The type of the content element to be queried
     * @return A valid Content Element if found, null otherwise
     */
    public static ContentElement<?> queryById(String uid, String type) throws SQLException {
        // The cache is checked first, so an instance already held in memory is reused before any
        // DAO query runs. type must not be null: a switch on a null String throws a
        // NullPointerException.
        ContentElement<?> result = queryByIdFromCache(uid, type);
        if (result != null) {
            return result;
        }

        // Switch on type to create the appropriate content element object
        switch (type) {
            case "Article":
                // Each DAO lookup runs under the DATABASE_LOCK of the matching class; ORMLite's
                // queryForId returns null when no row has that id.
                synchronized (Article.DATABASE_LOCK) {
                    return Article.getDao().queryForId(uid);
                }
            case "Collection":
                synchronized (Collection.DATABASE_LOCK) {
                    return Collection.getDao().queryForId(uid);
                }
            case "FilteredCollection":
                // A filtered collection is resolved through its parent. The parent id is derived
                // from uid, the parent is loaded through the generic Entity lookup, and the
                // filtered view is fetched or created from it.
                Entity unfilteredCollection = Entity.queryForId(Collection
                        .getCollectionIdFromFilteredCollectionId(uid), "Collection");
                if (unfilteredCollection != null) {
                    return ((Collection) unfilteredCollection).getOrCreateFilteredCollection(uid);
                }
                // A missing parent collection falls through to the final null.
                break;
            case "Banner":
                synchronized (Banner.DATABASE_LOCK) {
                    return Banner.getDao().queryForId(uid);
                }
            case "DynamicBanner":
                synchronized (DynamicBanner.DATABASE_LOCK) {
                    return DynamicBanner.getDao().queryForId(uid);
                }
            default:
                break;
        }

        // Reached for an unrecognised type name or a FilteredCollection whose parent was not
        // found.
        return null;
    } // queryById

    // METHODS
    // region
    //CONSTRUCTOR
    /**
     * Default constructor
     */
    ContentElement() {
        // Every content field starts null or false, and both refresh locks are created. The
        // injection adapter's get uses this no-argument form before it injects members.
        this._title = null;
        this._shortTitle = null;
        this._abstract = null;
        this._shortAbstract = null;
        this._category = null;
        this._author = null;
        this._advertiser = null;
        this._isAd = false;
        this._thumbnailHref = null;
        this._socialSharingUrl = null;
        this._socialSharingImageHref = null;
        this._productIds = null;
        this._isUpgradePending = false;
        this._importance = null;
        this._availabilityDate = null;
        this._keywords = null;
        this._url = null;
        this._refreshEntitlementsLock = new Object();
        this._refreshOffersLock = new Object();
    }

    protected ContentElement(ContentDescriptor contentDescriptor) {
        // Entity's constructor handles the descriptor first. The fields here are then reset and
        // filled from the same descriptor.
        super(contentDescriptor);
        this._title = null;
        this._shortTitle = null;
        this._abstract = null;
        this._shortAbstract = null;
        this._category = null;
        this._author = null;
        this._advertiser = null;
        this._isAd = false;
        this._thumbnailHref = null;
        this._socialSharingUrl = null;
        this._socialSharingImageHref = null;
        this._productIds = null;
        this._isUpgradePending = false;
        this._importance = null;
        this._availabilityDate = null;
        this._keywords = null;
        this._url = null;
        this._refreshEntitlementsLock = new Object();
        this._refreshOffersLock = new Object();


        // Values are copied as they are, nulls included. updateWith differs here: it skips null
        // descriptor values.
        this._title = contentDescriptor.title;
        this._shortTitle = contentDescriptor.shortTitle;
        this._abstract = contentDescriptor.longAbstract;
        this._shortAbstract = contentDescriptor.shortAbstract;
        this._category = contentDescriptor.category;
        this._department = contentDescriptor.department;
        this._author = contentDescriptor.author;
        this._authorUrl = contentDescriptor.authorUrl;
        this._isAd = PrimitiveUtils.safeAssign(contentDescriptor.isAd);
        // A null id list stays null, which getProductIds later reads as an empty list. Otherwise
        // the ids are joined, so [p1, p2] becomes p1,p2.
        this._productIds = contentDescriptor.productIds != null ?
                Joiner.on(',').join(contentDescriptor.productIds) :
                null;
        this._importance = contentDescriptor.importance;
        this._advertiser = contentDescriptor.advertiser;
        // The descriptor's own list object is kept, not a copy.
        this._keywords = contentDescriptor.keywords;
        this._url = contentDescriptor.url;
        this._availabilityDate = contentDescriptor.availabilityDate;

        this._socialSharingUrl = contentDescriptor.socialShareUrl;

        // Image hrefs are created only for the thumbnail and socialSharing keys. Other keys are
        // ignored, and an absent key leaves that href null.
        if (contentDescriptor.links != null) {
            Map<String, LinkDescriptor> links = contentDescriptor.links;

            if (links.containsKey("thumbnail")) {
                this._thumbnailHref = new DynamicSizedImageHref(
                        links.get("thumbnail"));
            }

            if (links.containsKey("socialSharing")) {
                this._socialSharingImageHref = new DynamicSizedImageHref(
                        links.get("socialSharing"));
            }
        }
    }

    @Override
    public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller,
                                              EntityDescriptor updateData, boolean disableSignal) {
        // Every comparison below reads ContentDescriptor members, so other descriptor types are
        // rejected. A null updateData also fails instanceof and throws here.
        if (!(updateData instanceof ContentDescriptor)) {
            throw new IllegalArgumentException("You must provide a ContentDescriptor to update " +
                    "a ContentElement");
        }

        ContentDescriptor contentDescriptor = (ContentDescriptor) updateData;

        // The write lock is taken before super.updateWith, so readers using the read lock never
        // see only part of an update.
        _writeLock.lock();
        // Starts as an empty list so the finally block can test it safely even if super.updateWith
        // throws before its result is assigned.
        List<PropertyChange<T>> changes = new ArrayList<>();
        try {
            // Change signals from the superclass are always suppressed; they are dispatched below
            // together with the changes made here
            changes = super.updateWith(key, caller, updateData, true);
            // Start at the top of the list of properties that can change and check each one
            // against the corresponding property in updateData. If the properties are not equal,
            // add the new property value in updateData to the change set, and assign the new
            // property value in updateData to the property on this ContentElement
            if (contentDescriptor.title != null && !contentDescriptor.title.equals(_title)) {
                // Each block below follows the same rule. A null descriptor value means leave the
                // field as it is, so this method never clears a field back to null. A differing
                // value is recorded with its old and new values and then assigned.
                changes.add(new PropertyChange(this, "title",
                        this._title, contentDescriptor.title, null));
                this._title = contentDescriptor.title;
            }

            if (contentDescriptor.shortTitle != null && !contentDescriptor.shortTitle.equals(
                    _shortTitle)) {
                changes.add(new PropertyChange(this, "shortTitle",
                        this._shortTitle, contentDescriptor.shortTitle, null));
                this._shortTitle = contentDescriptor.shortTitle;
            }

            if (contentDescriptor.longAbstract != null && !contentDescriptor.longAbstract.equals(
                    _abstract)) {
                changes.add(new PropertyChange(this, "abstract",
                        this._abstract, contentDescriptor.longAbstract, null));
                this._abstract = contentDescriptor.longAbstract;
            }

            if (contentDescriptor.shortAbstract != null && !contentDescriptor.shortAbstract.equals(
                    _shortAbstract)) {
                changes.add(new PropertyChange(this, "shortAbstract",
                        this._shortAbstract, contentDescriptor.shortAbstract, null));
                this._shortAbstract = contentDescriptor.shortAbstract;
            }

            if (contentDescriptor.category != null && !contentDescriptor.category.equals(
                    _category)) {
                changes.add(new PropertyChange(this, "category",
                        this._category, contentDescriptor.category, null));
                this._category = contentDescriptor.category;
            }

            if (contentDescriptor.department != null && !contentDescriptor.department.equals(
                    _department)) {
                changes.add(new PropertyChange(this, "department",
                        this._department, contentDescriptor.department, null));
                this._department = contentDescriptor.department;
            }

            if (contentDescriptor.author != null && !contentDescriptor.author.equals(
                    _author)) {
                changes.add(new PropertyChange(this, "author",
                        this._author, contentDescriptor.author, null));
                this._author = contentDescriptor.author;
            }

            if (contentDescriptor.authorUrl != null && !contentDescriptor.authorUrl.equals(
                    _authorUrl)) {
                changes.add(new PropertyChange(this, "authorUrl",
                        this._authorUrl, contentDescriptor.authorUrl, null));
                this._authorUrl = contentDescriptor.authorUrl;
            }

            if (contentDescriptor.advertiser != null && !contentDescriptor.advertiser.equals(
                    _advertiser)) {
                changes.add(new PropertyChange(this, "advertiser",
                        this._advertiser, contentDescriptor.advertiser, null));
                this._advertiser = contentDescriptor.advertiser;
            }

            // isAd is a nullable Boolean here, and the comparison unboxes it, so the null check
            // must come first. Example: stored false and descriptor TRUE record a change from
            // false to true.
            if (contentDescriptor.isAd != null &&
                    _isAd != contentDescriptor.isAd) {
                changes.add(new PropertyChange(this, "isAd",
                        this._isAd, contentDescriptor.isAd, null));
                this._isAd = contentDescriptor.isAd;
            }

            if (contentDescriptor.productIds != null) {
                // The new ids are joined before comparing, so order matters. Stored p1,p2 against
                // [p1, p2] records nothing, while [p2, p1] gives p2,p1 and records a change.
                String productIdsString = Joiner.on(',').join(contentDescriptor.productIds);
                if (!productIdsString.equals(_productIds)) {
                    // The old value is reported as the list from getProductIds, matching the list
                    // type of the new value rather than the stored string.
                    changes.add(new PropertyChange(this, "productIds",
                            getProductIds(), contentDescriptor.productIds, null));
                    this._productIds = productIdsString;
                }
            }

            if (contentDescriptor.keywords != null) {
                // Lists are compared by their String.valueOf text, which matches when the elements
                // and their order match. A stored null reads as the text null, so the first
                // non-null keywords list always counts as a change.
                if (!String.valueOf(contentDescriptor.keywords).equals(String.valueOf(getKeywords()))) {
                    changes.add(new PropertyChange(this, "keywords",
                            getKeywords(), contentDescriptor.keywords, null));
                    this._keywords = contentDescriptor.keywords;
                }
            }

            if (contentDescriptor.importance != null &&
                    !contentDescriptor.importance.equals(_importance)) {
                changes.add(new PropertyChange(this, "importance",
                        this._importance, contentDescriptor.importance, null));
                this._importance = contentDescriptor.importance;
            }

            if (contentDescriptor.socialShareUrl != null &&
                    !contentDescriptor.socialShareUrl.equals(_socialSharingUrl)) {
                changes.add(new PropertyChange(this, "socialSharingUrl",
                        this._socialSharingUrl, contentDescriptor.socialShareUrl, null));
                this._socialSharingUrl = contentDescriptor.socialShareUrl;
            }

            if (contentDescriptor.links != null) {
                Map<String, LinkDescriptor> links = contentDescriptor.links;

                if (links.containsKey("thumbnail")) {
                    // Only a present thumbnail key is considered. The new href is compared with
                    // equals against the current one, and an absent key leaves the current href
                    // untouched.
                    DynamicSizedImageHref newDynamicSizedImageHref = new DynamicSizedImageHref(
                            links.get("thumbnail"));
                    if (!newDynamicSizedImageHref.equals(_thumbnailHref)) {
                        changes.add(new PropertyChange(this, "thumbnailHref",
                                _thumbnailHref, newDynamicSizedImageHref, null));
                        this._thumbnailHref = newDynamicSizedImageHref;
                    }
                }
            }

            // If any properties were changed, mark this ContentElement as having changes that
            // need to be persisted. This method will not persist the changes, however.
            if (!changes.isEmpty()) {
                // An update that carries only identical or null values leaves the persisted flag
                // untouched.
                _persisted.set(false);
            }
        } finally {
            // Listeners are notified only after the write lock is released.
            _writeLock.unlock();

            // If changes to properties happened, and the caller did not specify that signals are
            // disabled, dispatch all change signals at the same time
            if (!changes.isEmpty() && !disableSignal) {
                _changedSignal.dispatch(changes);
            }
        }

        // The changes are returned even when signals are disabled, so a caller can dispatch them
        // itself, as this method does with Entity's changes.
        return changes;
    }

    public String getTitle() {
        // Every getter reads its field under the read lock, so it never sees a field while
        // updateWith is part way through changing it under the write lock.
        _readLock.lock();
        String returnValue;
        try {
            returnValue = _title;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public String getShortTitle() {
        _readLock.lock();
        String returnValue;
        try {
            returnValue = _shortTitle;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public String getAbstract() {
        _readLock.lock();
        String returnValue;
        try {
            returnValue = _abstract;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public String getShortAbstract() {
        _readLock.lock();
        String returnValue;
        try {
            returnValue = _shortAbstract;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public String getCategory() {
        _readLock.lock();
        String returnValue;
        try {
            returnValue = _category;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public String getDepartment() {
        _readLock.lock();
        String returnValue;
        try {
            returnValue = _department;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public String getAuthor() {
        _readLock.lock();
        String returnValue;
        try {
            returnValue = _author;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public String getAuthorUrl() {
        _readLock.lock();
        String returnValue;
        try {
            returnValue = _authorUrl;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public String getAdvertiser() {
        _readLock.lock();
        String returnValue;
        try {
            returnValue = _advertiser;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public boolean isAd() {
        _readLock.lock();
        boolean returnValue;
        try {
            returnValue = _isAd;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public DynamicSizedImageHref getDynamicThumbnailHref() {
        _readLock.lock();
        DynamicSizedImageHref returnValue;
        try {
            returnValue = _thumbnailHref;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public String getSocialSharingUrl() {
        _readLock.lock();
        String returnValue;
        try {
            returnValue = _socialSharingUrl;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public DynamicSizedImageHref getDynamicSocialSharingImageHref() {
        _readLock.lock();
        DynamicSizedImageHref returnValue;
        try {
            returnValue = _socialSharingImageHref;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public List<String> getKeywords() {
        _readLock.lock();
        List<String> returnValue;
        try {
            // Returns the stored list itself rather than a copy; updateWith compares against this
            // same list.
            returnValue = _keywords;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public String getUrl() {
        _readLock.lock();
        String returnValue;
        try {
            returnValue = _url;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public List<String> getProductIds() {
        _readLock.lock();
        try {
            // Each call builds a new list from the comma string, so p1,p2 gives [p1, p2]. When
            // nothing is stored it returns an empty list, never null.
            if (_productIds != null) {
                return Lists.newArrayList(Splitter.on(',').split(_productIds));
            } else {
                return new ArrayList<String>();
            }
        } finally {
            _readLock.unlock();
        }
    }

    public String getImportance() {
        _readLock.lock();
        String returnValue;
        try {
            returnValue = _importance;
        } finally {
            _readLock.unlock();
        }
        return returnValue;
    }

    public Date getAvailabilityDate() {
        _readLock.lock();
        Date returnValue;
        try {
            returnValue = _availabilityDate;
        } finally {
            _readLock.unlock();
        }

        return returnValue;
    }

    @Override
    protected Object getDatabaseLock() {
        DpsLog.e(DpsLogCategory.DATABASE,
                "Attempting to get a database lock from an Abstract class: ContentElement");
        return null;
    }

    public boolean isEntitled() {
        return this.isEntitled(false);
    }

    public boolean isEntitled(boolean allowExpired) {
        boolean returnValue = false;
        // Looks up an entitlement for a fresh product id list. The result is true only when one is
        // found and isEntitlement reports true, so a found record that is not an entitlement still
        // gives false.
        Entitlement entitlement = _entitlementService.getExistingEntitlement(this.getProductIds(), allowExpired);
        if (entitlement != null && entitlement.isEntitlement()) {
            returnValue = true;
        }
        return returnValue;
    }

    public boolean hasEntitlement() {
        // Unlike isEntitled, any existing record counts, whatever isEntitlement reports, and the
        // lookup overload without allowExpired is used.
        return _entitlementService.getExistingEntitlement(this.getProductIds()) != null;
    }

    public RefreshEntitlementsOperation refreshEntitlements() {
        // The per-instance lock stops two concurrent callers from both finding no refresh and each
        // starting one. Only the current state-changing operation is checked, so if another kind
        // of operation holds that slot, a new refresh is started.
        synchronized (_refreshEntitlementsLock) {
            Operation op = this.getCurrentStateChangingOperation();

            if (op instanceof RefreshEntitlementsOperation) {
                return (RefreshEntitlementsOperation) op;
            } else {
                op = this._operationFactory.createRefreshEntitlementsOperation(this);
                try {
                    // A DoubleStartException is only logged, and the operation is returned either
                    // way.
                    op.start(_executor);
                } catch (Operation.DoubleStartException e) {
                    DpsLog.e(DpsLogCategory.OPERATIONS, e,
                            "Unexpected DoubleStartException");
                }
                return (RefreshEntitlementsOperation) op;
            }
        }
    }

    public RefreshOffersOperation refreshOffers() {
        synchronized (_refreshOffersLock) {
            // Unlike refreshEntitlements, this scans every current operation and reuses the first
            // RefreshOffersOperation it finds, so concurrent callers share one running refresh.
            Map<String, Operation<?>> operations = this.getCurrentOperations();

            for (Operation<?> op : operations.values()) {
                if (op instanceof RefreshOffersOperation) {
                    return (RefreshOffersOperation) op;
                }
            }

            Operation op = this._operationFactory.createRefreshOffersOperation(this);
            try {
                // As in refreshEntitlements, a failed start is logged and the new operation is
                // still returned.
                op.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(DpsLogCategory.OPERATIONS, e,
                        "Unexpected DoubleStartException");
            }
            return (RefreshOffersOperation) op;
        }
    }

    /**
     * Retrieves the classes {@link EntityDescriptor} from the supplied json.
     *
     * @param json {@link InputStream} representing the json response.
     * @return an instance of the {@link EntityDescriptor} for the associated class.
     * @throws EntityDeliveryServiceParserException thrown if there is an exception parsing the json.
     */
    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException {
        return null;
    }

    /**
     * Returns the internal ORMLite Dao object for the ContentElement class.
     *
     * @return an instance of the internal ORMLite Dao (see {@link Dao}),
     * Null, since this class is abstract.
     * @throws SQLException if there is an exception in creating or returning the DAO.
     */
    @Override
    protected Dao<T, String> getInternalDao() throws SQLException {
        return null;
    }

    // end region

    /**
    * Helper method to get a ContentElement of a specified type from cache if available
    *
    * @param uid Id of the ContentElement
    * @param type Type of the ContentElement
    */
    private static ContentElement<?> queryByIdFromCache(String uid, String type)
            throws SQLException {
        // Switch on type to get the appropriate content element object
        switch(type) {
            // Each branch asks the static cache for the concrete class that matches type, so
            // static injection must already have set it. A null result makes queryById fall back
            // to the database.
            case "Article": return _modelObjectCache.get(Article.class, uid);
            case "Collection": return _modelObjectCache.get(Collection.class, uid);
            case "FilteredCollection":
                // Mirrors queryById's FilteredCollection branch, but takes the parent from the
                // cache. With no cached parent it returns null, and queryById then tries the
                // database path.
                Collection collection = _modelObjectCache.get(Collection.class,
                        Collection.getCollectionIdFromFilteredCollectionId(uid));
                if (collection != null) {
                    return collection.getOrCreateFilteredCollection(uid);
                }
                break;
            case "Banner": return _modelObjectCache.get(Banner.class, uid);
            case "DynamicBanner": return _modelObjectCache.get(DynamicBanner.class, uid);
            default: break;
        }

        return null;
    } // queryByIdFromCache
} // ContentElement
