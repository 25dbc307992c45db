/*
 * Joins a stable entity id to two versions of an entity: the current one the app shows and the
 * latest one the server reports, stored as an ORMLite row with foreign references. setLatest
 * records a new server version and, depending on the auto-update flags, either promotes it at once
 * through update or only signals it; update copies latest into current. Each stored change clears
 * _persisted and is followed by backgroundPersist, whose persist writes the row on the
 * BackgroundExecutor under the read lock. Field state is guarded by one ReentrantReadWriteLock,
 * the lazy foreign loads by their own monitors, and update checks are created or reused under
 * _updateCheckLock.
 */
package com.elretor.destinations.model.joins;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationOwner;
import com.elretor.destinations.operation.OperationOwnerDelegate;
import com.elretor.destinations.operation.update.EntityUpdateCheckOperation;
import com.elretor.destinations.persistence.ModelObjectCache;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.persistence.Persistent;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

@DatabaseTable
public class UnversionedReference<T extends Entity>
        implements OperationOwner, Persistent
{
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Shared by all instances and created on the first getDao call.
     */
    static Dao<UnversionedReference, String> _dao = null;
    /**
     * Held around every createOrUpdate, so rows from all instances are written one at a time.
     */
    static public final Object DATABASE_LOCK = new Object();

    /**
     * Needs the static injection of _persistenceManager to have run first; later calls return the
     * dao already created.
     */
    public static Dao<UnversionedReference, String> getDao()
            throws SQLException
    {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(UnversionedReference.class);
        }

        return _dao;
    }

    /**
     * Null until postConstruct creates it, so any setter that dispatches a change needs
     * postConstruct to have run first.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<UnversionedReference<T>>>> _changedSignal;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    OperationFactory _operationFactory;

    @Inject
    SignalFactory _signalFactory;

    @DatabaseField(columnName = "entityId", id = true)
    protected String _id;

    /**
     * ORMLite stores only the foreign id in this column, so a row read back holds a stub that
     * getCurrent replaces with a full query.
     */
    @DatabaseField(columnName = "currentVersion", foreign = true)
    private T _currentVersion;

    @DatabaseField(columnName = "latestVersion", foreign = true)
    private T _latestVersion;

    @DatabaseField(
        columnName = "tryAutoUpdate"
    )
    private boolean _tryAutoUpdate;

    @DatabaseField(
        columnName = "forceAutoUpdate"
    )
    private boolean _forceAutoUpdate = false;

    /**
     * Not a database column, so it and the timestamp below start from their defaults each time a
     * row is read back.
     */
    private boolean _tryAutoVisibilityUpdate = false;

    private long _visibilityExpireTimestamp = -1;

    private boolean _hasPostConstructed = false;

    /**
     * Setters take the write lock, getters and persist the read lock; a thread holding the write
     * lock may also take the read lock, which lets setLatest call getCurrent, getLatest and update
     * inside its own critical section.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * False means the field may still hold the foreign-id stub; each flag is also the monitor for
     * its own lazy load.
     */
    private final AtomicBoolean _hasLoadedCurrent = new AtomicBoolean(false);
    private final AtomicBoolean _hasLoadedLatest = new AtomicBoolean(false);

    /**
     * False marks changes not yet written; setters clear it and persist sets it again.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);
    /**
     * Keeps two callers from both creating an update check operation.
     */
    protected final Object _updateCheckLock = new Object();


    private final boolean _shouldPersist;

    /**
     * ORMLite and the injection adapter build objects through this constructor; a row read back
     * starts as already persisted, while the unset load flags make getCurrent and getLatest fetch
     * the full entities on first use.
     */
    UnversionedReference() {
        _persisted.set(true);
        _shouldPersist = true;
    }

    /**
     * Current and latest start as the same object, so canUpdate is false until setLatest brings a
     * different one; _persisted keeps its false default, so the first persist writes the row.
     */
    public UnversionedReference(final String entityId, final T resource) {
        _id = entityId;

        _currentVersion = resource;
        _latestVersion = resource;
        _tryAutoUpdate = false;
        _forceAutoUpdate = false;
        _tryAutoVisibilityUpdate = false;

        _shouldPersist = assignShouldPersist();

        _hasLoadedCurrent.set(true);
        _hasLoadedLatest.set(true);
    }

    /**
     * Gives false only when the current version is a Collection whose isSearch is true; a null or
     * non-Collection entity gives true.
     */
    private boolean assignShouldPersist()
    {
        // Search collections are not persisted.
        return !(_currentVersion instanceof Collection) || !((Collection)_currentVersion).isSearch();
    }

    public String getEntityId() {
        _readLock.lock();
        try {
            return _id;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Return the Entity that is considered the Current version to the application
     */
    public T getCurrent()
    {
        // The monitor lets one thread run the query at a time, and getAndSet makes it run at most
        // once: if the query throws, the flag stays true and the stub is kept; a null current just
        // sets the flag.
        synchronized (_hasLoadedCurrent)
        {
            if (!_hasLoadedCurrent.getAndSet(true) && _currentVersion != null)
            {
                try {
                    @SuppressWarnings("unchecked")
                    final T queried = (T)Entity.queryForId(_currentVersion.getId(), _currentVersion.getType());
                    _currentVersion = queried;
                } catch (final SQLException e) {
                    DpsLog.e(
                        DpsLogCategory.DATABASE,
                        e,
                        "Failed to load the current version from Database"
                    );
                }
            }
        }

        // The read lock is taken only after the load, so the query never runs while holding the
        // read-write lock.
        _readLock.lock();
        try {
            return _currentVersion;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Return the Entity that represents the Latest version that the server knows about
     */
    public T getLatest() {
        // Same once-only lazy load as getCurrent, applied to the latest version.
        synchronized (_hasLoadedLatest)
        {
            if (!_hasLoadedLatest.getAndSet(true) && _latestVersion != null)
            {
                try {
                    @SuppressWarnings("unchecked")
                    final T queried = (T)Entity.queryForId(_latestVersion.getId(), _latestVersion.getType());
                    _latestVersion = queried;
                } catch (final SQLException e) {
                    DpsLog.e(
                        DpsLogCategory.DATABASE,
                        e,
                        "Failed to load the latest version from Database"
                    );
                }
            }
        }

        _readLock.lock();
        try {
            return _latestVersion;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Get the auto update flag.  If true, the entity represented by this joining object should be
     * out of date, i.e., the latest version of the entity on the server has been updated.
     *
     * @return true if the corresponding entity should be checked for updates.
     */
    public boolean shouldTryAutoUpdate() {
        _readLock.lock();
        try {
            return _tryAutoUpdate;
        } finally {
            _readLock.unlock();
        }

    }

    public void setTryAutoUpdate(final boolean tryAutoUpdate) {
        boolean changed = false;

        _writeLock.lock();
        try {
            // Only a real change marks the row dirty and is signalled; setting the same value does
            // nothing.
            if (_tryAutoUpdate != tryAutoUpdate) {
                _tryAutoUpdate = tryAutoUpdate;
                changed = true;
                _persisted.set(false);
            }
        } finally {
            _writeLock.unlock();
        }

        // Dispatched after the write lock is released; the old value is the opposite of the new
        // one, since a change happened.
        if (changed) {
            _changedSignal.dispatch(PropertyChange.createList(
                this,
                "tryAutoUpdate",
                !tryAutoUpdate,
                tryAutoUpdate
            ));
        }
    }

    /**
     * Get the auto update flag.  If true, the entity represented by this joining object should be
     * updated whether it is visible or not
     *
     * @return true if the corresponding entity should be checked for updates.
     */
    public boolean shouldForceAutoUpdate() {
        _readLock.lock();
        try {
            return _forceAutoUpdate;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Ignored when the current entity is sideloaded, while a null current still allows it; no
     * signal is sent, and the row is marked dirty even when the value is unchanged.
     */
    public void setForceAutoUpdate(final boolean forceAutoUpdate) {
        final T current = getCurrent();
        if (current == null || !current.isSideloaded()) {
            _writeLock.lock();
            _forceAutoUpdate = forceAutoUpdate;
            _persisted.set(false);
            _writeLock.unlock();
        }
    }

    /**
     * Get the auto update flag.  If true, the entity represented by this joining object should be
     * checked for visibility updates
     *
     * @return true if the corresponding entity should be checked for visibility updates.
     */
    public boolean shouldTryAutoVisibilityUpdate()
    {
        _readLock.lock();
        try {
            return _tryAutoVisibilityUpdate;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * No signal is sent for this flag, unlike setTryAutoUpdate.
     */
    public void setTryAutoVisibilityUpdate(boolean tryAutoVisibilityUpdate) {
        _writeLock.lock();
        _tryAutoVisibilityUpdate = tryAutoVisibilityUpdate;
        _persisted.set(false);
        _writeLock.unlock();
    }

    public Signal<List<PropertyChange<UnversionedReference<T>>>> getChangedSignal()
    {
        return _changedSignal;
    }

    /**
     * True when getCurrent and getLatest are not equal by equals; both lazy loads run first if
     * still pending.
     */
    public boolean canUpdate()
    {
        return !getCurrent().equals(getLatest());
    }

    public long getVisibilityExpireTimestamp()
    {
        _readLock.lock();
        try {
            return _visibilityExpireTimestamp;
        } finally {
            _readLock.unlock();
        }
    }

    /**
     * Updates the Current resource to be the instance stored in the Latest member, if the Latest member
     * is different.  If the current resource is indeed changed, the persisted field will
     * be marked as false such that, upon persisting, it will be stored to the db.
     */
    public void update(final boolean userAcknowledged)
    {
        // Without user acknowledgement, a Collection current version is advanced only when
        // isPinStateSet(NONE) is true; otherwise update returns and both versions stay as they
        // are.
        if (!userAcknowledged && (_currentVersion instanceof Collection))
        {
            if (!((FilteredCollection)_currentVersion)
                .isPinStateSet(FilteredCollection.PinState.NONE))
            {
                return;
            }
        }

        _writeLock.lock();
        try {
            // canUpdate's getters take the read lock while this thread holds the write lock, which
            // the reentrant lock allows.
            if (canUpdate())
            {
                T prev = _currentVersion;
                _currentVersion = _latestVersion;
                _persisted.set(false);
                _changedSignal.dispatch(PropertyChange.createList(
                    this,
                    "currentVersion",
                    prev,
                    _currentVersion
                ));
                // The queued persist needs the read lock, so on another thread it waits until this
                // write lock is released and then sees the new current version.
                backgroundPersist();
            }
        } finally {
            _writeLock.unlock();
        }
    }

    public void setLatest(final T latest) {

        _writeLock.lock();
        try {

            // Nothing happens when the new version equals the present latest and has the same self
            // href; a differing href alone still counts as a change.
            if (!latest.equals(getLatest()) || !Objects.equals(latest.getSelfHref(), getLatest().getSelfHref()))
            {
                // prev is the previous latest. In the shell branch prevCurrent is reported as the
                // old current version.
                final T prev = getLatest();
                final T prevCurrent = getCurrent();

                _latestVersion = latest;
                _persisted.set(false);
                // When the stored current is only a shell and the new latest is not, current is
                // replaced directly, skipping update's pin check, and the pending auto-update
                // flags are cleared.
                if (!getLatest().isShell() && getCurrent().isShell())
                {
                    _currentVersion = _latestVersion;
                    setUpdateCompleted();
                    _changedSignal.dispatch(PropertyChange.createList(
                        this,
                        "currentVersion",
                        prevCurrent,
                        _currentVersion
                    ));
                }
                else
                {
                    // && binds tighter than ||, so tryAutoUpdate counts only for entities that are
                    // not SharedResource, while the visibility or force flag alone is enough.
                    // Example: a SharedResource with only tryAutoUpdate set falls to the
                    // latestVersion signal and is not promoted.
                    if (_tryAutoVisibilityUpdate || _forceAutoUpdate
                        || !(_currentVersion instanceof SharedResource) && _tryAutoUpdate)
                    {
                        // update(true) skips the pin-state check that update(false) applies to
                        // collections, and takes the write lock again re-entrantly.
                        setUpdateCompleted();
                        update(true);
                    }
                    else
                    {
                        _changedSignal.dispatch(PropertyChange.createList(
                            this,
                            "latestVersion",
                            prev,
                            _latestVersion
                        ));
                    }

                }

                // Runs in every branch; when update already queued a write, whichever persist runs
                // later finds _persisted true and writes nothing.
                backgroundPersist();
            }
        } finally {
            _writeLock.unlock();
        }
    }

    /**
     * Not a database column, so the row is not marked dirty and the value is lost when the row is
     * read back.
     */
    public void setVisibilityExpireTimestamp(long timestamp)
    {
        _writeLock.lock();

        _visibilityExpireTimestamp = timestamp;

        _writeLock.unlock();
    }

    /**
     * Passes false for both flags, which only the FilteredCollection branch uses.
     */
    public EntityUpdateCheckOperation checkForUpdate()
    {
        return checkForUpdate(false, false);
    }

    public EntityUpdateCheckOperation checkForUpdate(final boolean isTopLevelCollection, final boolean forceVisibilityCheck)
    {
        synchronized (_updateCheckLock) {
            // Any EntityUpdateCheckOperation already registered with this owner is returned as is,
            // and the new arguments are then ignored.
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> operation : operations.values()) {
                if (operation instanceof EntityUpdateCheckOperation) {
                    return (EntityUpdateCheckOperation)operation;
                }
            }

            final Operation operation;
            // The operation type follows the current entity's class, testing Publication first;
            // each getCurrent call may trigger the lazy load.
            if (getCurrent() instanceof Publication) {
                operation = _operationFactory.createPublicationUpdateCheckOperation(
                    (UnversionedReference<Publication>) (UnversionedReference) this
                );
            } else if (getCurrent() instanceof FilteredCollection) {
                operation = _operationFactory.createCollectionUpdateCheckOperation(
                    (UnversionedReference<FilteredCollection>) (UnversionedReference) this,
                    isTopLevelCollection,
                    forceVisibilityCheck
                );
            } else {
                operation = _operationFactory.createEntityUpdateCheckOperation(this);
            }

            try {
                // A DoubleStartException is only logged, and the operation is still returned to
                // the caller.
                operation.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.e(
                    DpsLogCategory.OPERATIONS,
                    e,
                    "Unexpected DoubleStartException"
                );
            }

            return (EntityUpdateCheckOperation) operation;
        }
    }

    /**
     * Only a FilteredCollection current version gets a visibility check; any other type yields
     * null. The operation is resumed rather than started, and may be an update check that is
     * already registered.
     */
    public EntityUpdateCheckOperation checkForVisibility()
    {
        synchronized (_updateCheckLock) {
            final EntityUpdateCheckOperation operation;
            if (getCurrent() instanceof FilteredCollection)
            {
                operation = getOrCreateCollectionVisibilityCheckOperation();
                operation.resume();
                return operation;
            }

            return null;
        }
    }

    /**
     * Re-enters _updateCheckLock, which the caller already holds; any registered update check, of
     * whatever kind, is reused instead of creating a visibility check.
     */
    private EntityUpdateCheckOperation getOrCreateCollectionVisibilityCheckOperation() {
        synchronized (_updateCheckLock) {
            Map<String, Operation<?>> operations = getCurrentOperations();
            for (Operation<?> operation : operations.values()) {
                if (operation instanceof EntityUpdateCheckOperation) {
                    return (EntityUpdateCheckOperation)operation;
                }
            }

            return _operationFactory.createCollectionVisibilityCheckOperation(
                    (UnversionedReference<FilteredCollection>) (UnversionedReference) this
            );
        }
    }


    /**
     * Each stored auto-update flag that was set is cleared, signalled with true as its old value,
     * and marks the row dirty; the visibility flag is cleared without a signal or a dirty mark.
     */
    public void setUpdateCompleted() {
        _writeLock.lock();
        try {
            if (_tryAutoUpdate) {
                _tryAutoUpdate = false;
                _changedSignal.dispatch(PropertyChange.createList(
                    this,
                    "tryAutoUpdate",
                    true,
                    _tryAutoUpdate
                ));
                _persisted.set(false);
            }
            if (_forceAutoUpdate) {
                _forceAutoUpdate = false;
                _changedSignal.dispatch(PropertyChange.createList(
                        this,
                        "forceAutoUpdate",
                        true,
                        _forceAutoUpdate
                ));
                _persisted.set(false);
            }
            if (_tryAutoVisibilityUpdate) {
                _tryAutoVisibilityUpdate = false;
            }
        } finally {
            _writeLock.unlock();
        }
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void postConstruct() {
        // Set first, so shouldPostConstruct reports false even if the later steps fail.
        _hasPostConstructed = true;

        _changedSignal = _signalFactory.createSignal();

        try {
            @SuppressWarnings("unchecked")
            final ModelObjectCache cache = (ModelObjectCache)getDao().getObjectCache();
            // Registers this instance in the DAO's object cache under its entity id, so queries
            // for that id can return this same object.
            cache.silentPut(UnversionedReference.class, getEntityId(), this);
        } catch (final SQLException e) {
            DpsLog.e(
                DpsLogCategory.DATABASE,
                e,
                "Failed to add an UnversionedReference to the ModelObjectCache"
            );
        }

        // A new reference still has _persisted false, so this write stores its row; a row read
        // back starts persisted, so the write is skipped.
        backgroundPersist();
    }

    @Override
    public void persist() throws SQLException {
        // Search collections return here on every call, so they never reach the database.
        if (!_shouldPersist)
        {
            return;
        }

        // The read lock blocks setters during the write, so the stored fields stay consistent. The
        // dirty flag is cleared before the write and set again if the write throws an
        // SQLException, so a later persist retries it.
        _readLock.lock();
        try {

            // getAndSet runs first, so when _unpersisted is set, a dirty object is still marked
            // clean and nothing is written.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (DATABASE_LOCK)
                {
                    try {
                        getDao().createOrUpdate(this);
                    } catch (final SQLException e) {
                        _persisted.set(false);
                        throw e;
                    }
                }

                DpsLog.d(
                    DpsLogCategory.DATABASE,
                    "%s %s@%x persisted.",
                    getClass().getSimpleName(),
                    _id,
                    hashCode()
                );
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void backgroundPersist()
    {
        // An SQLException is only logged on the executor; the caller of backgroundPersist is never
        // told.
        _executor.execute(new Runnable()
        {
            @Override
            public void run() {
                try {
                    persist();
                } catch (final SQLException e) {
                    DpsLog.e(
                        DpsLogCategory.DATABASE,
                        e,
                        "Unable to persist content [%s]",
                        UnversionedReference.this
                    );
                }
            }
        });
    }

    /**
     * Operations registered through registerOperation, keyed by string; the update-check methods
     * scan these for one already registered.
     */
    public Map<String, Operation<?>> getCurrentOperations() {
        return _operationOwnerDelegate.getCurrentOperations();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(final Operation<?> operation) {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(final Operation<?> operation) {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(final ModificationKey key) {
        return _operationOwnerDelegate.validateKey(key);
    }
}
