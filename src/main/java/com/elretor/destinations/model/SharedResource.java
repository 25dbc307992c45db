/*
 * A persistent model object for a downloadable shared resource, stored through ORMLite in the
 * SharedResource table. The DAO is created on first use from the statically injected
 * PersistenceManager. Per-instance state is read under a read lock and changed under a write lock.
 * Setters for persisted fields clear _persisted when a value actually changes, while
 * setManifestJson instead sends a property-change signal. Download progress is kept as
 * DownloadPart bits, written by setDownloaded and queried by isDownloaded and isInstalled. The
 * getOrCreate methods reuse the current state-changing operation when it has the requested type,
 * and otherwise ask the operation factory for a new one.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.model.vo.ManifestJsonDescriptor;
import com.elretor.destinations.model.vo.SharedResourceDescriptor;
import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.download.SharedResourceDownloadOperation;
import com.elretor.destinations.operation.download.SharedResourceJsonDownloadOperation;
import com.elretor.destinations.operation.download.SharedResourceJsonParseOperation;
import com.elretor.destinations.persistence.ModelObjectCache;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.persistence.Persistent;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class SharedResource extends Entity<SharedResource> implements Purgeable, Persistent
{
    // ==========================================================================
    // STATIC MEMBERS
    // ==========================================================================

    /**
     * Lock to serialize access to the database.
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Assigned by SharedResource$$StaticInjection.inject; both static fields must be set before
     * the first instance is built or the DAO is requested.
     */
    @Inject
    static SignalFactory _signalFactory;

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Cached on the first getDao call and then shared by every SharedResource instance.
     */
    static Dao<SharedResource, String> _dao = null;

    public static Dao<SharedResource, String> getDao() throws SQLException
    {
        if (_dao == null) {
            // Needs _persistenceManager to be injected already; if creation throws SQLException,
            // _dao stays null and the next call tries again.
            _dao = _persistenceManager.createDao(SharedResource.class, "SharedResource");
        }
        return _dao;
    }


    // ==========================================================================
    // INNER CLASSES
    // ==========================================================================

    /**
     * A bitmask used to specify which part of the downloaded asset is available.
     */
    public enum DownloadPart {
        /**
         * Each constant is its own bit, so several can be OR-ed together in _downloadFlags;
         * NOTHING is 0 and so can only mean that no bit is set.
         */
        NOTHING(0x0000),
        DOWNLOAD_INITIATED(0x0001),
        JSON(0x0002),
        JSON_RESOURCES(0x0004),
        PURGE_IN_PROGRESS(0x0008);

        public final int mask;

        private DownloadPart(int mask) {
            this.mask = mask;
        }
    }

    // ==========================================================================
    // MEMBERS
    // ==========================================================================

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Held by the three getOrCreate methods, so the check of the current operation and the
     * creation of a new one cannot interleave with another getOrCreate call on the same instance.
     */
    private final Object _stateChangingOperationLock = new Object();

    @DatabaseField(columnName = "manifestJsonHref")
    protected String _manifestJsonHref;

    @DatabaseField(columnName = "lastModified")
    private String _lastModified;

    private ManifestJsonDescriptor _manifestJson = null;

    /**
     * A random UUID assigned by the public constructor; it names both the root folder and the temp
     * folder of this resource.
     */
    @DatabaseField(columnName = "localStorageId")
    protected String _localStorageId;

    @DatabaseField(columnName = "lastAccessedTime")
    protected long _lastAccessedTime;

    /**
     * Starts at 0 (NOTHING) and changes only through setDownloaded.
     */
    @DatabaseField(columnName = "downloadFlags")
    protected int _downloadFlags = DownloadPart.NOTHING.mask;

    /**
     * The File is saved as a serialized object in the column, so the path stored at creation comes
     * back as it was when the row is reloaded.
     */
    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    protected File _tempRoot = null;

    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    protected File _root = null;

    /**
     * Folder in the external files directory named after the local storage id. Computed lazily by
     * getSymbolicLinkTo().
     */
    private volatile File _symbolicLinkTo = null;

    /**
     * Created per instance while its fields are initialized, using the static factory, which is
     * why static injection must come first.
     */
    private final SignalFactory.SignalImpl<List<PropertyChange<SharedResource>>> _changedSignal = _signalFactory.createSignal();


    // ==========================================================================
    // CONSTRUCTORS
    // ==========================================================================

    /**
     * Creates a new empty SharedResource.
     */
    SharedResource() {
        // Sets none of the persisted fields; used by the injection adapter, which then only
        // injects the Entity members.
        super();
    }

    /**
     * Creates a new persistent SharedResource that does not have an SharedResource ID yet.
     */
    public SharedResource(SharedResourceDescriptor manifestJsonDescriptor) {
        super(manifestJsonDescriptor);
        // A fresh UUID for each new resource, so two resources with the same descriptor still get
        // separate folders.
        _localStorageId = UUID.randomUUID().toString();
        File localRoot = MainApplication.getAppContext().getExternalFilesDir(null);
        _root = new File(localRoot, _localStorageId);
        File tempRoot = MainApplication.getAppContext().getExternalCacheDir();
        // getExternalCacheDir returns null when shared storage is unavailable; the temp root then
        // falls back to the internal cache directory, while _root still uses the external files
        // directory.
        if (tempRoot == null) {
            DpsLog.w(DpsLogCategory.DATABASE, "getExternalCacheDir returns null");
            tempRoot = MainApplication.getAppContext().getCacheDir();
        }
        _tempRoot = new File(tempRoot, _localStorageId);
        _manifestJsonHref = manifestJsonDescriptor.selfHref;
        _lastModified = manifestJsonDescriptor.lastModified;
    }

    @Override
    public void postConstruct() {
        // Calls the superclass first, then registers this instance in the ModelObjectCache under
        // getId(), so later lookups by id can return this same object; an SQLException is logged
        // and construction continues without the cache entry.
        super.postConstruct();
        // Register this instance with the object cache.
        try {
            ModelObjectCache objectCache = (ModelObjectCache)getInternalDao().getObjectCache();
            objectCache.silentPut(SharedResource.class, getId(), this);
        }
        catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an SharedResource to the ModelObjectCache");
        }
    }

    // ==========================================================================
    // METHODS
    // ==========================================================================

    @Override
    public String getType() {
        return "SharedResource";
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream jsonStream)
            throws EntityDeliveryServiceParserException {
        return null;
    }

    /**
     * Requires a valid ModificationKey. _persisted is left alone because _manifestJson is not a
     * database field.
     */
    public void setManifestJson(ModificationKey key, Object caller, ManifestJsonDescriptor manifestJson) {
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        List<PropertyChange<SharedResource>> propertyChanges = new ArrayList<>();
        _writeLock.lock();
        try {
            // Compares references, so a new but equal descriptor still counts as a change and
            // triggers the signal.
            if (manifestJson != _manifestJson) {
                propertyChanges.add(new PropertyChange<SharedResource>(this, "manifestJson", _manifestJson,
                        manifestJson, caller));
                _manifestJson = manifestJson;
            }
        }
        finally {
            _writeLock.unlock();
        }
        // The signal is dispatched after the write lock is released, so listeners run without the
        // lock held.
        if (!propertyChanges.isEmpty()) {
            _changedSignal.dispatch(propertyChanges);
        }
    }

    public ManifestJsonDescriptor getManifestJson() {
        _readLock.lock();
        try {
            return _manifestJson;
        }
        finally {
            _readLock.unlock();
        }
    }

    @Override
    protected Dao<SharedResource, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected Object getDatabaseLock() {
        return DATABASE_LOCK;
    }

    public String getManifestJsonHref() {
        _readLock.lock();
        try {
            return _manifestJsonHref;
        }
        finally {
            _readLock.unlock();
        }
    }


    // ==========================================================================
    // OVERRIDES/IMPLEMENTATIONS
    // ==========================================================================

    @Override
    public File getRoot() {
        _readLock.lock();
        try {
            return _root;
        }
        finally {
            _readLock.unlock();
        }
    }

    public File getTempRoot() {
        _readLock.lock();
        try {
            return _tempRoot;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Determines whether the shared resource is installed, i.e. whether its JSON resources have been downloaded.
     */
    public boolean isInstalled() {
        _readLock.lock();
        try {
            // Only the JSON_RESOURCES bit counts: flags 0x2 (JSON only) give false, and 0x4 or 0x6
            // give true.
            return (_downloadFlags & DownloadPart.JSON_RESOURCES.mask) != 0;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Returns true only if every requested part is set. For example, with flags 0x6 the parts
     * (JSON, JSON_RESOURCES) give true, but (JSON, DOWNLOAD_INITIATED) gives false. NOTHING
     * returns at once, true only when flags are 0, and the parts after it are not checked, so with
     * flags 0 the parts (NOTHING, JSON) give true.
     */
    public boolean isDownloaded(DownloadPart... parts) {
        _readLock.lock();
        try {
            if (parts.length == 0) {
                // Thrown while the read lock is held; the finally block still releases it.
                throw new IllegalArgumentException("Must specify at least one part");
            }
            for (DownloadPart part : parts) {
                switch (part) {
                    case NOTHING:
                        //meaning that nothing was downloaded yet!
                        if (_downloadFlags == 0) {
                            return true;
                        }
                        return false;
                    case PURGE_IN_PROGRESS:
                    case DOWNLOAD_INITIATED:
                    case JSON:
                    case JSON_RESOURCES:
                        if ((_downloadFlags & part.mask) == 0) {
                            return false;
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                }
            }
            return true;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Update bit mask of the downloaded files. set/append/reset the given part(s).
     *
     * @param modificationKey modification key object of the associated entity.
     * @param newParts append the new parts to the entire download state
     */
    public void setDownloaded(final ModificationKey modificationKey, final DownloadPart... newParts) {
        // Parts are applied in order. DOWNLOAD_INITIATED, PURGE_IN_PROGRESS and NOTHING replace
        // the whole mask; JSON and JSON_RESOURCES add their bit. For example, 0x6 with
        // (DOWNLOAD_INITIATED) becomes 0x1, and 0x2 with (JSON_RESOURCES) becomes 0x6. An empty
        // parts array changes nothing.
        if (!validateKey(modificationKey)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }
        _writeLock.lock();
        try {
            int currentState = _downloadFlags;
            for (DownloadPart part: newParts) {
                switch (part) {
                    case DOWNLOAD_INITIATED:
                    case PURGE_IN_PROGRESS:
                    case NOTHING:
                        _downloadFlags = part.mask;
                        break;
                    case JSON:
                    case JSON_RESOURCES:
                        // If a purge is marked, all bits are cleared before the new bit is added:
                        // 0x8 with (JSON) ends as 0x2, not 0xA.
                        if ((_downloadFlags & DownloadPart.PURGE_IN_PROGRESS.mask) > 0 ) {
                            //reset all flags to NOTHING
                            _downloadFlags = DownloadPart.NOTHING.mask;
                        }

                        //append to previous state
                        _downloadFlags |= part.mask;
                        break;
                    default:
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                }
            }
            // Compares only the first and last mask, so a sequence that ends where it started,
            // like (NOTHING) on flags of 0, leaves _persisted as it was.
            if (currentState != _downloadFlags) {
                _persisted.set(false);
            }
        }
        finally {
            _writeLock.unlock();
        }
    }

    /**
     * See _symbolicLinkTo documentation.
     */
    public File getSymbolicLinkTo() {
        // Builds the same path as the constructor's _root, but from the external files directory
        // as it is now rather than the saved File. Two readers may both compute it at once; both
        // get an equal File, and volatile makes the assignment visible to other threads.
        _readLock.lock();
        try {
            if (_symbolicLinkTo == null) {
                // Reads _localStorageId through the getter, which takes the read lock again; this
                // works because the read lock is reentrant.
                String sharedResourceFolderName = getLocalStorageId();
                File root = MainApplication.getAppContext().getExternalFilesDir(null);
                _symbolicLinkTo = new File(root, sharedResourceFolderName);
            }
            return _symbolicLinkTo;
        }
        finally {
            _readLock.unlock();
        }
    }

    public String getLastModified() {
        _readLock.lock();
        try {
            return _lastModified;
        }
        finally {
            _readLock.unlock();
        }
    }

    /**
     * Sets the "_lastModified" property.
     */
    public void setLastModified(String lastModified) {
        // Needs no ModificationKey. Calling equals on the argument means a null lastModified
        // throws NullPointerException, while a null current value is fine.
        _writeLock.lock();
        try {
            if (!lastModified.equals(_lastModified)) {
                _lastModified = lastModified;
                _persisted.set(false);
            }
        }
        finally {
            _writeLock.unlock();
        }
    }

    public void setEntityId(String entityId) {
        _writeLock.lock();
        try {
            // Takes effect only while no entity id is set; after the first assignment, later calls
            // are ignored.
            if (_entityId == null) {
                _entityId = entityId;
                _persisted.set(false);
            }
        }
        finally {
            _writeLock.unlock();
        }
    }

    public void setLatestVersionHref(String href) {
        _writeLock.lock();
        try {
            // As in setLastModified, a null href throws NullPointerException, and the same value
            // does not mark the object unpersisted.
            if (!href.equals(_latestVersionHref)) {
                _latestVersionHref = href;
                _persisted.set(false);
            }
        }
        finally {
            _writeLock.unlock();
        }
    }

    /**
     * Retrieve a sharedresource json download operation for this SharedResource. The current state changing
     * operation is returned if it is such an operation, otherwise a new one is created.
     *
     * @param collection the collection the download belongs to.
     * @param dynamicContent the parent dynamic content linked to this shared resource.
     * @return an operation that will download the SharedResource json.
     */
    public SharedResourceJsonDownloadOperation getOrCreateSharedResourceJsonDownloadOperation(Collection collection,
            DynamicContent dynamicContent) throws IOException {
        Operation op;
        synchronized (_stateChangingOperationLock) {
            SharedResourceJsonDownloadOperation opImpl;
            op = getCurrentStateChangingOperation();
            // When an operation of this type is already current, it is returned as it is, and the
            // collection and dynamicContent arguments are ignored.
            if (op instanceof SharedResourceJsonDownloadOperation) {
                opImpl = (SharedResourceJsonDownloadOperation)op;

            } else {
                op = _operationFactory.createSharedResourceJsonDownloadOperation(collection, dynamicContent, this);
                opImpl = (SharedResourceJsonDownloadOperation)op;
            }
            return opImpl;
        }
    }

    /**
     * Retrieve a SharedResource json parse operation for this SharedResource. The current state changing
     * operation is returned if it is such an operation, otherwise a new one is created.
     * @return an operation that will parse the SharedResource json.
     */
    public SharedResourceJsonParseOperation getOrCreateSharedResourceJsonParseOperation() {
        Operation op;
        synchronized (_stateChangingOperationLock) {
            SharedResourceJsonParseOperation opImpl;
            op = getCurrentStateChangingOperation();
            if (op instanceof SharedResourceJsonParseOperation) {
                opImpl = (SharedResourceJsonParseOperation)op;

            } else {
                // Runs only when the current state-changing operation has a different type or is
                // null, since instanceof is false for null.
                op = _operationFactory.createSharedResourceJsonParseOperation(this);
                opImpl = (SharedResourceJsonParseOperation)op;
            }
            return opImpl;
        }
    }

    public SharedResourceDownloadOperation getOrCreateSharedResourceDownloadOperation(
            FileListDownloadOperation.DownloadTaskProgressListener progressListener) throws IOException {
        Operation op;
        synchronized (_stateChangingOperationLock) {
            SharedResourceDownloadOperation opImpl;
            op = getCurrentStateChangingOperation();
            if (op instanceof SharedResourceDownloadOperation) {
                opImpl = (SharedResourceDownloadOperation)op;
            } else {
                // progressListener goes only to a newly created operation; a reused one keeps
                // whatever listener it was created with.
                op = _operationFactory.createSharedResourceDownloadOperation(this, progressListener);
                opImpl = (SharedResourceDownloadOperation)op;
            }
            return opImpl;
        }
    }

    @Override
    public String toString() {
        // Includes hashCode so that two distinct objects with the same id can be told apart in
        // logs.
        return "[SharedResource " + getId() + " -- " + hashCode() + "]";
    }

    @Override
    public void setLastAccessedTime(ModificationKey key, long time) {
        // Same key check as the other guarded setters; when the time is unchanged, nothing is
        // marked for saving.
        if (!validateKey(key)) {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try {
            if (_lastAccessedTime != time) {
                _lastAccessedTime = time;
                _persisted.set(false);
            }
        }
        finally {
            _writeLock.unlock();
        }
    }

    @Override
    public long getLastAccessedTime() {
        _readLock.lock();
        try {
            return _lastAccessedTime;
        }
        finally {
            _readLock.unlock();
        }
    }

    @Override
    public String getLocalStorageId() {
        _readLock.lock();
        try {
            return _localStorageId;
        }
        finally {
            _readLock.unlock();
        }
    }

}
