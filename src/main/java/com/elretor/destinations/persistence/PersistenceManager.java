/*
 * Builds ORMLite DAOs over the connection source from the injected ApplicationOpenHelper, creating
 * each table on first use and attaching the shared ModelObjectCache to each DAO made here. The two
 * typed factories wrap that DAO in CacheDao, or in EntityDao for Entity subclasses, both keyed by
 * String ids. CacheDao forwards each Dao method to the wrapped DAO after a UI-thread check, and
 * answers queryForId from the object cache before going to the database. The injected fields are
 * set after construction, so no method may run until injection is done.
 */
package com.elretor.destinations.persistence;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.utils.performance.DpsUIThreadCatcher;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.CloseableWrappedIterable;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.ObjectCache;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.dao.RawRowObjectMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.GenericRowMapper;
import com.j256.ormlite.stmt.PreparedDelete;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.PreparedUpdate;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.UpdateBuilder;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.support.DatabaseResults;
import com.j256.ormlite.table.ObjectFactory;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceManager {
	/**
	 * Supplies the connection source for each DAO and table operation here; null until member
	 * injection.
	 */
	@Inject
	ApplicationOpenHelper _helper;

	/**
	 * Shared cache attached to each DAO built by createDao, and the first place
	 * CacheDao.queryForId looks.
	 */
	@Inject
	ModelObjectCache _modelObjectCache;

	/**
	 * Empty because both dependencies arrive by field injection after construction.
	 */
	@Inject
	public PersistenceManager() {
	}

	/**
	 * Creates the table for clazz if it is absent, so callers need no separate schema step, then
	 * builds the raw DAO and attaches the shared cache. A failure in either step throws
	 * SQLException before any cache is set. The DAO returned here has no UI-thread check; the
	 * other two overloads add that wrapping.
	 */
	public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idclazz) throws SQLException {
		ConnectionSource connSource = _helper.getConnectionSource();
		// Runs before the DAO is built so its first query does not hit a missing table.
		TableUtils.createTableIfNotExists(connSource, clazz);
		Dao<T, ID> dao = DaoManager.createDao(connSource, clazz);
		// The cache attached here is the one CacheDao.queryForId later reads back through
		// getObjectCache.
		dao.setObjectCache(_modelObjectCache);
		return dao;
	}

	/**
	 * Deletes every row but keeps the table; an SQLException is logged under the DATABASE category
	 * and swallowed, so callers cannot tell whether the clear succeeded.
	 */
	public void clearTable(Class<?> clazz) {
		try {
			TableUtils.clearTable(_helper.getConnectionSource(), clazz);
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to clear table");
		}
	}

	/**
	 * String-keyed DAO wrapped in CacheDao, so each call passes the UI-thread check and id lookups
	 * try the cache first; table creation errors propagate as SQLException.
	 */
	public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
		return new CacheDao<T, String>(createDao(clazz, String.class), clazz);
	}

	/**
	 * Same as the one-argument overload but the wrapper is an EntityDao carrying className; T must
	 * extend Entity.
	 */
	public <T extends Entity> Dao<T, String> createDao(Class<T> clazz, String className) throws SQLException {
		return new EntityDao<T>(createDao(clazz, String.class), clazz, className);
	}

	/**
	 * CacheDao for Entity types with String ids; id lookups follow the same cache-then-database
	 * path.
	 */
	public static class EntityDao<T extends Entity> extends CacheDao<T, String> {
		private static final String DELIMITER = "::::";
		private String _className;

		public EntityDao(Dao<T, String> dao, Class<T> clazz, String className) {
			super(dao, clazz);
			_className = className;
		}

		/**
		 * Delegates unchanged to CacheDao.queryForId, so a hit in the object cache skips the
		 * database.
		 */
		@Override
		public T queryForId(String id) throws SQLException {
			return super.queryForId(id);
		}
	}

	/**
	 * Wraps a DAO, checking every call against the UI thread and serving
	 * queries by id from the object cache first.
	 */
	public static class CacheDao<T, ID> implements Dao<T, ID> {
		/**
		 * Raw ORMLite DAO that does the real work; each override forwards to it after the thread
		 * check.
		 */
		private Dao<T, ID> _dao;
		/**
		 * Class key for object cache lookups in queryForId.
		 */
		private Class<T> _clazz;

		public CacheDao(Dao<T, ID> dao, Class<T> clazz) {
			_dao = dao;
			_clazz = clazz;
		}

		/**
		 * A cache hit returns without a query: with id "a1" already cached for _clazz, the stored
		 * object comes back; on a miss the wrapped DAO queries and may return null. The cache
		 * comes from getObjectCache, which runs the thread check again and reads the wrapped DAO's
		 * cache, so this lookup depends on a cache having been set, as createDao does.
		 */
		@Override
		public T queryForId(ID id) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			T ret = getObjectCache().get(_clazz, id);
			// null means a cache miss; only then is the database consulted.
			if (ret == null) {
				ret = _dao.queryForId(id);
			}
			return ret;
		}

		@Override
		public T queryForFirst(PreparedQuery<T> query) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForFirst(query);
		}

		@Override
		public List<T> queryForAll() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForAll();
		}

		@Override
		public List<T> queryForEq(String field, Object value) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForEq(field, value);
		}

		@Override
		public List<T> queryForMatching(T match) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForMatching(match);
		}

		@Override
		public List<T> queryForMatchingArgs(T match) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForMatchingArgs(match);
		}

		@Override
		public List<T> queryForFieldValues(Map<String, Object> values) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForFieldValues(values);
		}

		@Override
		public List<T> queryForFieldValuesArgs(Map<String, Object> values) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForFieldValuesArgs(values);
		}

		@Override
		public T queryForSameId(T item) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryForSameId(item);
		}

		/**
		 * Builders are returned without running SQL; the check runs only here, when the builder is
		 * obtained.
		 */
		@Override
		public QueryBuilder<T, ID> queryBuilder() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryBuilder();
		}

		@Override
		public UpdateBuilder<T, ID> updateBuilder() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.updateBuilder();
		}

		@Override
		public DeleteBuilder<T, ID> deleteBuilder() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.deleteBuilder();
		}

		@Override
		public List<T> query(PreparedQuery<T> query) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.query(query);
		}

		@Override
		public int create(T item) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.create(item);
		}

		@Override
		public T createIfNotExists(T item) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.createIfNotExists(item);
		}

		@Override
		public CreateOrUpdateStatus createOrUpdate(T item) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.createOrUpdate(item);
		}

		@Override
		public int update(T item) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.update(item);
		}

		@Override
		public int updateId(T item, ID newId) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.updateId(item, newId);
		}

		@Override
		public int update(PreparedUpdate<T> update) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.update(update);
		}

		@Override
		public int refresh(T item) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.refresh(item);
		}

		@Override
		public int delete(T item) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.delete(item);
		}

		@Override
		public int deleteById(ID id) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.deleteById(id);
		}

		@Override
		public int delete(Collection<T> items) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.delete(items);
		}

		@Override
		public int deleteIds(Collection<ID> ids) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.deleteIds(ids);
		}

		@Override
		public int delete(PreparedDelete<T> delete) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.delete(delete);
		}

		/**
		 * The returned iterator holds a database connection until it is closed or
		 * closeLastIterator is called.
		 */
		@Override
		public CloseableIterator<T> iterator() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.iterator();
		}

		@Override
		public CloseableIterator<T> iterator(int flags) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.iterator(flags);
		}

		@Override
		public CloseableIterator<T> iterator(PreparedQuery<T> query) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.iterator(query);
		}

		@Override
		public CloseableIterator<T> iterator(PreparedQuery<T> query, int flags) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.iterator(query, flags);
		}

		@Override
		public CloseableWrappedIterable<T> getWrappedIterable() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getWrappedIterable();
		}

		@Override
		public CloseableWrappedIterable<T> getWrappedIterable(PreparedQuery<T> query) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getWrappedIterable(query);
		}

		/**
		 * Closes the iterator most recently opened on the wrapped DAO, releasing its connection.
		 */
		@Override
		public void closeLastIterator() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.closeLastIterator();
		}

		@Override
		public GenericRawResults<String[]> queryRaw(String sql, String... args) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRaw(sql, args);
		}

		@Override
		public <UO> GenericRawResults<UO> queryRaw(String sql, RawRowMapper<UO> rowMapper, String... args) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRaw(sql, rowMapper, args);
		}

		@Override
		public <UO> GenericRawResults<UO> queryRaw(String sql, DataType[] types, RawRowObjectMapper<UO> rowMapper, String... args)
				throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRaw(sql, types, rowMapper, args);
		}

		@Override
		public GenericRawResults<Object[]> queryRaw(String sql, DataType[] types, String... args) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRaw(sql, types, args);
		}

		@Override
		public long queryRawValue(String sql, String... args) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.queryRawValue(sql, args);
		}

		@Override
		public int executeRaw(String sql, String... args) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.executeRaw(sql, args);
		}

		@Override
		public int executeRawNoArgs(String sql) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.executeRawNoArgs(sql);
		}

		@Override
		public int updateRaw(String sql, String... args) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.updateRaw(sql, args);
		}

		/**
		 * The check runs on the calling thread before the task; the task itself executes inside
		 * the wrapped DAO's batch handling.
		 */
		@Override
		public <CT> CT callBatchTasks(Callable<CT> task) throws Exception {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.callBatchTasks(task);
		}

		@Override
		public String objectToString(T item) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.objectToString(item);
		}

		@Override
		public boolean objectsEqual(T first, T second) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.objectsEqual(first, second);
		}

		@Override
		public ID extractId(T item) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.extractId(item);
		}

		@Override
		public Class<T> getDataClass() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getDataClass();
		}

		@Override
		public FieldType findForeignFieldType(Class<?> foreignClass) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.findForeignFieldType(foreignClass);
		}

		@Override
		public boolean isUpdatable() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.isUpdatable();
		}

		@Override
		public boolean isTableExists() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.isTableExists();
		}

		@Override
		public long countOf() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.countOf();
		}

		@Override
		public long countOf(PreparedQuery<T> query) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.countOf(query);
		}

		@Override
		public void assignEmptyForeignCollection(T parent, String field) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.assignEmptyForeignCollection(parent, field);
		}

		@Override
		public <FT> ForeignCollection<FT> getEmptyForeignCollection(String field) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getEmptyForeignCollection(field);
		}

		@Override
		public void setObjectCache(boolean enabled) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setObjectCache(enabled);
		}

		/**
		 * Replacing the cache here changes what queryForId consults, because getObjectCache reads
		 * back from the wrapped DAO.
		 */
		@Override
		public void setObjectCache(ObjectCache cache) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setObjectCache(cache);
		}

		@Override
		public ObjectCache getObjectCache() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getObjectCache();
		}

		/**
		 * After clearing, queryForId misses for every id until objects are cached again.
		 */
		@Override
		public void clearObjectCache() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.clearObjectCache();
		}

		@Override
		public T mapSelectStarRow(DatabaseResults results) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.mapSelectStarRow(results);
		}

		@Override
		public GenericRowMapper<T> getSelectStarRowMapper() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getSelectStarRowMapper();
		}

		@Override
		public RawRowMapper<T> getRawRowMapper() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getRawRowMapper();
		}

		@Override
		public boolean idExists(ID id) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.idExists(id);
		}

		/**
		 * The connection returned here must later be passed to endThreadConnection on this DAO.
		 */
		@Override
		public DatabaseConnection startThreadConnection() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.startThreadConnection();
		}

		@Override
		public void endThreadConnection(DatabaseConnection conn) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.endThreadConnection(conn);
		}

		@Override
		public void setAutoCommit(boolean enabled) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setAutoCommit(enabled);
		}

		@Override
		public void setAutoCommit(DatabaseConnection conn, boolean enabled) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setAutoCommit(conn, enabled);
		}

		@Override
		public boolean isAutoCommit() throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.isAutoCommit();
		}

		@Override
		public boolean isAutoCommit(DatabaseConnection conn) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.isAutoCommit(conn);
		}

		@Override
		public void commit(DatabaseConnection conn) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.commit(conn);
		}

		@Override
		public void rollBack(DatabaseConnection conn) throws SQLException {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.rollBack(conn);
		}

		@Override
		public ConnectionSource getConnectionSource() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.getConnectionSource();
		}

		@Override
		public void setObjectFactory(ObjectFactory<T> factory) {
			DpsUIThreadCatcher.catchMeIfYouCan();
			_dao.setObjectFactory(factory);
		}

		/**
		 * Same contract as iterator(): close the result to release its connection.
		 */
		@Override
		public CloseableIterator<T> closeableIterator() {
			DpsUIThreadCatcher.catchMeIfYouCan();
			return _dao.closeableIterator();
		}
	}
}
