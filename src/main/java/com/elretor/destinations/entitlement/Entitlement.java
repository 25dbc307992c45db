package com.elretor.destinations.entitlement;

import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.persistence.ModelObjectCache;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.persistence.Persistent;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Entitlement are rights to access a specific subscription for a single subscriber for a set period of time.
 */
@DatabaseTable
public class Entitlement implements Persistent {

  /**
   * Created lazily by getDao(). The static _persistenceManager must be injected before the first
   * call.
   */
  static Dao<Entitlement, String> _dao = null;

  /**
   * productId is the primary key, so createOrUpdate replaces any stored row for the same product.
   */
  @DatabaseField(columnName = "productId", id = true)
  private String _productId = null;

  /**
   * Sources are stored as one comma-joined string, e.g. ["a","b"] as "a,b". A source containing a
   * comma comes back split in two.
   */
  @DatabaseField(columnName = "sources")
  private String _sources = null;

  @DatabaseField(columnName = "subscriberId")
  private String _subscriberId = null;

  @DatabaseField(columnName = "subscriberType")
  private String _subscriberType = null;

  @DatabaseField(columnName = "duration")
  private long _duration = 0;

  @DatabaseField(columnName = "timeStamp")
  private long _timeStamp = 0;

  @DatabaseField(columnName = "accessTicket")
  private String _accessTicket = null;

  @DatabaseField(columnName = "signature")
  private String _signature = null;

  @DatabaseField(columnName = "signingKeyId")
  private String _signingKeyId = null;

  /**
   * The read lock guards field reads. The write lock guards setSources and unpersist.
   */
  protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
  protected final Lock _readLock = _lock.readLock();
  protected final Lock _writeLock = _lock.writeLock();

  /**
   * Serialises DAO calls. The read lock alone would let several persist() calls run at once.
   */
  private final Object _persistenceLock = new Object();

  /**
   * Stays false for instances built by ORMLite so that postConstruct runs for them.
   */
  private boolean _hasPostConstructed = false;

  @Inject static PersistenceManager _persistenceManager;

  /**
   * Gets the DAO (data access object)
   *
   * @return the dao
   * @throws SQLException
   */
  public static Dao<Entitlement, String> getDao() throws SQLException {
    if (_dao == null) {
      _dao = _persistenceManager.createDao(Entitlement.class);
    }

    return _dao;
  }

  /**
   * Empty constructor for ORMLite: not meant for public use
   */
  Entitlement() {
  }

  /**
   * Instantiate an entitlement from an entitlement description
   *
   * @param entitlementDescriptor the entitlement description
   */
  public Entitlement(EntitlementDescriptor entitlementDescriptor) {
    if (entitlementDescriptor != null) {
      _productId = entitlementDescriptor.productId;
      _subscriberId = entitlementDescriptor.subscriberId;
      _subscriberType = entitlementDescriptor.subscriberType;
      _duration = entitlementDescriptor.duration;
      _timeStamp = entitlementDescriptor.timeStamp;
      _accessTicket = entitlementDescriptor.accessTicket;
      _signature = entitlementDescriptor.signature;
      _signingKeyId = entitlementDescriptor.signingKeyId;
      setSources(entitlementDescriptor.sources);
    } else {
      // A null descriptor yields a null-entitlement with no access ticket, which is marked
      // constructed so postConstruct is skipped.
      _hasPostConstructed = true;
    }
  }

  /**
   * Returns whether this is an entitlement, or a null-entitlement
   *
   * @return true if an entitlement
   */
  public boolean isEntitlement() {
    // Only the access ticket decides this. Other fields may be set while this is still false.
    return _accessTicket != null;
  }

  /**
   * Set the sources for this entitlement.
   *
   * @param sources the sources for this entitlement
   */
  public void setSources(List<String> sources) {
    _writeLock.lock();
    try {
      // Null and empty lists both store null, which getSources turns back into an empty list.
      if (sources == null || sources.isEmpty()) {
        _sources = null;
      } else {
        _sources = Joiner.on(',').join(sources);
      }
    } finally {
      _writeLock.unlock();
    }
  }

  /**
   * Get the id for the product this entitlement is for
   *
   * @return the product id
   */
  public String getProductId() {
    _readLock.lock();
    try {
      return _productId;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Get the id for this particular subscriber
   *
   * @return the subscriber id
   */
  public String getSubscriberId() {
    _readLock.lock();
    try {
      return _subscriberId;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Get the type of this subscriber
   *
   * @return the subscriber type
   */
  public String getSubscriberType() {
    _readLock.lock();
    try {
      return _subscriberType;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Get the access ticket
   *
   * @return the access ticket
   */
  public String getAccessTicket() {
    _readLock.lock();
    try {
      return _accessTicket;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Get the entitlement signature
   *
   * @return the signature
   */
  public String getSignature() {
    _readLock.lock();
    try {
      return _signature;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Get the signing key id
   *
   * @return the signing key id
   */
  public String getSigningKeyId() {
    _readLock.lock();
    try {
      return _signingKeyId;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Get the sources for this entitlement
   *
   * @return the sources
   */
  public List<String> getSources() {
    _readLock.lock();
    try {
      if (_sources != null) {
        // Returns a new list each call, so changes to it do not affect the stored sources.
        return Lists.newArrayList(Splitter.on(',').split(_sources));
      } else {
        return new ArrayList<String>();
      }
    } finally {
      _readLock.unlock();
    }
  }

  @Override
  public String toString() {
    return _accessTicket;
  }

  @Override
  public int hashCode() {
    // Uses the same two fields as equals, so equal entitlements hash alike.
    return Objects.hashCode(_productId, _accessTicket);
  }

  @Override
  public boolean equals(Object object) {
    boolean result = false;
    if (object instanceof Entitlement) {
      Entitlement other = (Entitlement) object;
      if (Objects.equal(_productId, other._productId) && Objects.equal(_accessTicket, other._accessTicket)) {
        result = true;
      }
    }
    return result;
  }

  /**
   * Returns whether this entitlement has expired
   *
   * @return true if expired
   */
  public boolean isExpired() {
    _readLock.lock();
    try {
      // Both values are milliseconds and the comparison is strict. With timeStamp 1000 and
      // duration 500 it is expired at 1501 but not at 1500.
      return System.currentTimeMillis() - _timeStamp > _duration;
    } finally {
      _readLock.unlock();
    }
  }

  /**
   * Marks this entitlement as constructed and adds it to the model object cache.
   */
  @Override
  public void postConstruct() {
    // Null-entitlements are never cached or marked constructed.
    if (isEntitlement()) {
      _hasPostConstructed = true;
      try {
        ModelObjectCache cache = (ModelObjectCache)getDao().getObjectCache();
        // Keyed by productId, the same id as the database row.
        cache.silentPut(Entitlement.class, _productId, this);
      } catch (SQLException e) {
        DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add an Entitlement to the ModelObjectCache");
      }
    }
  }

  @Override
  public boolean shouldPostConstruct() {
    return !_hasPostConstructed;
  }

  /**
   * Persist this entitlement to the database
   */
  @Override
  public void persist() {
    if (isEntitlement()) {
      // Only a read lock is taken because saving reads the fields without changing them.
      _readLock.lock();
      try {
        synchronized (_persistenceLock) {
          try {
            getDao().createOrUpdate(this);
          } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist entitlement to database");
          }
        }
      } finally {
        _readLock.unlock();
      }
    }
  }

  /**
   * Remove this entitlement from the database
   */
  public void unpersist() {
    if (isEntitlement()) {
      // The write lock keeps setSources from running while the row is deleted.
      _writeLock.lock();
      try {
        synchronized (_persistenceLock) {
          try {
            getDao().delete(this);
          } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove entitlement from database");
          }
        }
      } finally {
        _writeLock.unlock();
      }
    }
  }
}
