package com.elretor.destinations.model.joins;

import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.vo.Resource;
import com.elretor.destinations.persistence.PersistenceManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import javax.inject.Inject;

/**
 * This class represents a join between {@link Resource} and {@link SharedResource} objects for a
 * given {@link Article}
 */
@DatabaseTable
public class ArticleSharedResource extends DynamicContentSharedResource {
  @Inject static PersistenceManager _persistenceManager;

  static Dao<ArticleSharedResource, Integer> _dao = null;
  /**
   * Held around every DAO write for this table so those writes run one at a time.
   */
  public static final Object DATABASE_LOCK = new Object();

  /**
   * @return the DAO for interacting with the model.
   * @throws SQLException if there is an error creating the DAO.
   */
  public static Dao<ArticleSharedResource, Integer> getDao() throws SQLException {
    // The DAO is created lazily on first use. Static injection must have set _persistenceManager
    // before this runs.
    if (_dao == null) {
      _dao = _persistenceManager.createDao(ArticleSharedResource.class, Integer.class);
    }

    return _dao;
  }

  ArticleSharedResource() {}

  /**
   * @param article the containing article
   * @param resource the resource
   * @param sharedResource the referenced shared resource
   */
  public ArticleSharedResource(
      Article article,
      Resource resource,
      UnversionedReference<SharedResource> sharedResource) {
    super(article, resource, sharedResource);
  }

  /**
   * Persist the entity in the persistence store.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void persist() throws SQLException {
    // The read lock covers both the flag check and the write, and the finally block releases it
    // even when the write throws.
    _readLock.lock();

    try {
      // getAndSet makes at most one call per instance reach the DAO. The flag is set even when
      // skipped as unpersisted; if createOrUpdate fails it is cleared, so a later persist() retries.
      if (!_persisted.getAndSet(true) && !_unpersisted.get()) {
        synchronized (DATABASE_LOCK) {
          try {
            ArticleSharedResource.getDao().createOrUpdate(this);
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
