/*
 * Each query takes the DATABASE_LOCK of its table's class around the DAO work and binds values
 * with SelectArg. Errors are logged and replaced by a fallback, which is null for some methods and
 * an empty list for others, so callers must handle both. FilteredCollections are never read
 * directly: toFilteredCollection turns their FilteredCollectionData rows into objects through the
 * parent Collection. Batch writes go through runInBatch, which calls each element's own persist or
 * unpersist with no outer transaction.
 */
package com.elretor.destinations.utils;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Banner;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.FilteredCollectionData;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.stmt.Where;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Queries and batch writes over the entity tables that do not belong to a single entity: the
 * latest version of an entity by name, the other versions of an entity, purge and pin state, and
 * writing many content and collection elements in one call. Every value goes into the SQL as a
 * parameter.
 */
@Singleton
public class DatabaseUtils {

	/**
	 * Every filtered collection id starts with this prefix, so the LIKE pattern below becomes
	 * "FilteredCollection::::%".
	 */
	private static final String FILTERED_COLLECTION_PREFIX = "FilteredCollection::::";

	/**
	 * Ids ending in this suffix mark filtered collections without a visibility hash. The NOT LIKE
	 * pattern below becomes "%::::NO_HASH".
	 */
	private static final String NO_HASH_SUFFIX = "::::NO_HASH";

	/**
	 * Constructor
	 */
	@Inject
	public DatabaseUtils() {}

	// region Lookups by id

	@SuppressWarnings("unchecked")
	public <T extends Entity> UnversionedReference<T> getUnversionedReference(String entityId) {
		// Looks the reference up by primary key, and a missing row or a database error gives null.
		// The cast does not check that the stored entity is of the caller's T.
		try {
			synchronized (UnversionedReference.DATABASE_LOCK) {
				return (UnversionedReference<T>) UnversionedReference.getDao().queryForId(entityId);
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the UnversionedReference %s", entityId);
			return null;
		}
	}

	/**
	 * The references whose current version is a FilteredCollection filtered by a content
	 * visibility hash.
	 */
	@SuppressWarnings("rawtypes")
	public List<UnversionedReference> getAllUnversionedReferenceCollectionWithHash() {
		try {
			synchronized (UnversionedReference.DATABASE_LOCK) {
				QueryBuilder<UnversionedReference, String> queryBuilder = UnversionedReference.getDao().queryBuilder();
				// An id with the prefix that also ends in ::::NO_HASH is left out. Ids of any
				// other type never match.
				queryBuilder.where()
						.like("currentVersion", new SelectArg(SqlType.STRING, FILTERED_COLLECTION_PREFIX + "%"))
						.and().not().like("currentVersion", new SelectArg(SqlType.STRING, "%" + NO_HASH_SUFFIX));
				return queryBuilder.query();
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the UnversionedReferences of filtered collections");
			return new ArrayList<>();
		}
	}

	/**
	 * A Collection or FilteredCollection by its id ("Type::::...").
	 */
	public Collection getCollection(String id) {
		try {
			// The entity type is the text before the first "::::", so "Collection::::abc" is
			// looked up as type "Collection". The id must not be null.
			Entity<?> entity = Entity.queryForId(id, id.split("::::")[0]);
			// An entity of any other type gives null instead of a cast error.
			return entity instanceof Collection ? (Collection) entity : null;
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the collection %s", id);
			return null;
		}
	}

	public FilteredCollection getFilteredCollection(String id) {
		try {
			// The lookup asks for type FilteredCollection, and a database error gives null.
			return (FilteredCollection) ContentElement.queryById(id, "FilteredCollection");
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the filtered collection %s", id);
			return null;
		}
	}

	/**
	 * The collection elements (in any collection) that show the given collection.
	 */
	public List<CollectionElement> getCollectionElementsWithContentElement(FilteredCollection collection) {
		try {
			synchronized (CollectionElement.DATABASE_LOCK) {
				// Matches on the collection's entityId, not its id, so elements showing any
				// version of it are returned.
				return CollectionElement.getDao().queryBuilder().where()
						.eq("contentElementId", new SelectArg(SqlType.STRING, collection.getEntityId()))
						.query();
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the elements of %s", collection.getId());
			return new ArrayList<>();
		}
	}

	// endregion

	// region Latest by name

	public Article getLatestArticleByName(String name) {
		// Shell articles are allowed by this overload.
		return getLatestArticleByName(name, true);
	}

	/**
	 * @param allowShell whether a shell article may be returned
	 */
	public Article getLatestArticleByName(String name, boolean allowShell) {
		// Holds the Article lock for the whole lookup, including the DAO query inside
		// getLatestByName.
		synchronized (Article.DATABASE_LOCK) {
			return getLatestByName(getArticleDao(), name, allowShell);
		}
	}

	public Banner getLatestBannerByName(String name) {
		synchronized (Banner.DATABASE_LOCK) {
			return getLatestByName(getBannerDao(), name, true);
		}
	}

	public Collection getLatestCollectionByName(String name) {
		synchronized (Collection.DATABASE_LOCK) {
			return getLatestByName(getCollectionDao(), name, true);
		}
	}

	public DynamicBanner getLatestDynamicBannerByName(String name) {
		synchronized (DynamicBanner.DATABASE_LOCK) {
			return getLatestByName(getDynamicBannerDao(), name, true);
		}
	}

	/**
	 * The most recently published row with this name.
	 */
	private <T> T getLatestByName(Dao<T, String> dao, String name, boolean allowShell) {
		// A DAO that could not be created, or a null name, gives null without running a query.
		if (dao == null || name == null) {
			return null;
		}
		try {
			QueryBuilder<T, String> queryBuilder = dao.queryBuilder();
			// Sorts newest published first, so queryForFirst returns the latest of the rows with
			// this name.
			queryBuilder.orderBy("published", false);
			Where<T, String> where = queryBuilder.where().eq("name", new SelectArg(SqlType.STRING, name));
			// When shells are not allowed, only rows with isShell false qualify, so a newer shell
			// is passed over for an older full row.
			if (!allowShell) {
				where.and().eq("isShell", new SelectArg(SqlType.BOOLEAN, false));
			}
			return queryBuilder.queryForFirst();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the latest entity named %s", name);
			return null;
		}
	}

	// endregion

	// region Other versions

	/**
	 * The other stored versions (same entityId, other id) of an article or dynamic banner.
	 */
	public List<DynamicContent> getOtherVersionDynamicContent(DynamicContent dynamicContent) {
		List<DynamicContent> result = new ArrayList<>();
		// Only articles and dynamic banners are searched. Any other DynamicContent, or null, gives
		// an empty list.
		if (dynamicContent instanceof Article) {
			synchronized (Article.DATABASE_LOCK) {
				result.addAll(getOtherVersions(getArticleDao(), dynamicContent.getEntityId(), dynamicContent.getId()));
			}
		} else if (dynamicContent instanceof DynamicBanner) {
			synchronized (DynamicBanner.DATABASE_LOCK) {
				result.addAll(getOtherVersions(getDynamicBannerDao(), dynamicContent.getEntityId(), dynamicContent.getId()));
			}
		}
		return result;
	}

	public List<SharedResource> getOtherVersionSharedResources(SharedResource sharedResource) {
		Dao<SharedResource, String> dao;
		try {
			dao = SharedResource.getDao();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get the SharedResource DAO");
			// Returns null here when the DAO cannot be created, unlike the empty list
			// getOtherVersions returns.
			return null;
		}
		synchronized (SharedResource.DATABASE_LOCK) {
			return getOtherVersions(dao, sharedResource.getEntityId(), sharedResource.getId());
		}
	}

	/**
	 * The stored FilteredCollections of the collection entityId, except excludeId. The list may be
	 * changed by the caller.
	 */
	public List<FilteredCollection> getOtherVersionFilteredCollections(String entityId, String excludeId) {
		List<FilteredCollection> result = new ArrayList<>();
		// A null entityId gives an empty list without a query.
		if (entityId == null) {
			return result;
		}
		List<FilteredCollectionData> rows;
		try {
			synchronized (FilteredCollectionData.DATABASE_LOCK) {
				// The entityId is known only after a row is turned into a FilteredCollection, so
				// every row of the table is loaded and converted.
				rows = FilteredCollectionData.getDao().queryForAll();
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the versions of %s", entityId);
			return result;
		}
		for (FilteredCollectionData row : rows) {
			// excludeId is compared with the row's collection id, so a null excludeId excludes
			// nothing.
			if (row.getCollectionId().equals(excludeId)) {
				continue;
			}
			FilteredCollection collection = toFilteredCollection(row);
			// Rows whose parent collection is missing come back null and are dropped.
			if (collection != null && entityId.equals(collection.getEntityId())) {
				result.add(collection);
			}
		}
		return result;
	}

	/**
	 * Takes no lock itself, because each caller holds its table's lock around the call.
	 */
	private <T> List<T> getOtherVersions(Dao<T, String> dao, String entityId, String excludeId) {
		if (dao == null || entityId == null) {
			return new ArrayList<>();
		}
		try {
			// Selects rows with the same entityId and any id except excludeId. The result has no
			// set order.
			return dao.queryBuilder().where()
					.eq("entityId", new SelectArg(SqlType.STRING, entityId))
					.and().ne("id", new SelectArg(SqlType.STRING, excludeId))
					.query();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the other versions of %s", entityId);
			return new ArrayList<>();
		}
	}

	// endregion

	// region Pin and purge state

	/**
	 * The FilteredCollections whose pin state is not the given one, optionally only those of one
	 * collection entityId.
	 */
	public List<FilteredCollection> getCollectionsWithoutPinState(FilteredCollection.PinState pinState, String orderBy,
			String entityId, boolean ascending) {
		List<FilteredCollection> result = new ArrayList<>();
		try {
			List<FilteredCollectionData> rows;
			synchronized (FilteredCollectionData.DATABASE_LOCK) {
				QueryBuilder<FilteredCollectionData, String> queryBuilder = FilteredCollectionData.getDao().queryBuilder();
				queryBuilder.orderBy(orderBy, ascending);
				// Compares the whole stored pinState value with the mask, not single bits.
				queryBuilder.where().ne("pinState", new SelectArg(SqlType.INTEGER, pinState.mask));
				rows = queryBuilder.query();
			}
			for (FilteredCollectionData row : rows) {
				FilteredCollection collection = toFilteredCollection(row);
				// A null entityId keeps rows of every collection.
				if (collection != null && (entityId == null || entityId.equals(collection.getEntityId()))) {
					result.add(collection);
				}
			}
		} catch (SQLException e) {
			// A query error leaves the list empty, because conversion failures are handled inside
			// toFilteredCollection.
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the collections without pin state %s", pinState);
		}
		return result;
	}

	public List<FilteredCollection> getPurgeInProgressCollections(String orderBy, boolean ascending) {
		// The in-progress and purgeable lists differ only in the boolean passed on, and both use
		// the purge mask.
		return getFilteredCollectionsByPurgeState(FilteredCollection.DownloadPart.PURGE_IN_PROGRESS.mask, true, orderBy, ascending);
	}

	public List<FilteredCollection> getPurgeableCollections(String orderBy, boolean ascending) {
		return getFilteredCollectionsByPurgeState(FilteredCollection.DownloadPart.PURGE_IN_PROGRESS.mask, false, orderBy, ascending);
	}

	public List<Article> getPurgeInProgressArticles(String orderBy, boolean ascending) {
		synchronized (Article.DATABASE_LOCK) {
			// Articles and dynamic banners are matched with the DynamicContent purge mask.
			return getByPurgeState(getArticleDao(), DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask, true, orderBy, ascending);
		}
	}

	public List<Article> getPurgeableArticles(String orderBy, boolean ascending) {
		synchronized (Article.DATABASE_LOCK) {
			return getByPurgeState(getArticleDao(), DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask, false, orderBy, ascending);
		}
	}

	public List<DynamicBanner> getPurgeInProgressDynamicBanners(String orderBy, boolean ascending) {
		synchronized (DynamicBanner.DATABASE_LOCK) {
			return getByPurgeState(getDynamicBannerDao(), DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask, true, orderBy, ascending);
		}
	}

	public List<DynamicBanner> getPurgeableDynamicBanners(String orderBy, boolean ascending) {
		synchronized (DynamicBanner.DATABASE_LOCK) {
			return getByPurgeState(getDynamicBannerDao(), DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask, false, orderBy, ascending);
		}
	}

	public List<SharedResource> getPurgeInProgressSharedResources(String orderBy, boolean ascending) {
		try {
			synchronized (SharedResource.DATABASE_LOCK) {
				return getByPurgeState(SharedResource.getDao(), SharedResource.DownloadPart.PURGE_IN_PROGRESS.mask, true, orderBy, ascending);
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get the SharedResource DAO");
			// Null when the SharedResource DAO cannot be created.
			return null;
		}
	}

	public List<SharedResource> getPurgeableSharedResources(String orderBy, boolean ascending) {
		try {
			synchronized (SharedResource.DATABASE_LOCK) {
				return getByPurgeState(SharedResource.getDao(), SharedResource.DownloadPart.PURGE_IN_PROGRESS.mask, false, orderBy, ascending);
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get the SharedResource DAO");
			return null;
		}
	}

	private List<FilteredCollection> getFilteredCollectionsByPurgeState(int purgeMask, boolean purgeInProgress,
			String orderBy, boolean ascending) {
		List<FilteredCollectionData> rows;
		try {
			synchronized (FilteredCollectionData.DATABASE_LOCK) {
				// Only the query holds the FilteredCollectionData lock. The conversion below runs
				// after that lock is released and takes the Collection lock for each row.
				rows = getByPurgeState(FilteredCollectionData.getDao(), purgeMask, purgeInProgress, orderBy, ascending);
			}
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get the FilteredCollectionData DAO");
			return null;
		}
		// A null from getByPurgeState means a database error and is passed on as null.
		if (rows == null) {
			return null;
		}
		List<FilteredCollection> result = new ArrayList<>();
		for (FilteredCollectionData row : rows) {
			FilteredCollection collection = toFilteredCollection(row);
			if (collection != null) {
				result.add(collection);
			}
		}
		return result;
	}

	/**
	 * Rows whose purge bit is set (purgeInProgress), or rows with something downloaded and the
	 * purge bit clear (purgeable), in the given order. Null on a database error.
	 */
	private <T> List<T> getByPurgeState(Dao<T, String> dao, int purgeMask, boolean purgeInProgress,
			String orderBy, boolean ascending) {
		// A missing DAO gives null, the same result as a query error.
		if (dao == null) {
			return null;
		}
		try {
			QueryBuilder<T, String> queryBuilder = dao.queryBuilder();
			queryBuilder.orderBy(orderBy, ascending);
			Where<T, String> where = queryBuilder.where();
			// Taking a mask of 4 as an example: flags 6 count as in progress. Flags 2 are
			// purgeable, because something is downloaded and bit 4 is clear. Flags 0 match neither
			// case.
			if (purgeInProgress) {
				where.raw("(downloadFlags & ?) <> 0", new SelectArg(SqlType.INTEGER, purgeMask));
			} else {
				where.ne("downloadFlags", new SelectArg(SqlType.INTEGER, 0))
						.and().raw("(downloadFlags & ?) = 0", new SelectArg(SqlType.INTEGER, purgeMask));
			}
			return queryBuilder.query();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to query the purge state");
			return null;
		}
	}

	/**
	 * The FilteredCollection of a stored row, through its parent Collection.
	 */
	private FilteredCollection toFilteredCollection(FilteredCollectionData row) {
		// The row stores the filtered collection's id, and the parent Collection's id is derived
		// from it.
		String collectionId = Collection.getCollectionIdFromFilteredCollectionId(row.getCollectionId());
		Collection parent = null;
		try {
			synchronized (Collection.DATABASE_LOCK) {
				parent = Collection.getDao().queryForId(collectionId);
			}
		} catch (SQLException e) {
			// A query error is logged and then handled the same way as a missing parent.
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the collection %s", collectionId);
		}
		if (parent == null) {
			DpsLog.w(DpsLogCategory.DATABASE, "No collection %s for the filtered collection %s", collectionId, row.getCollectionId());
			return null;
		}
		// The parent's getOrCreateFilteredCollection gives the object for this row.
		return parent.getOrCreateFilteredCollection(row);
	}

	// endregion

	// region Batch writes

	/**
	 * Persists the content elements.
	 */
	@SuppressWarnings("rawtypes")
	public void persistContentElementsInBatch(final List<ContentElement> contentElements) {
		// The three batch methods differ only in the element type and the call made on each
		// element.
		runInBatch(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				// A failed write is logged and the loop goes on, so the elements before and after
				// it are still written.
				for (ContentElement contentElement : contentElements) {
					try {
						contentElement.persist();
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Batch database write failed");
					}
				}
				return null;
			}
		});
	}

	/**
	 * Persists the collection elements.
	 */
	public void persistCollectionElementsInBatch(final List<CollectionElement> collectionElements) {
		runInBatch(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (CollectionElement collectionElement : collectionElements) {
					try {
						collectionElement.persist();
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Batch database write failed");
					}
				}
				return null;
			}
		});
	}

	/**
	 * Deletes the collection elements.
	 */
	public void unPersistCollectionElementsInBatch(final List<CollectionElement> collectionElements) {
		runInBatch(new Callable<Void>() {
			@Override
			public Void call() throws Exception {
				for (CollectionElement collectionElement : collectionElements) {
					// Each element deletes itself with unpersist, and a failure on one does not
					// stop the rest.
					try {
						collectionElement.unpersist();
					} catch (SQLException e) {
						DpsLog.e(DpsLogCategory.DATABASE, e, "Batch database write failed");
					}
				}
				return null;
			}
		});
	}

	/**
	 * Runs the writes one after another, each taking its entity's locks and then the connection,
	 * as every other write does. One transaction around them would hold the connection while a
	 * write waits for an entity's lock, and deadlock with a thread that holds that lock and waits
	 * for the connection.
	 */
	private void runInBatch(Callable<Void> task) {
		try {
			// Any exception other than SQLException escapes the task's loop, ends the remaining
			// writes, and is logged here.
			task.call();
		} catch (Exception e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Batch database write failed");
		}
	}

	// endregion

	// region DAOs

	private static Dao<Article, String> getArticleDao() {
		// Returns null on failure, and the callers above treat a null DAO as no result.
		try {
			return Article.getDao();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get the Article DAO");
			return null;
		}
	}

	private static Dao<Banner, String> getBannerDao() {
		try {
			return Banner.getDao();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get the Banner DAO");
			return null;
		}
	}

	private static Dao<Collection, String> getCollectionDao() {
		try {
			return Collection.getDao();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get the Collection DAO");
			return null;
		}
	}

	private static Dao<DynamicBanner, String> getDynamicBannerDao() {
		try {
			return DynamicBanner.getDao();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to get the DynamicBanner DAO");
			return null;
		}
	}

	// endregion
}
