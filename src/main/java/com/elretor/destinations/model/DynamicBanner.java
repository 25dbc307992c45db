/*
 * Maps banner dynamic content to a database table with ORMLite and builds it from a
 * DynamicBannerDescriptor whose "folio" link gives the manifest href. A single static DAO, created
 * lazily from the statically injected PersistenceManager, backs getInternalDao, and postConstruct
 * puts each instance into that DAO's object cache. updateWith merges a new descriptor under the
 * write lock, gathers changes from the superclass, the folio href and the calculated values, and
 * dispatches them once after unlocking. getSharedResources queries the banner's shared resources
 * on its first call and returns the held list afterwards.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.enums.AccessState;
import com.elretor.destinations.model.joins.DynamicBannerSharedResource;
import com.elretor.destinations.model.joins.DynamicContentSharedResource;
import com.elretor.destinations.model.vo.DynamicBannerDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.model.vo.LinkDescriptor;
import com.elretor.destinations.persistence.ModelObjectCache;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import javax.inject.Inject;

@DatabaseTable
public class DynamicBanner extends DynamicContent<DynamicBanner> {
	@Inject @SuppressWarnings("NullableProblems")  // Dependency Injection
    static PersistenceManager _persistenceManager;

	static Dao<DynamicBanner, String> _dao = null;

	/**
	 * Creates the DAO on the first call and reuses it on later calls; _persistenceManager must
	 * already be injected, or the first call throws a NullPointerException.
	 */
	public static Dao<DynamicBanner, String> getDao() throws SQLException {
		if (null == _dao) {
			_dao = _persistenceManager.createDao(DynamicBanner.class, DynamicBanner.class.getSimpleName());
		}

		return _dao;
	}

	/**
	 * One lock shared by all banners and returned by getDatabaseLock.
	 */
	public final static Object DATABASE_LOCK = new Object();

	@Inject
	EntityDeliveryServiceParser _entityParser;

	/**
	 * Used by the injection adapter's get, which injects the fields afterwards.
	 */
	DynamicBanner() {
	}

	public DynamicBanner(DynamicBannerDescriptor dynamicBannerDescriptor) {
		super(dynamicBannerDescriptor);
		// Every banner built from a descriptor starts with FREE access.
		_accessState = AccessState.FREE;

		if (null != dynamicBannerDescriptor.links) {
			Map<String, LinkDescriptor> links = dynamicBannerDescriptor.links;

			// Only the "folio" link is read; if there are no links or no folio entry,
			// _manifestHref stays unset.
			if (links.containsKey("folio")) {
				_manifestHref = links.get("folio").href;
			}
		}
	}

	@Override
	public void postConstruct() {
		super.postConstruct();

		try {
			ModelObjectCache cache = (ModelObjectCache) getInternalDao()
					.getObjectCache();
			// If this fails, the SQLException is logged and postConstruct still returns normally.
			cache.silentPut(DynamicBanner.class, getId(), this);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e,
					"Failed to add a DynamicContent to the ModelObjectCache");
		}
	}

    @Override
	protected Dao<DynamicBanner, String> getInternalDao() throws SQLException {
		return getDao();
	}

    @Override
	public String getType() {
		return "DynamicBanner";
	}

	@Override
	protected Object getDatabaseLock() {
		return DATABASE_LOCK;
	}

	@Override
	public EntityDescriptor jsonToDescriptor(InputStream json)
			throws EntityDeliveryServiceParserException {
		return _entityParser.parseDynamicBanner(json);
	}

	@Override
	public List<PropertyChange<DynamicBanner>> updateWith(ModificationKey key,
			Object caller, EntityDescriptor desc, boolean suppressChangeSignal) {
		// Other descriptor types are rejected before the lock is taken.
		if (!(desc instanceof DynamicBannerDescriptor)) {
			throw new IllegalArgumentException(
					"You must provide a DynamicBannerDescriptor to update a DynamicBanner");
		}

		DynamicBannerDescriptor dynamicBannerDescriptor = (DynamicBannerDescriptor) desc;

		_writeLock.lock();

		// Created before the try so that finally can test it even if super.updateWith throws.
		List<PropertyChange<DynamicBanner>> changeList = new ArrayList<>();

        try {
			// Pass true here. We will defer dispatching the signals until after our
			// calculated
			// values that could be based on the update have changed.
			changeList = super.updateWith(key, caller, desc, true);

			// Calculated values are captured before the href changes, so getCalculatedChanges can
			// report the ones this update altered.
			Queue<Object> calculatedPropertyValues = getCalculatedPropertyValues();

			if (null != dynamicBannerDescriptor.links) {
				Map<String, LinkDescriptor> links = dynamicBannerDescriptor.links;

				if (links.containsKey("folio")) {
					String href = links.get("folio").href;

					// Example: an old href "a" and a new href "b" add a manifestHref change from
					// "a" to "b"; equal hrefs add nothing.
					if (!href.equals(_manifestHref)) {
						changeList.add(new PropertyChange<>(this,
								"manifestHref", _manifestHref, href, caller));
						_manifestHref = href;
					}
				}
			}

			changeList.addAll(getCalculatedChanges(calculatedPropertyValues,
					caller));

			if (!changeList.isEmpty()) {
				// Any change marks the banner as not yet persisted.
				_persisted.set(false);
			}
		} finally {
			_writeLock.unlock();

			// Dispatch comes after the unlock, so listeners run without holding the write lock;
			// callers that pass true must dispatch the returned list themselves.
			if (!changeList.isEmpty() && !suppressChangeSignal) {
				_changedSignal.dispatch(changeList);
			}
		}

		return changeList;
	}

	@Override
	public String toString() {
		return "[DynamicBanner " + getId() + " -- " + hashCode() + "]";
	}

	@Override
	public List<DynamicContentSharedResource> getSharedResources() {
		synchronized (_haveLoadedSharedResources) {
			// getAndSet sets the flag before the query runs, so the query runs at most once; after
			// a SQLException the list stays as it was and the query is not run again.
			if (!_haveLoadedSharedResources.getAndSet(true)) {
				try {
					synchronized (DynamicBannerSharedResource.DATABASE_LOCK) {
						_sharedResources.addAll(DynamicBannerSharedResource
								.getDao().queryBuilder().where()
								.eq("dynamicContent", this).query());
					}
				} catch (SQLException e) {
					DpsLog.e(DpsLogCategory.DATABASE, e,
							"Failed to load DynamicBannerSharedResource from Database");
				}
			}
		}

		_readLock.lock();
		try {
			// Returns the held list itself, not a copy.
			return _sharedResources;
		} finally {
			_readLock.unlock();
		}
	}
}
