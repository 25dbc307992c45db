/*
 * Represents a publication as an ORMLite row and keeps it in step with descriptors parsed from the
 * delivery service. The descriptor constructor copies the title, flags and link hrefs, then picks
 * a top-level content descriptor; postConstruct registers the object in the model cache and builds
 * and persists the top-level collection element from it. updateWith compares a new descriptor
 * against the fields under the write lock, returns a PropertyChange for each field it changes and
 * marks the object as needing persistence. Getters read under the read lock, and
 * getTopLevelContent reloads the foreign element from the database on first access.
 */
package com.elretor.destinations.model;

import com.google.common.base.Objects;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.model.vo.ContentDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.model.vo.LinkDescriptor;
import com.elretor.destinations.model.vo.PublicationDescriptor;
import com.elretor.destinations.persistence.ModelObjectCache;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Publication extends Entity<Publication> {

    /**
     * Shared by every instance and created on the first getDao call.
     */
    static Dao<Publication, String> _dao = null;

    /**
     * The first call dereferences the static _persistenceManager, so static injection must have
     * run before it; later calls return the cached DAO.
     */
    public static Dao<Publication, String> getDao() throws SQLException {
        if (null == _dao) {
            _dao = _persistenceManager.createDao(Publication.class, "Publication");
        }

        return _dao;
    }

    /**
     * One monitor for all Publications, handed to Entity through getDatabaseLock.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Static, so it is filled by the static injection class rather than by the per-instance member
     * injection.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    //region Publication / Entity
    // These fields are specific to Publication
    @DatabaseField(columnName = "getEntityHref")
    private String _getEntityHref = null;

    /**
     * Set only when the descriptor has a "search" link; a later descriptor without that link
     * leaves the old value in place.
     */
    @DatabaseField(columnName = "searchHref")
    private String _searchHref = null;

    /**
     * As an ORMLite foreign field without auto-refresh, a row read from the database holds only
     * the element's id until getTopLevelContent reloads it.
     */
    @DatabaseField(columnName = "topLevelContent", foreign = true)
    private CollectionElement _topLevelContent;

    /**
     * Stays false for rows loaded through the no-argument constructor, so getTopLevelContent knows
     * to fetch the full element once.
     */
    private AtomicBoolean _hasLoadedTopLevelContent = new AtomicBoolean(false);
    /**
     * Not a database column, so it is non-null only on objects built from a descriptor;
     * postConstruct and isSimilar read it.
     */
    private ContentDescriptor _topLevelContentDescriptor = null;

    //endregion Publication / Entity

    @DatabaseField(columnName = "title")
    private String _title;

    @DatabaseField(columnName = "isSocialSharingEnabled")
    private boolean _isSocialSharingEnabled;

    /**
     * The field holds the "logo" link's href, which is why the column is named "logo".
     */
    @DatabaseField(columnName = "logo")
    private String _logoHref;

    @DatabaseField(columnName = "pushEndpointHref")
    private String _pushEndpointHref;

    @DatabaseField(columnName = "getArticleProductIdsHref")
    private String _getArticleProductIdsHref;

    /**
     * Derived, never copied: getIsSearchEnabledFromDesc combines the descriptor's flags with the
     * presence of a search link.
     */
    @DatabaseField(columnName = "isSearchEnabled")
    private boolean _isSearchEnabled;

    /**
     * Per-instance field that the injection adapter fills; jsonToDescriptor needs it.
     */
    @Inject
    EntityDeliveryServiceParser _entityParser;

    /**
     * Per-instance field that the injection adapter fills; postConstruct and updateWith call it to
     * build collections and elements.
     */
    @Inject
    EntityFactory _entityFactory;

    /**
     * Used by the injection adapter's get() and by ORMLite when reading rows; it leaves
     * _hasLoadedTopLevelContent false.
     */
    Publication() {
        super();
    }

    /**
     * Builds the object purely from the descriptor; the top-level element is not created here but
     * in postConstruct, from the descriptor kept in _topLevelContentDescriptor.
     */
    public Publication(PublicationDescriptor desc) {
        super(desc);

        this._title = desc.title;
        this._isSocialSharingEnabled = PrimitiveUtils.safeAssign(desc.socialSharingEnabled);

        // Set to true because postConstruct creates the element in memory, so there is nothing to
        // reload from the database.
        _hasLoadedTopLevelContent.set(true);

        // Each link key that is missing leaves its href field null; a descriptor with no links map
        // sets none of them.
        if (null != desc.links) {
            Map<String, LinkDescriptor> links = desc.links;
            if (links.containsKey("getEntity")) {
                this._getEntityHref = links.get("getEntity").href;
            }
            if(links.containsKey("logo")){
                this._logoHref = desc.links.get("logo").href;
            }
            if(links.containsKey("search")){
                this._searchHref = desc.links.get("search").href;
            }
            if(links.containsKey("registerDeviceForPushNotifications")){
                this._pushEndpointHref = desc.links.get("registerDeviceForPushNotifications").href;
            }
            if(links.containsKey("getArticleProductIds")){
                this._getArticleProductIdsHref = links.get("getArticleProductIds").href;
            }
        }

        this._isSearchEnabled = getIsSearchEnabledFromDesc(desc);

        this._topLevelContentDescriptor = getTopLevelContentDescriptor(desc);

        // Shell descriptors may lack top-level content, so a missing one is logged only for full
        // publications.
        if(_topLevelContentDescriptor == null ) {
            if (!desc.isShell) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }
        } else {
            // Records this publication's id on the descriptor before postConstruct hands it to the
            // entity factory.
            this._topLevelContentDescriptor.publicationId = this.getId();
        }
    }

    /**
     * Runs after construction. It puts this object in the ORMLite object cache, cast to
     * ModelObjectCache, without signalling, so lookups by id return this instance. Then, if a
     * descriptor was chosen, it builds the top-level collection and an element that refers to it,
     * and persists the collection before the element. A persistence failure is only logged; the
     * in-memory _topLevelContent stays set. The Publication row itself is not written here.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();

        try {
            ((ModelObjectCache)getDao().getObjectCache()).silentPut(Publication.class, getId(), this);
        } catch(SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Publication to the ModelObjectCache");
        }

        Collection topLevelCollection;
        if(_topLevelContentDescriptor != null){
            // The cast is needed because the field is typed ContentDescriptor, while
            // getTopLevelContentDescriptor always returns a CollectionDescriptor.
            topLevelCollection = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) _topLevelContentDescriptor);
            _topLevelContent = _entityFactory.createCollectionElement(null,
                    topLevelCollection, -1, 0, null, null);

            try {
                topLevelCollection.persist();
                _topLevelContent.persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
            }
        }
    }

    @Override
    public String getType() {
        return "Publication";
    }

    /**
     * A descriptor of another type throws before the lock is taken. Super is called with true as
     * its suppress flag, and the list it returns is appended to, so it must be mutable. A null
     * value or a missing link in the descriptor means no change, and never clears a field.
     */
    @Override
    public List<PropertyChange<Publication>> updateWith(ModificationKey modificationKey,
                                                        Object context, EntityDescriptor desc,
                                                        boolean suppressChangeSignal) {
        if (!(desc instanceof PublicationDescriptor)) {
            throw new IllegalArgumentException("You must provide an PublicationDescriptor to update a Publication");
        }

        PublicationDescriptor publicationDescriptor = (PublicationDescriptor) desc;

        // Held through the whole comparison, so readers under the read lock never see a mix of old
        // and new values.
        _writeLock.lock();

        try {
            List<PropertyChange<Publication>> changes = super.updateWith(modificationKey, context, desc, true);

            // Example: title "News" against a descriptor title of null gives no change; against
            // "Daily" it adds title News→Daily and stores "Daily".
            if (null != publicationDescriptor.title && !publicationDescriptor.title.equals(_title)) {
                changes.add(new PropertyChange<Publication>(
                        this, "title", _title, publicationDescriptor.title, context));
                this._title = publicationDescriptor.title;
            }
            // The descriptor's Boolean is compared with the boxed primitive field, so Boolean.TRUE
            // against true counts as equal.
            if(null != publicationDescriptor.socialSharingEnabled && !publicationDescriptor.socialSharingEnabled.equals(_isSocialSharingEnabled)) {
                changes.add(new PropertyChange<Publication>(
                        this, "isSocialSharingEnabled", _isSocialSharingEnabled, publicationDescriptor.socialSharingEnabled, context));
                this._isSocialSharingEnabled = publicationDescriptor.socialSharingEnabled;
            }

            if (null != publicationDescriptor.links) {
                Map<String, LinkDescriptor> links = publicationDescriptor.links;
                // The search, push and product-id hrefs are looked at only when "getEntity" is
                // present; if it is absent they are left alone, even when their own links are
                // supplied.
                if (links.containsKey("getEntity")) {
                    String newEntityHref = publicationDescriptor.links.get("getEntity").href;

                    if (!newEntityHref.equals(this._getEntityHref)) {
                        changes.add(new PropertyChange<Publication>(this, "getEntityHref", _getEntityHref, newEntityHref,
                                context));
                        this._getEntityHref = newEntityHref;
                    }

                    String newSearchHref = getSeachHrefFromDesc(publicationDescriptor);

                    // A null new href is skipped rather than clearing the stored one.
                    if(newSearchHref != null && !newSearchHref.equals(this._searchHref)){
                        changes.add(new PropertyChange<Publication>(this, "searchHref", _searchHref, newSearchHref,
                                context));
                        this._searchHref = newSearchHref;
                    }
                    String newPushEndpointHref = getPushEndpointHrefFromDesc(publicationDescriptor);

                    if(newPushEndpointHref != null && !newPushEndpointHref.equals(this._pushEndpointHref)){
                        changes.add(new PropertyChange<Publication>(this, "pushEndpointHref", _pushEndpointHref, newPushEndpointHref,
                                context));
                        this._pushEndpointHref = newPushEndpointHref;
                    }

                    String newGetArticleProductIdsHref = links.containsKey("getArticleProductIds") ?
                            links.get("getArticleProductIds").href : null;

                    if(newGetArticleProductIdsHref != null && !newGetArticleProductIdsHref.equals(this._getArticleProductIdsHref)){
                        changes.add(new PropertyChange<Publication>(this, "getArticleProductIdsHref", _getArticleProductIdsHref, newGetArticleProductIdsHref,
                                context));
                        this._getArticleProductIdsHref = newGetArticleProductIdsHref;
                    }
                }
            }

            // Recomputed on every update, outside the links block. Example: searchEnabled true but
            // no "search" link gives false, while _searchHref may still hold an older href.
            boolean newIsSearchEnabled = getIsSearchEnabledFromDesc(publicationDescriptor);

            if(newIsSearchEnabled != this._isSearchEnabled) {
                changes.add(new PropertyChange<Publication>(this, "isSearchEnabled", _isSearchEnabled, newIsSearchEnabled, context));
                this._isSearchEnabled = newIsSearchEnabled;
            }


            ContentDescriptor topLevelDescriptor = getTopLevelContentDescriptor(publicationDescriptor);

            // Unlike the constructor, this logs even for shell descriptors.
            if(topLevelDescriptor == null ) {
                DpsLog.e(DpsLogCategory.PARSING, "Publication doesn't appear to have any topLevelContent");
            }

            CollectionElement oldTopLevel;
            // Calling getTopLevelContent here runs the one-time database reload first, so the
            // comparison uses the stored element's entity id. A new element is made only when none
            // exists or the entity id differs; the same id keeps the current element.
            if(topLevelDescriptor != null && (getTopLevelContent() == null ||
                !topLevelDescriptor.entityId.equals(getTopLevelContent().getContentElement().getEntityId()))) {
                oldTopLevel = getTopLevelContent();
                Collection topLevelCollection = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor) topLevelDescriptor);
                _topLevelContent = _entityFactory.createCollectionElement(null, topLevelCollection, 0, 0, null, null);


        try {
            topLevelCollection.persist();
            _topLevelContent.persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist topLevelContent element");
        }

        // The old element goes into the change as its old value; nothing here deletes it.
        changes.add(new PropertyChange<Publication>(this, "topLevelContent", oldTopLevel, _topLevelContent, context));
    }

            // Checked whether or not the "getEntity" link is present.
            String newLogoHref = getLogoHrefFromDesc((PublicationDescriptor) desc);

            if(newLogoHref != null && !newLogoHref.equals(this._logoHref)) {
                changes.add(new PropertyChange<Publication>(this, "logo", this._logoHref, newLogoHref, context));
                this._logoHref = newLogoHref;
            }

            // Nothing is written here; clearing the flag lets a later persist know the row is
            // stale.
            if (!changes.isEmpty()) {
                this._persisted.set(false); // mark this object as needing to be persisted
            }

            return changes;
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * All three conditions must hold: the general flag, the flag for the current mode, and a
     * search link. Example: searchEnabled true, searchPreflightEnabled true,
     * searchProductionEnabled false, link present gives true in preflight and false otherwise.
     */
    private boolean getIsSearchEnabledFromDesc(PublicationDescriptor publicationDescriptor) {

        String searchHref = getSeachHrefFromDesc(publicationDescriptor);
        boolean searchEnabled  ;

        if(MainApplication.isPreflight()){
            searchEnabled = PrimitiveUtils.safeAssign(publicationDescriptor.searchEnabled) &&
                    PrimitiveUtils.safeAssign(publicationDescriptor.searchPreflightEnabled) && searchHref != null;


        } else {
            searchEnabled = PrimitiveUtils.safeAssign(publicationDescriptor.searchEnabled) &&
                    PrimitiveUtils.safeAssign(publicationDescriptor.searchProductionEnabled)
                    && searchHref != null;
        }

        return searchEnabled;
    }
    /**
     * Returns null when the links map or its "search" key is absent.
     */
    private String getSeachHrefFromDesc(PublicationDescriptor publicationDescriptor) {
        return (null != publicationDescriptor.links &&
                publicationDescriptor.links.containsKey("search")) ?
                publicationDescriptor.links.get("search").href : null;
    }

    /**
     * Returns null when the links map or its push registration key is absent.
     */
    private String getPushEndpointHrefFromDesc(PublicationDescriptor publicationDescriptor) {
        return (null != publicationDescriptor.links && publicationDescriptor.links.containsKey("registerDeviceForPushNotifications")) ?
                publicationDescriptor.links.get("registerDeviceForPushNotifications").href : null;
    }

    /**
     * Relies on member injection having set _entityParser.
     */
    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonInput) throws EntityDeliveryServiceParserException {
        return _entityParser.parsePublication(jsonInput);
    }

    /**
     * Like the other getters below, it reads under the read lock so it never sees a value while
     * updateWith holds the write lock.
     */
    public String getGetEntityHref() {
        this._readLock.lock();
        try {
            return this._getEntityHref;
        } finally {
            this._readLock.unlock();
        }
    }

    public boolean isSearchEnabled() {
        this._readLock.lock();
        try {
            return this._isSearchEnabled;
        } finally {
            this._readLock.unlock();
        }
    }

    public boolean isSocialSharingEnabled() {
        this._readLock.lock();
        try {
            return this._isSocialSharingEnabled;
        } finally {
            this._readLock.unlock();
        }
    }
    /**
     * getAndSet lets only the first call reload the element. The query runs under the write lock,
     * before the read lock is taken. If it fails, the id-only element is kept, and later calls do not retry because the
     * flag is already true.
     */
    public CollectionElement getTopLevelContent() {
        // If this is the first time the topLevelContent is accessed, and topLevelContent already exists,
        // we need to link the topLevelContent Foreign object
        if(!_hasLoadedTopLevelContent.get()){
            // Re-checked under the write lock, so two threads that both saw false do not both
            // query.
            this._writeLock.lock();
            try {
                if(!_hasLoadedTopLevelContent.getAndSet(true) && _topLevelContent != null){
                    try {
                        // Replaces the id-only element with the full row; if no row has that id,
                        // queryForId returns null and the field becomes null.
                        _topLevelContent = CollectionElement.getDao().queryForId(_topLevelContent.getId());
                    } catch(SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load ContentElement from Database");
                    }
                }
            } finally {
                this._writeLock.unlock();
            }
        }

        this._readLock.lock();
        try {
            return this._topLevelContent;
        } finally {
            this._readLock.unlock();
        }
    }
    public String getLogoHref(){
        this._readLock.lock();
        try{
            return this._logoHref;
        } finally {
            this._readLock.unlock();
        }
    }

    /**
     * @return the href to use for the search page
     */
    public String getSearchHref(){
        this._readLock.lock();
        try{
            return this._searchHref;
        } finally {
            this._readLock.unlock();
        }
    }

    public String getPushEndpointHref(){
        this._readLock.lock();
        try{
            return this._pushEndpointHref;
        } finally {
            this._readLock.unlock();
        }
    }

    public String getGetArticleProductIdsHref() {
        this._readLock.lock();
        try{
            return this._getArticleProductIdsHref;
        } finally {
            this._readLock.unlock();
        }
    }
    @Override
    protected Dao<Publication, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    /**
     * Returns true as soon as super reports a match. Otherwise it compares only the logo,
     * top-level selfHref, search flag, search href and push href; the title, social sharing and
     * other hrefs are ignored. Other must be a PublicationDescriptor, or the cast throws. On a row
     * loaded from the database the stored top-level descriptor is null, so that part matches only
     * a descriptor without top-level content.
     */
    @Override
    public boolean isSimilar(EntityDescriptor other) {
        if(super.isSimilar(other)){
            return true;
        }
        PublicationDescriptor otherAsset = (PublicationDescriptor) other;
        CollectionDescriptor otherTopLevel = getTopLevelContentDescriptor(otherAsset);
        return  Objects.equal(getLogoHref(), getLogoHrefFromDesc(otherAsset)) &&
                Objects.equal(_topLevelContentDescriptor  == null ? null : _topLevelContentDescriptor.selfHref,
                        otherTopLevel == null ? null : otherTopLevel.selfHref) &&
                Objects.equal(isSearchEnabled(), getIsSearchEnabledFromDesc(otherAsset)) &&
                Objects.equal(getSearchHref(), getSeachHrefFromDesc(otherAsset)) &&
                Objects.equal(getPushEndpointHref(), getPushEndpointHrefFromDesc(otherAsset));
    }

    /**
     * Tries the inline entries first, then the browse-page links, in the same order each time:
     * general, then tablet (only on tablets), then phone. Example: on a tablet with tablet and
     * phone entries, the tablet one wins; on a phone, the phone one. The topLevelContent map must
     * not be null. Link-based results are shell descriptors.
     */
    public static CollectionDescriptor getTopLevelContentDescriptor(PublicationDescriptor publicationDescriptor){
        if (publicationDescriptor.topLevelContent.containsKey("topLevelContent")) {
            return publicationDescriptor.topLevelContent.get("topLevelContent");
        } else if (MainApplication.isTablet() && publicationDescriptor.topLevelContent.containsKey("topLevelTabletContent")) {
            return publicationDescriptor.topLevelContent.get("topLevelTabletContent");
        } else if (publicationDescriptor.topLevelContent.containsKey("topLevelPhoneContent")) {
            return publicationDescriptor.topLevelContent.get("topLevelPhoneContent");
        }
        // The link content is used when we are provided with a shell publication
        else if (publicationDescriptor.links == null) {
            return null;
        } else if (publicationDescriptor.links.containsKey("topLevelContentBrowsePage")) {
            return linkToCollectionDesc(publicationDescriptor.links.get("topLevelContentBrowsePage"));
        } else if (MainApplication.isTablet() && publicationDescriptor.links.containsKey("topLevelTabletContentBrowsePage")){
            return linkToCollectionDesc(publicationDescriptor.links.get("topLevelTabletContentBrowsePage"));
        } else if (publicationDescriptor.links.containsKey("topLevelPhoneContentBrowsePage")){
            return linkToCollectionDesc(publicationDescriptor.links.get("topLevelPhoneContentBrowsePage"));
        }
        else{
            return null;
        }
    }

    /**
     * Builds a shell descriptor from a link alone: entityId and name come from the link's
     * otherData as Strings (null if missing). One new LinkDescriptor with the link's href serves
     * as both "self" and "latestVersion".
     */
    private static CollectionDescriptor linkToCollectionDesc( LinkDescriptor tlcLink){

        CollectionDescriptor cDesc =  new CollectionDescriptor();
        cDesc.selfHref = tlcLink.href;
        cDesc.entityId =(String)tlcLink.otherData.get("entityId");
        cDesc.name = (String)tlcLink.otherData.get("entityName");
        Map<String, LinkDescriptor> links = new HashMap<>();
        LinkDescriptor latestLD = new LinkDescriptor();
        latestLD.name ="self";
        latestLD.href = tlcLink.href;
        links.put("self", latestLD);
        links.put("latestVersion", latestLD);
        cDesc.links = links;
        cDesc.isShell = true;
        return cDesc;
    }

    /**
     * Null when there is no links map or no "logo" entry.
     */
    private String getLogoHrefFromDesc(PublicationDescriptor desc) {
        String logoHref = null;

        if ((null != desc.links) && desc.links.containsKey("logo")) {
            LinkDescriptor logoLink = desc.links.get("logo");
            logoHref = logoLink.href;
        }
        return logoHref;
    }
}
