/*
 * Stores one ORMLite row of local state for a filtered collection, using a DAO created lazily from
 * the injected PersistenceManager. Every setter marks the object dirty by clearing _persisted, but
 * only when the value really changes; persist writes with createOrUpdate under DATABASE_LOCK only
 * when dirty and marks it dirty again if the write throws. The getters for root and temp root fill
 * in default directories on their first call, which also marks the object dirty. postConstruct
 * puts the instance into the DAO's object cache under its id. Field access synchronizes on the
 * instance.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.persistence.ModelObjectCache;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.persistence.Persistent;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * The persisted half of a FilteredCollection, which has no row of its own: the local state of one
 * filtered view of a collection (pin state, download flags, storage) and the content visibility it
 * was filtered with. Keyed by FilteredCollection.generateId.
 */
@DatabaseTable
public class FilteredCollectionData implements Persistent {
    /**
     * Must be injected before getDao is first called, because getDao dereferences it to build the
     * DAO.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    static Dao<FilteredCollectionData, String> _dao = null;

    public static Dao<FilteredCollectionData, String> getDao() throws SQLException {
        // The DAO is built on the first call and reused by every later one.
        if (null == _dao) {
            _dao = _persistenceManager.createDao(FilteredCollectionData.class);
        }

        return _dao;
    }

    /**
     * Public so that other writers of this table can serialize with persist, which holds it around
     * createOrUpdate.
     */
    public final static Object DATABASE_LOCK = new Object();

    /**
     * Primary key; createOrUpdate uses it to decide between inserting and updating.
     */
    @DatabaseField(columnName = "id", id = true)
    private String _id;

    /**
     * A random UUID from the descriptor constructor; it also names the default root and temp root
     * directories.
     */
    @DatabaseField(columnName = "localStorageId")
    private String _localStorageId;

    @DatabaseField(columnName = "lastAccessedTime")
    private long _lastAccessedTime = 0;

    // A FilteredCollection.PinState mask
    @DatabaseField(columnName = "pinState")
    private int _pinState = FilteredCollection.PinState.NONE.mask;

    /**
     * Stored as a Java-serialized File, like tempRoot and visibilityMap.
     */
    @DatabaseField(columnName = "localRoot", dataType = DataType.SERIALIZABLE)
    private File _root = null;

    @DatabaseField(columnName = "tempRoot", dataType = DataType.SERIALIZABLE)
    private File _tempRoot = null;

    // A FilteredCollection.DownloadPart mask
    @DatabaseField(columnName = "downloadFlags")
    private int _downloadFlags = FilteredCollection.DownloadPart.NOTHING.mask;

    // Null when the collection was not filtered by a content visibility response
    @DatabaseField(columnName = "visibilityHash")
    private String _visibilityHash = null;

    @DatabaseField(columnName = "visibilityMap", dataType = DataType.SERIALIZABLE)
    private HashMap<String, Boolean> _visibilityMap = null;

    /**
     * True while the fields match the database; any setter that changes a value sets it to false.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * Not a database column, so it is false again on every newly loaded or built instance until
     * postConstruct runs.
     */
    private boolean _hasPostConstructed = false;

    /**
     * Used by ORMLite; a loaded row matches the database.
     */
    FilteredCollectionData() {
        // A row loaded by ORMLite already matches the database, so persist has nothing to write
        // until a field changes.
        _persisted.set(true);
    }

    public FilteredCollectionData(CollectionDescriptor collectionDescriptor) {
        _id = FilteredCollection.generateId(collectionDescriptor);
        // _persisted stays false here, so the first persist inserts the new row.
        _localStorageId = UUID.randomUUID().toString();

        // Without a response, both the hash and the map stay null; with one, the map object is
        // kept by reference, not copied.
        if (collectionDescriptor.contentVisibilityResponse != null) {
            _visibilityHash = collectionDescriptor.contentVisibilityResponse.hash;
            _visibilityMap = collectionDescriptor.contentVisibilityResponse.contentVisibilityMap;
        }
    }

    @Override
    public void postConstruct() {
        _hasPostConstructed = true;

        // A failure to obtain the DAO is logged and swallowed, leaving the instance out of the
        // cache.
        try {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(FilteredCollectionData.class, _id, this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a FilteredCollectionData to the ModelObjectCache");
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void persist() throws SQLException {
        // getAndSet claims the write: of two threads calling persist on a dirty object, only the
        // one that reads false writes, and the other returns at once.
        if (!_persisted.getAndSet(true)) {
            try {
                synchronized (DATABASE_LOCK) {
                    getDao().createOrUpdate(this);
                }
            } catch (SQLException e) {
                // Marking the object dirty again lets the next persist retry the write.
                _persisted.set(false);
                throw e;
            }
            DpsLog.d(DpsLogCategory.DATABASE, "FilteredCollectionData %s persisted.", _id);
        }
    }

    /**
     * The id of the FilteredCollection this data belongs to.
     */
    public synchronized String getCollectionId() {
        return _id;
    }

    public synchronized String getLocalStorageId() {
        return _localStorageId;
    }

    public synchronized void setLocalStorageId(String localStorageId) {
        // A null-safe comparison: null against null, or "a" against "a", counts as no change and
        // leaves the persisted flag alone.
        if (localStorageId == null ? _localStorageId != null : !localStorageId.equals(_localStorageId)) {
            _localStorageId = localStorageId;
            _persisted.set(false);
        }
    }

    public synchronized long getLastAccessedTime() {
        return _lastAccessedTime;
    }

    public synchronized void setLastAccessedTime(long lastAccessedTime) {
        if (_lastAccessedTime != lastAccessedTime) {
            _lastAccessedTime = lastAccessedTime;
            _persisted.set(false);
        }
    }

    public synchronized int getPinState() {
        return _pinState;
    }

    public synchronized void setPinState(int pinState) {
        if (_pinState != pinState) {
            _pinState = pinState;
            _persisted.set(false);
        }
    }

    /**
     * Without a stored root, the default is the collection's own directory (named by the local
     * storage id) in the app's external files directory, as for DynamicContent.
     */
    public synchronized File getRoot() {
        if (_root == null && _localStorageId != null) {
            _root = new File(MainApplication.getAppContext().getExternalFilesDir(null), _localStorageId);
            // The computed default becomes a field value that has not been stored yet, so it is
            // marked dirty and the next persist saves it.
            _persisted.set(false);
        }
        return _root;
    }

    public synchronized void setRoot(File root) {
        if (root == null ? _root != null : !root.equals(_root)) {
            _root = root;
            _persisted.set(false);
        }
    }

    /**
     * Without a stored temp root, the default is the collection's own directory in the external
     * cache directory, or the internal one when there is no external storage.
     */
    public synchronized File getTempRoot() {
        if (_tempRoot == null && _localStorageId != null) {
            File cache = MainApplication.getAppContext().getExternalCacheDir();
            // getExternalCacheDir returns null when external storage is unavailable, in which case
            // the internal cache dir is used instead.
            if (cache == null) {
                cache = MainApplication.getAppContext().getCacheDir();
            }
            _tempRoot = new File(cache, _localStorageId);
            _persisted.set(false);
        }
        return _tempRoot;
    }

    public synchronized void setTempRoot(File tempRoot) {
        if (tempRoot == null ? _tempRoot != null : !tempRoot.equals(_tempRoot)) {
            _tempRoot = tempRoot;
            _persisted.set(false);
        }
    }

    public synchronized int getDownloadFlags() {
        return _downloadFlags;
    }

    public synchronized void setDownloadFlags(int downloadFlags) {
        if (_downloadFlags != downloadFlags) {
            _downloadFlags = downloadFlags;
            _persisted.set(false);
        }
    }

    public synchronized String getVisibilityHash() {
        return _visibilityHash;
    }

    /**
     * Returns the stored map itself, so changes a caller makes to it are not seen by persist as a
     * change.
     */
    public synchronized HashMap<String, Boolean> getVisibilityMap() {
        return _visibilityMap;
    }

    @Override
    public String toString() {
        // hashCode is not overridden here, so two instances with the same id print differently.
        return "[FilteredCollectionData " + _id + " -- " + hashCode() + "]";
    }
}
