package com.elretor.destinations.model;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EdgeAuthToken;
import com.elretor.destinations.model.enums.EntityType;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationOwner;
import com.elretor.destinations.operation.OperationOwnerDelegate;
import com.elretor.destinations.operation.refresh.EntityRefreshOperation;
import com.elretor.destinations.persistence.Persistent;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.PrimitiveUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Generic representation of a DPS Entity
 *
 */
public class Entity<T extends Entity> implements OperationOwner, Persistent {
    @DatabaseField(columnName = "id", id = true)
    protected String _id = "";

    /**
     * "Unpacked" version of the _id
     */
    protected String _type, _selfHref;

    /**
     * Static convenience method, deferred to ContentElement for Content Model objects
     * or the local entity DAO otherwise for loading from the persistence layer by
     * ID.
     *
     * @param id   - The ID of the content
     * @param type - The type name; it is also passed to ContentElement.queryById
     * @return The entity queried, or null
     */
    public static Entity<?> queryForId(String id, String type) throws SQLException {
        // ContentElement is tried first; only when it returns null is the type name used to pick a
        // DAO. An unlisted type, or an ID absent from the chosen table, yields null.
        Entity entity = ContentElement.queryById(id, type);
        if (entity == null) {
            switch (type) {
                case "Publication":
                    entity = Publication.getDao().queryForId(id);
                    break;
                case "Layout":
                    entity = Layout.getDao().queryForId(id);
                    break;
                case "CardTemplate":
                    entity = CardTemplate.getDao().queryForId(id);
                    break;
                case "SharedResource":
                    entity = SharedResource.getDao().queryForId(id);
                    break;
            }
        }
        return entity;
    }

    @DatabaseField(columnName = "entityId", indexName = "entityQueryIndex")
    protected String _entityId;

    /**
     * This is the "latestVersion" or "browsePageLatestVersion" link href of an entity.
     * The descriptor constructor looks for a "browsePageLatestVersion" key first, and only then
     * a "latestVersion" key.
     */
    @DatabaseField(columnName = "latestVersion")
    protected String _latestVersionHref;

    @DatabaseField(columnName = "name")
    private String _name;

    @DatabaseField(columnName = "publicationId", foreign = true)
    private UnversionedReference<Publication> _publication;

    // The publicationId isn't persisted itself; the _publication foreign reference is stored instead.
    private String _publicationId;

    @DatabaseField(columnName = "version")
    private String _version;

    @DatabaseField(columnName = "published", indexName = "entityQueryIndex")
    private Date _published;

    @DatabaseField(columnName = "created")
    private Date _created;

    @DatabaseField(columnName = "modified", indexName = "entityQueryIndex")
    private Date _modified;

    @DatabaseField(columnName = "edgeAuthToken")
    private String _edgeAuthToken;

    /**
     * Time in seconds since epoch from which this token is valid
     */
    @DatabaseField(columnName = "edgeAuthTokenTimestamp")
    private long _edgeAuthTokenTimestamp = 0;

    /**
     * How long is this token valid(from timestamp) in seconds
     */
    @DatabaseField(columnName = "edgeAuthTokenDuration")
    private long _edgeAuthTokenDuration = 0;

    @DatabaseField(columnName = "edgeAuthTokenScope")
    private String _edgeAuthTokenScope;

    /**
     * Shell entities carry little more than their ID; they get a modified date of 0.
     */
    @DatabaseField(columnName = "isShell")
    private boolean _isShell = false;

    ////////////////////
    // Lock-related stuff

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    /**
     * Getters take the read lock and mutators the write lock. Being reentrant, the write holder
     * may also take the read lock, which setEdgeAuthToken relies on through getEdgeAuthToken and
     * getName.
     */
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /////////////////////
    // Signals
    protected SignalFactory.SignalImpl<List<PropertyChange<T>>> _changedSignal;

    /////////////////////
    // Other State
    protected boolean _hasPostConstructed = false;
    /**
     * False means changes are pending; persist() writes only when it can flip this from false to
     * true.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * When set, persist() never writes this entity to the database (used for sideloaded entities)
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    /**
     * These flags start false for rows loaded through the no-arg constructor, so getPublication
     * reloads the reference on first access.
     */
    private AtomicBoolean _haveLoadedCurrentStateChangingOperation = new AtomicBoolean(false);
    private AtomicBoolean _haveLoadedPublication = new AtomicBoolean(false);

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    protected final Object _refreshLock = new Object();

    /**
     * Cache built from the four edgeAuthToken columns; it is reset whenever those columns change
     * so the next getEdgeAuthToken rebuilds it.
     */
    private EdgeAuthToken _edgeAuthTokenWrapper = null;
    /**
     * Not a database column, so an entity reloaded from the database always reads false here.
     */
    private final boolean _isSideloaded; // Will be true if this entity was "sideloaded"

    ////////////////////
    // Injected
    @Inject
    EntityFactory _entityFactory;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    SignalFactory _signalFactory;

    /**
     * Instances made here, as ORMLite does when loading a row, are treated as already matching
     * their stored row, so persist() skips them until something clears the flag.
     */
    public Entity() {
        _persisted.set(true); // Assumed
        _isSideloaded = false;
    }

    /*
     * Copy Constructor from Entity Descriptor
     */
    public Entity(EntityDescriptor descriptor) {
        // Nothing to load lazily for an entity built from a descriptor
        _haveLoadedCurrentStateChangingOperation.set(true);
        _haveLoadedPublication.set(true);

        // Compound ID of type and selfHref joined by "::::", which splitId unpacks later.
        // _persisted stays false, so the first persist() writes the row unless the entity is
        // sideloaded.
        _id = getType() + "::::" + descriptor.selfHref;
        _entityId = descriptor.entityId;
        _publicationId = descriptor.publicationId;
        if (descriptor.links != null) {
            if (descriptor.links.containsKey("browsePageLatestVersion")) {
                _latestVersionHref = descriptor.links.get("browsePageLatestVersion").href;
            } else if (descriptor.links.containsKey("latestVersion")) {
                _latestVersionHref = descriptor.links.get("latestVersion").href;
            }
        }
        _name = descriptor.name;
        _version = descriptor.version;
        _published = descriptor.published;
        _created = descriptor.created;
        _isShell = PrimitiveUtils.safeAssign(descriptor.isShell);

        // A missing publish date becomes the epoch, so this indexed column is never null for
        // descriptor-built entities.
        if (_published == null) {
            _published = new Date(0L);
        }

        // make shell entity modified 0
        if (_isShell) {
            _modified = new Date(0L);
        } else {
            _modified = descriptor.modified;
        }

        _edgeAuthToken = descriptor.edgeAuthToken;

        _edgeAuthTokenTimestamp = PrimitiveUtils.safeAssign(descriptor.edgeAuthTokenTimestamp);
        _edgeAuthTokenDuration = PrimitiveUtils.safeAssign(descriptor.edgeAuthTokenDuration);
        _edgeAuthTokenScope = descriptor.edgeAuthTokenScope;

        // isSideloaded is not persisted, so it is stored here
        _isSideloaded = descriptor.isSideloaded;
        // Sideloaded entities are kept in memory only; persist() never writes them.
        _unpersisted.set(descriptor.isSideloaded);
    }

    public EntityRefreshOperation refresh() {
        // Holding this lock keeps two concurrent callers from each starting a refresh; the second
        // sees the first one's operation and reuses it.
        synchronized (_refreshLock) {
            Operation<?> current = getCurrentStateChangingOperation();
            EntityRefreshOperation returnValue = null;
            // Any other state-changing operation in progress does not stop a new refresh from
            // being created.
            if (current instanceof EntityRefreshOperation) {
                // This operation is good
                returnValue = (EntityRefreshOperation) current;
            } else {
                // No refresh operation is in force, start a new one
                Operation<?> request = _operationFactory.createEntityRefreshOperation(this);
                try {
                    request.start(_executor);
                } catch(Operation.DoubleStartException e) {
                    // The exception is only logged; the new operation is still returned.
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                returnValue = (EntityRefreshOperation) request;
            }
            return returnValue;
        }
    }

    public EntityDescriptor jsonToDescriptor(InputStream payloadStream) throws EntityDeliveryServiceParserException {
        return null;
    }

    /**
     * Updates this entity from a descriptor; only callers holding a valid modification key may do so.
     *
     * @param key                  The Key to modify this entity.
     * @param caller               Advisory source object of the change; it can be null.
     * @param desc                 New data for this object to consume
     * @param suppressChangeSignal When true, the changed signal is not dispatched
     * @return data concerning what changed
     */
    public List<PropertyChange<T>> updateWith(ModificationKey key, Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
        // Checked before locking, so a bad key throws without touching state or the lock.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();

        List<PropertyChange<T>> changes = null;

        changes = new ArrayList<>();

        try {
            // Throughout, a null descriptor field means "leave as is", so this method can never
            // clear a value back to null.
            if (desc.entityId != null && (_entityId == null || !_entityId.equals(desc.entityId))) {
                changes.add(new PropertyChange(this, "entityId", _entityId, desc.entityId, caller));
                _entityId = desc.entityId;
            }

            if (desc.publicationId != null && (_publicationId == null || !_publicationId.equals(desc.publicationId))) {
                changes.add(new PropertyChange(this, "publicationId", _publicationId, desc.publicationId, caller));
                _publicationId = desc.publicationId;
                // Shared resources use the publicationId as is, everything else gets the "urn:" prefix
                _publication = _entityFactory.<Publication>getOrCreateUnversionedReference(
                        this instanceof SharedResource ? _publicationId : "urn:" + _publicationId, null);
            }

            // Pull the API format latestVersion link out of the links Map.
            if (desc.links != null && desc.links.get("latestVersion") != null) {
                String newUri = desc.links.get("latestVersion").href;
                if (!newUri.equals(_latestVersionHref)) {
                    changes.add(new PropertyChange(this, "latestVersion", _latestVersionHref, newUri, caller));
                    _latestVersionHref = newUri;
                }
            }

            if (desc.name != null && !desc.name.equals(_name)) {
                changes.add(new PropertyChange(this, "name", _name, desc.name, caller));
                _name = desc.name;
            }

            if (desc.version != null && !desc.version.equals(_version)) {
                changes.add(new PropertyChange(this, "version", _version, desc.version, caller));
                _version = desc.version;
            }

            if (desc.published != null && !desc.published.equals(_published)) {
                changes.add(new PropertyChange(this, "published", _published, desc.published, caller));
                _published = desc.published;
            }

            if (desc.created != null && !desc.created.equals(_created)) {
                changes.add(new PropertyChange(this, "created", _created, desc.created, caller));
                _created = desc.created;
            }

            if (desc.modified != null && !desc.modified.equals(_modified)) {
                changes.add(new PropertyChange(this, "modified", _modified, desc.modified, caller));
                _modified = desc.modified;
            }

            if (desc.edgeAuthToken != null && !desc.edgeAuthToken.equals(_edgeAuthToken)) {
                changes.add(new PropertyChange(this, "edgeAuthToken", _edgeAuthToken, desc.edgeAuthToken, caller));
                _edgeAuthToken = desc.edgeAuthToken;
            }

            // Boxed timestamp compared by value: held 1000 and incoming 1000L is no change,
            // incoming 1200L records a change from 1000 to 1200.
            if (desc.edgeAuthTokenTimestamp != null &&
                    _edgeAuthTokenTimestamp != desc.edgeAuthTokenTimestamp.longValue()) {
                changes.add(new PropertyChange(this, "edgeAuthTokenTimestamp",
                        _edgeAuthTokenTimestamp, desc.edgeAuthTokenTimestamp, caller));
                _edgeAuthTokenTimestamp = desc.edgeAuthTokenTimestamp.longValue();
            }

            if (desc.edgeAuthTokenDuration != null &&
                    _edgeAuthTokenDuration != desc.edgeAuthTokenDuration.longValue()) {
                changes.add(new PropertyChange(this, "edgeAuthTokenDuration",
                        _edgeAuthTokenDuration, desc.edgeAuthTokenDuration, caller));
                _edgeAuthTokenDuration = desc.edgeAuthTokenDuration.longValue();
            }

            if (desc.edgeAuthTokenScope != null &&
                    !desc.edgeAuthTokenScope.equals(_edgeAuthTokenScope)) {
                changes.add(new PropertyChange(this, "edgeAuthTokenScope",
                        _edgeAuthTokenScope, desc.edgeAuthTokenScope, caller));
                _edgeAuthTokenScope = desc.edgeAuthTokenScope;
            }

            if (desc.isShell != null && !desc.isShell.equals(_isShell)) {
                changes.add(new PropertyChange(this, "isShell", _isShell, desc.isShell, caller));
                _isShell = desc.isShell;
            }

            // Any change drops the cached token wrapper and marks the entity dirty for the next
            // persist().
            if (!changes.isEmpty()) {
                // Clear the wrapper
                _edgeAuthTokenWrapper = null;

                // Dump persisted flag
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();

            // Dispatched after the write lock is released, so observers never run while it is
            // held. _changedSignal is created in postConstruct, so a dispatching update needs
            // postConstruct to have run first.
            if (!changes.isEmpty() && !suppressChangeSignal) {
                _changedSignal.dispatch(changes);
            }

        }

        return changes;
    }

    /***
     * Gets the ID of this element.  The ID is a compound ID that looks something like:
     * "ContentElement::::fda:foo:foo:asdflj:"
     */
    public String getId() {
        splitId();
        return _id;
    }

    public String getType() {
        splitId();
        return _type;
    }

    public String getSelfHref() {
        splitId();
        return _selfHref;
    }

    protected void splitId() {
        // Synchronizes on the current _id string instance.
        synchronized (_id) {
            // Unpacks only once, since _selfHref stays set afterwards. "ContentElement::::fda:foo"
            // gives type "ContentElement" and selfHref "fda:foo"; an ID without "::::" leaves both
            // null.
            if (_selfHref == null && _id.contains("::::")) {
                // Unpack type and ID
                String[] idChunks = _id.split("::::");
                _type = idChunks[0];
                _selfHref = idChunks[1];
            }
        }
    }

    public String getEntityId() {
        _readLock.lock();
        try {
            return _entityId;
        } finally {
            _readLock.unlock();
        }
    }

    public String getLatestVersionHref() {
        _readLock.lock();
        try {
            return _latestVersionHref;
        } finally {
            _readLock.unlock();
        }
    }

    public String getName() {
        _readLock.lock();
        try {
            return _name;
        } finally {
            _readLock.unlock();
        }
    }

    public String getVersion() {
        _readLock.lock();
        try {
            return _version;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getPublished() {
        _readLock.lock();
        try {
            return _published;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getCreated() {
        _readLock.lock();
        try {
            return _created;
        } finally {
            _readLock.unlock();
        }
    }

    public Date getModified() {
        _readLock.lock();
        try {
            return _modified;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Sets the edge auth token, unless it would replace a still-valid "contents" scope token with a
     * "thumbnail" one, or a valid token with one that expires sooner.  Passing null clears the token.
     *
     * @param edgeAuthToken The new token, or null
     */
    public void setEdgeAuthToken(EdgeAuthToken edgeAuthToken) {
        _writeLock.lock();
        try {
            // Slightly tricky as we need to hold a writelock so we don't break consistency between
            // the token 'wrapper' and the underlying state

            // First check the supplied token
            // Then check against scope replacement rules
            // Then refuse a token that expires before the currently valid one

            String localToken = null;
            long localTimestamp = 0;
            long localDuration = 0;
            String localScope = null;

            if (edgeAuthToken != null) {
                // Times are in seconds: now is currentTimeMillis divided by 1000, and a token is
                // in force while now is before timestamp plus duration.
                if (Objects.equals(_edgeAuthTokenScope, "contents")
                        && Objects.equals(edgeAuthToken.scope, "thumbnail")
                        && (System.currentTimeMillis() / 1000) < (_edgeAuthTokenTimestamp + _edgeAuthTokenDuration)) {
                    // The currently held token is elevated to contents scope, and still in-duration.  Don't allow
                    // this method to naively lower legitimate credentials!
                    return;
                }

                // With a valid token held at timestamp 1000 and duration 3600 (ending at 4600), a
                // token at 2000 with duration 2000 (ending at 4000) is refused and the held token
                // kept.
                if (getEdgeAuthToken() != null && getEdgeAuthToken().isValid()
                        && (edgeAuthToken.timestamp + edgeAuthToken.duration) < (_edgeAuthTokenTimestamp + _edgeAuthTokenDuration)) {
                    // Don't lower currently valid authTokens
                    return;
                }

                localToken = edgeAuthToken.token;
                localTimestamp = edgeAuthToken.timestamp;
                localDuration = edgeAuthToken.duration;
                localScope = edgeAuthToken.scope;
                DpsLog.d(DpsLogCategory.ENTITLEMENT, "Setting edgeAuthToken on %s: %d:%d:%s", getName(),
                        localTimestamp, localDuration, localScope);
            } else {
                DpsLog.d(DpsLogCategory.ENTITLEMENT, "Clearing edgeAuthToken on %s", getName());
            }

            // A null argument reaches here with the locals still at null and 0, clearing all four
            // columns.
            _edgeAuthTokenWrapper = edgeAuthToken;
            _edgeAuthToken = localToken;
            _edgeAuthTokenTimestamp = localTimestamp;
            _edgeAuthTokenDuration = localDuration;
            _edgeAuthTokenScope = localScope;

            _persisted.set(false);
        } finally {
            _writeLock.unlock();
        }
    }

    public EdgeAuthToken getEdgeAuthToken() {
        _readLock.lock();
        try {
            // Lazy initialize EdgeAuthToken Wrapper
            if (_edgeAuthTokenWrapper == null && _edgeAuthToken != null) {
                _edgeAuthTokenWrapper = new EdgeAuthToken(_edgeAuthToken,
                        _edgeAuthTokenTimestamp, _edgeAuthTokenDuration, _edgeAuthTokenScope);
            }

            return _edgeAuthTokenWrapper;
        } finally {
            _readLock.unlock();
        }
    }

    public Boolean isShell() {
        _readLock.lock();
        try {
            return _isShell;
        } finally {
            _readLock.unlock();
        }
    }

    public boolean isSideloaded() {
        _readLock.lock();
        try {
            return _isSideloaded;
        } finally {
            _readLock.unlock();
        }
    }

    public UnversionedReference<Publication> getPublication() {
        // Only the first caller reloads the reference; later ones see the flag already set and
        // skip the query.
        synchronized (_haveLoadedPublication) {
            // Pull the publication reference back out of the DB on first access
            if (!_haveLoadedPublication.getAndSet(true)) {
                try {
                    // Database access to UnversionedReference rows is serialized on this shared
                    // lock.
                    synchronized (UnversionedReference.DATABASE_LOCK) {
                        _publication = UnversionedReference.getDao().queryForId(_publication.getEntityId());
                    }
                } catch (SQLException e) {
                    // On failure the flag stays set, so the load is not retried and the reference
                    // already held is returned.
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load Unversioned Publication reference from Database");
                }
            }
        }

        _readLock.lock();
        try {
            return _publication;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns a stream that tells observers when the object has changed
     */
    public Signal<List<PropertyChange<T>>> getChangedSignal() {
        return _changedSignal;
    }

    @Override
    public void postConstruct() {
        // Marks the entity so shouldPostConstruct reports false on later checks.
        _hasPostConstructed = true;

        // The changed signal exists only from here on; getChangedSignal returns null before this.
        _changedSignal = _signalFactory.createSignal();

        // Resolve the publication reference if it wasn't loaded
        if (_publication == null) {
            // Only fills a missing reference; one already loaded or set is kept.
            if (this instanceof Publication) {
                // Publications resolve their reference from their own entity ID
                _publication = _entityFactory.getOrCreateUnversionedReference(getEntityId(), (Publication) this);
            } else if (_publicationId != null) {
                // Shared resources use the publicationId as is, everything else gets the "urn:" prefix
                if (this instanceof SharedResource) {
                    _publication = _entityFactory.<Publication>getOrCreateUnversionedReference(_publicationId, null);
                } else {
                    _publication = _entityFactory.<Publication>getOrCreateUnversionedReference("urn:" + _publicationId, null);
                }
            }
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // The getAndSet lets only one of several concurrent readers write; the flag is set
            // before the write is attempted.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (getDatabaseLock()) {
                    try {
                        getInternalDao().createOrUpdate((T) this);
                    } catch (SQLException e) {
                        _persisted.set(false);
                        throw e;
                    }
                }
                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _id, hashCode());
            }
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * @see #persist()
     */
    public void backgroundPersist() {
        // Runs on the injected executor; an SQLException is logged and not passed back to the
        // caller.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist content [%s]", Entity.this);
                }
            }
        });
    }

    /**
     * Overridden by subclasses to supply their DAO.
     */
    protected Dao<T, String> getInternalDao() throws SQLException {
        return null;
    }

    protected Object getDatabaseLock() {
        return null;
    }

    /**
     * Operation Administration API
     */
    public Map<String, Operation<?>> getCurrentOperations() {
        return _operationOwnerDelegate.getCurrentOperations();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey modificationKey) {
        return _operationOwnerDelegate.validateKey(modificationKey);
    }

    @Override
    public String toString() {
        String ret = getClass().getName() + ":" + getId();
        // isShell returns a Boolean that is unboxed here.
        if (isShell()) {
            ret += " [shell]";
        }
        return ret;
    }

    public boolean isSimilar(EntityDescriptor entityDescriptor) {
        // In the base Class similar and same mean the same.
        return isSame(entityDescriptor);
    }

    public boolean isSame(EntityDescriptor entityDescriptor) {
        // Same means identical compound ID and equal version; two null versions count as equal.
        return getId().equals(getType() + "::::" + entityDescriptor.selfHref)
                //Version matches
                && Objects.equals(getVersion(), entityDescriptor.version);
    }

    public boolean isVersioned() {
        boolean answer;
        // Filtered collections, views, publications and shared resources are unversioned; every
        // other type counts as versioned.
        switch (EntityType.parse(this)) {
            case FILTERED_COLLECTION: // Never versioned
            case VIEW: // Never versioned
            case PUBLICATION:
            case SHARED_RESOURCE:
                answer = false;
                break;
            default:
                answer = true;
        }
        return answer;
    }
}
