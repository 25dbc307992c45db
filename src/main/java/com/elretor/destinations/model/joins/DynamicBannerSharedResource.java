/*
 * Persists a DynamicBanner's shared Resource in its own table, reusing the state and constructor
 * of DynamicContentSharedResource. The class keeps its own static DAO, created on the first getDao
 * call from the injected PersistenceManager, and its own DATABASE_LOCK. persist writes through
 * these using the inherited read lock and the _persisted and _unpersisted flags.
 */
package com.elretor.destinations.model.joins;

import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.vo.Resource;
import com.elretor.destinations.persistence.PersistenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

@DatabaseTable
public class DynamicBannerSharedResource extends
        DynamicContentSharedResource {
    @Inject @SuppressWarnings("unused")
    static PersistenceManager _persistenceManager;

    /** Local database dao */
    static Dao<DynamicBannerSharedResource, Integer> _dao = null;

    /**
     * The Lock used to serialize access to the database by a single entity
     * (this entity only)
     */
    public static final Object DATABASE_LOCK = new Object();

    public static Dao<DynamicBannerSharedResource, Integer> getDao()
            throws SQLException {
        // Created once and cached; a SQLException from createDao leaves _dao null, so a later call
        // tries again.
        if (_dao == null) {
            _dao = _persistenceManager.createDao(DynamicBannerSharedResource.class,
                    Integer.class);
        }
        return _dao;
    }

    /**
     * Used by the ORM when loading rows and by the Dagger adapter's get.
     */
    DynamicBannerSharedResource() {
    }

    public DynamicBannerSharedResource(final DynamicBanner aDynamicBanner,
            final Resource aResource,
            final UnversionedReference<SharedResource> aUnversionedSharedResource) {
        super(aDynamicBanner, aResource, aUnversionedSharedResource);
    }

    @Override
    public void persist()
            throws SQLException {
        _readLock.lock();
        try {
            // Writes only when the flag was clear and the row was not unpersisted; a failed write
            // restores the dirty flag, so the next persist retries.
            if (!_persisted.getAndSet(true)
                    && !_unpersisted.get()) {
                synchronized (DATABASE_LOCK) {
                    try {
                        getDao().createOrUpdate(this);
                    } catch (SQLException e) {
                        _persisted.set(false);
                        throw e;
                    }
                }
            }
        } finally {
            _readLock.unlock();
        }
    }
}
