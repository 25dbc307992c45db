/*
 * Persisted account record holding a title, permissions and a list of publications, stored through
 * an ORMLite DAO that is created lazily from a statically injected PersistenceManager. After
 * loading, postConstruct registers the object in the model cache and subscribes to each
 * publication's logo signal. A logo change clears the persisted flag, so the next persist or
 * backgroundPersist writes the row again. Writes from all instances are serialized by
 * DATABASE_LOCK.
 */
package com.elretor.destinations.model.preflight;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.persistence.ModelObjectCache;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.persistence.Persistent;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Class used to store an eds master account object within Preflight.
 */
@DatabaseTable
public class MasterAccount implements Persistent, Comparable<MasterAccount> {

    //region Static Fields

    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Shared by every instance; stays null until the first getDao call.
     */
    static Dao<MasterAccount, String> _dao = null;
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Gets the DAO for this {@link com.elretor.destinations.model.preflight.MasterAccount}.
     * The DAO is created on first use and cached afterwards.
     * @return The DAO to use to access this type.
     * @throws java.sql.SQLException
     */
    public static Dao<MasterAccount, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(MasterAccount.class);
        }
        return _dao;
    }

    //endregion

    //region Fields

    @DatabaseField(id = true, columnName = "id")
    private String _id;

    @DatabaseField(columnName = "title")
    private String _title;

    /**
     * Stored as a serialized Java blob, so each publication is written and read through
     * PreflightPublication's custom writeObject and readObject.
     */
    @DatabaseField(columnName = "permissions", dataType = DataType.SERIALIZABLE)
    private ArrayList<String> _permissions;

    @DatabaseField(columnName = "publications", dataType = DataType.SERIALIZABLE)
    private ArrayList<PreflightPublication> _publications;

    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();
    private boolean _hasPostConstructed = false;
    /**
     * True while the stored row is current; persist skips the database write while it is set, and
     * the logo handler clears it.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    @Inject
    BackgroundExecutor _executor;

    //endregion

    /**
     * Required empty constructor.
     */
    public MasterAccount() {

    }

    public MasterAccount(String id, String title, ArrayList<String> permissions, ArrayList<PreflightPublication> publications) {
        _id = id;
        _title = title;
        _permissions = permissions;
        _publications = publications;
    }

    //region Persistent Methods

    @Override
    public void postConstruct() {
        // Set first so shouldPostConstruct returns false even if the cache insert below fails.
        _hasPostConstructed = true;
        // silentPut places this instance in the DAO's object cache under _id; the loop that
        // follows expects _publications to be non-null.
        try {
            ((ModelObjectCache) MasterAccount.getDao().getObjectCache()).silentPut(MasterAccount.class, _id, this);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an MasterAccount to the ModelObjectCache");
        }
        // register to listen for publication logo changes
        for (PreflightPublication pub : _publications)
            pub.getLogoChangedSignal().add(_publicationsChangedHandler);
    }

    @Override
    public boolean shouldPostConstruct() {
        return !_hasPostConstructed;
    }

    @Override
    public void persist() throws SQLException {
        _readLock.lock();
        try {
            // getAndSet claims the write atomically, so of two concurrent callers only one reaches
            // the DAO; an instance marked unpersisted is never written.
            if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
                synchronized (DATABASE_LOCK) {
                    try {
                        MasterAccount.getDao().createOrUpdate(this);
                    } catch (SQLException e) {
                        // Clears the claim so a later persist retries instead of treating the
                        // failed write as done.
                        _persisted.set(false);
                        throw e;
                    }
                }
                DpsLog.d(DpsLogCategory.DATABASE, "%s %s@%x persisted.", getClass().getSimpleName(), _id,
                        hashCode());
            }
        } finally {
            _readLock.unlock();
        }
    }

    public void backgroundPersist() {
        // Runs persist on the background executor; a SQLException is logged and not rethrown, so
        // callers get no failure signal.
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist account [%s]", MasterAccount.this);
                }
            }
        });
    }

    //endregion

    //region Object Methods

    @Override
    public int compareTo(MasterAccount another) {
        // Case-insensitive order by title, so "alpha" sorts before "Beta"; a null title on either
        // side throws.
        return _title.compareToIgnoreCase(another._title);
    }

    //endregion

    //region Accessors

    public String getTitle() {
        return _title;
    }

    public List<String> getPermissions() {
        return _permissions;
    }

    public List<PreflightPublication> getPublications() {
        return _publications;
    }

    //endregion

    //region Callbacks

    private final Signal.Handler<String> _publicationsChangedHandler = new Signal.Handler<String>() {
        @Override
        public void onDispatch(String data) {
            // Any logo change on a subscribed publication marks the account dirty without writing;
            // the stored blob only catches up on the next persist.
            _persisted.set(false);
        }
    };

    //endregion
}
