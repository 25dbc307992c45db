/*
 * Persists the link between a Collection and one ContentElement at a given chunk and index,
 * together with the element's ScrollPosition, and publishes changes to listeners. ORM rows come in
 * through the package-private constructor with foreign fields holding only ids. getCollection,
 * getCardTemplate, getContentElement and getUnversionedReference replace or fill these from the
 * database on first use. A read-write lock guards the positional and scroll state, while the
 * _persisted and _unpersisted flags decide whether persist writes a row. postConstruct must run
 * before any change is dispatched, since it creates the changed signal.
 */
package com.elretor.destinations.model.joins;

import com.elretor.destinations.collectionview.controller.NavigationController;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Banner;
import com.elretor.destinations.model.Card;
import com.elretor.destinations.model.CardTemplate;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.ScrollPosition;
import com.elretor.destinations.model.enums.EntityType;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationOwner;
import com.elretor.destinations.operation.OperationOwnerDelegate;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.persistence.Persistent;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Join entity between a Collection and one of its ContentElements. It keeps
 * track of the element's position (chunk and index) inside the Collection
 * and persists the {@code ScrollPosition} of the element.
 * 
 */
@DatabaseTable
public class CollectionElement implements OperationOwner, Persistent
{
    /**
     * Set by the static injection class; getDao dereferences it, so static injection has to happen
     * before the first database access.
     */
    @Inject @SuppressWarnings("unused")
    static PersistenceManager _persistenceManager;

    /** Local database dao */
    static Dao<CollectionElement, Integer> _dao = null;

    /**
     * The Lock used to serialize access to the database by a single entity
     * (this entity only)
     */
    public static final Object DATABASE_LOCK = new Object();

    /**
     * Creates the DAO on the first call and reuses the cached static instance afterwards; a
     * SQLException from createDao leaves _dao null, so the next call tries again.
     */
    public static Dao<CollectionElement, Integer> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao =
                    _persistenceManager.createDao(CollectionElement.class,
                            Integer.class);
        }
        return _dao;
    }

    @Inject
    EntityFactory _entityFactory;

    @Inject
    BackgroundExecutor _executor;

    /**
     * Assigned by the database when the row is first created; it stays 0 for an element that has
     * never been written.
     */
    @DatabaseField(generatedId = true)
    private int _id;

    @DatabaseField(columnName = "sortValue")
    private String _sortValue = null;

    /**
     * Stored as a serialized blob, so ScrollPosition has to stay Serializable for rows to load.
     */
    @DatabaseField(columnName = "scrollPosition", dataType = DataType.SERIALIZABLE)
    private ScrollPosition _scrollPosition;

    /**
     * Filled either by postConstruct through the EntityFactory or lazily by
     * getUnversionedReference; used only for non-versioned element types.
     */
    private UnversionedReference<ContentElement> _unversionedContentElement =
            null;

    /**
     * Set from the constructor argument, or loaded lazily in getContentElement from the identifier
     * and type columns.
     */
    private ContentElement<?> _versionedContentElement = null;

    private boolean _hasPostConstructed = false;

    /**
     * Guards chunk, index, sort value, id, scroll position and the lazily loaded references; the
     * write lock is taken for changes and for operation bookkeeping.
     */
    protected final ReentrantReadWriteLock _lock =
            new ReentrantReadWriteLock();

    protected final Lock _readLock = _lock.readLock();

    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Created in postConstruct and null until then, so a dispatch before postConstruct would throw
     * a NullPointerException.
     */
    protected SignalFactory.SignalImpl<List<PropertyChange<CollectionElement>>> _changedSignal;

    private Card _card = null;

    private final OperationOwnerDelegate _operationOwnerDelegate =
            new OperationOwnerDelegate(null);

    /**
     * False for rows loaded through the ORM, where the foreign field holds only an id, so
     * getCardTemplate loads the full CardTemplate once. The public constructor sets it true
     * because it receives the real object.
     */
    private final AtomicBoolean _hasLoadedCardTemplate = new AtomicBoolean(
            false);

    /**
     * The same one-time loading flag for the Collection foreign field, used by getCollection.
     */
    private final AtomicBoolean _hasLoadedCollection = new AtomicBoolean(
            false);

    private final AtomicBoolean _hasCreatedCard = new AtomicBoolean(false);

    /**
     * True when the database row matches this object. Setters clear it; persist sets it before
     * writing and restores false if the write fails.
     */
    private final AtomicBoolean _persisted = new AtomicBoolean(false);

    /**
     * Once true, persist never writes this element. unpersist sets it when deleting the row, and
     * the public constructor sets it when aIsPersisted is false.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    @Inject
    SignalFactory _signalFactory;

    private boolean _isReady = false;

    private boolean _isPaywallShown = false;

    /**
     * Set when the ContentElement passed to the constructor is sideloaded.
     * While non-null, {@code getContentElement} returns this reference
     * instead of looking the element up.
     */
    private ContentElement<?> _sideloadedContentElement = null;

    /**
     * Collection, chunk and index form a unique combination, so two elements of one Collection
     * can't share a chunk and index; these three plus the content element id share the
     * contentQueryIndex index.
     */
    @SuppressWarnings("unused")
    @DatabaseField(columnName = "collectionId", foreign = true, indexName = "contentQueryIndex", uniqueCombo = true)
    private Collection _collection;

    @DatabaseField(columnName = "contentElementId", indexName = "contentQueryIndex")
    private String _contentElementIdentifier;

    @SuppressWarnings("unused")
    @DatabaseField(columnName = "contentElementType")
    private EntityType _contentElementType;

    @DatabaseField(columnName = "chunkId", indexName = "contentQueryIndex", uniqueCombo = true)
    private int _chunkId;

    @DatabaseField(columnName = "index", indexName = "contentQueryIndex", uniqueCombo = true)
    private int _index;

    @SuppressWarnings("unused")
    @DatabaseField(columnName = "cardTemplateId", foreign = true)
    private CardTemplate _cardTemplate;

    /**
     * This default constructor is only used for ORM.
     */
    CollectionElement()
    {
        // Rows built by the ORM already match the database, so they start out persisted and
        // persist does nothing until a setter clears the flag.
        _persisted.set(true);
    }

    /**
     * Creates a CollectionElement for the given ContentElement
     *
     * @param aCollection
     * @param aContentElement
     * @param aChunkId
     * @param aIndex
     * @param aSortValue
     * @param aCardTemplate
     * @param aIsPersisted
     */
    public CollectionElement(final Collection aCollection,
            final ContentElement<?> aContentElement,
            final int aChunkId,
            final int aIndex,
            final String aSortValue,
            final CardTemplate aCardTemplate,
            final boolean aIsPersisted)
    {
        _collection = aCollection;
        _versionedContentElement = aContentElement;
        // getIdentifier returns null for ContentElement types other than Article, Banner,
        // DynamicBanner and Collection, leaving the identifier column null.
        _contentElementIdentifier = getIdentifier(aContentElement);
        _contentElementType = EntityType.parse(aContentElement);
        _chunkId = aChunkId;
        _index = aIndex;
        _sortValue = aSortValue;
        _cardTemplate = aCardTemplate;
        // The real Collection and CardTemplate were passed in, so their lazy database reload is
        // switched off.
        _hasLoadedCardTemplate.set(true);
        _hasLoadedCollection.set(true);
        // aIsPersisted false sets _unpersisted, which keeps persist from ever writing this
        // element; _persisted starts false, so a persistable element is written on its first
        // persist call.
        _unpersisted.set(!aIsPersisted);

        // A sideloaded element is kept in its own field, so getContentElement returns it directly,
        // without locking or a database lookup.
        if (aContentElement.isSideloaded())
        {
            _sideloadedContentElement = aContentElement;
        }
    }

    @Override
    public boolean shouldPostConstruct()
    {
        // True until postConstruct has run once.
        return !_hasPostConstructed;
    }

    /**
     * Returns 'id' of input aContentElement based on concrete type
     *
     * @param aContentElement
     * @return id of aContentElement
     */
    private String getIdentifier(final ContentElement aContentElement)
    {
        // Each supported type exposes its id through its own method; Collection uses getEntityId
        // instead of getId.
        String id = null;

        if (aContentElement instanceof Article)
        {
            id = ((Article)aContentElement).getId();
        }
        else if (aContentElement instanceof Banner)
        {
            id = ((Banner)aContentElement).getId();
        }
        else if (aContentElement instanceof DynamicBanner)
        {
            id = ((DynamicBanner)aContentElement).getId();
        }
        else if (aContentElement instanceof Collection)
        {
            id = ((Collection)aContentElement).getEntityId();
        }

        return id;
    }

    /**
     * Returns collection stored in this model. The collection is loaded
     * lazily from the database on first access.
     *
     * @return collection associated with ContentElement
     */
    public Collection getCollection()
    {
        // The flag's monitor makes concurrent first callers wait for a single load. getAndSet
        // marks the load done before it runs, so a failed query is not retried and the id-only ORM
        // stub is kept. If no row matches, queryForId returns null and the field becomes null.
        synchronized (_hasLoadedCollection)
        {
            if (!_hasLoadedCollection.getAndSet(true) && (_collection != null))
            {
                synchronized (Collection.DATABASE_LOCK)
                {
                    try
                    {
                        _collection =
                                Collection.getDao().queryForId(
                                        _collection.getId());
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e,
                                "Failed to load Collection from Database");
                    }
                }
            }
        }
        // The reference is read under the read lock after the load, outside the flag's monitor.
        _readLock.lock();
        try
        {
            return _collection;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Returns Article or other type of ContentElement in this model. The
     * database is accessed lazily.<br/>
     *<br/>
     *
     * Warning! This method returns null if the database lookup fails.
     *
     * @return ContentElement (Article) associated with this element
     */
    public ContentElement<?> getContentElement()
    {
        //If the sideloaded ContentElement is non-null, return that.
        if (_sideloadedContentElement != null)
        {
            return _sideloadedContentElement;
        }

        _readLock.lock();
        try
        {
            // Versioned types cache the looked-up element in _versionedContentElement; a failed
            // lookup leaves it null, so the next call queries again.
            if (isVersioned())
            {
                if (_versionedContentElement == null)
                {
                    _versionedContentElement =
                            ContentElement.queryById(_contentElementIdentifier,
                                    _contentElementType.toString());
                }
                return _versionedContentElement;
            }
            else
            {
                final UnversionedReference<ContentElement> reference =
                        getUnversionedReference();
                // Non-versioned types always read through the reference's current value, and a
                // missing reference yields null.
                return (reference == null) ? null : reference.getCurrent();
            }
        }
        catch (SQLException e)
        {
            // A SQLException is logged and turned into a null result, so callers have to handle
            // null.
            DpsLog.e(DpsLogCategory.DATABASE, e,
                    "There was a problem getting a ContentElement");
            return null;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Determines whether current CollectionElement is of a versioned type
     *
     * @return false if the ContentElement type is a filtered collection or a
     *         view, true otherwise
     */
    public boolean isVersioned()
    {
        _readLock.lock();
        try
        {
            // Example: FILTERED_COLLECTION gives false; VIEW logs a warning, breaks out and
            // reaches the final return false; every other type gives true.
            switch (_contentElementType)
            {
                case FILTERED_COLLECTION:
                    return false;
                case VIEW:
                    DpsLog.w(DpsLogCategory.MODEL,
                            "CollectionElement contains an unfiltered collection");
                    break;
                default:
                    return true;
            }
        }
        finally
        {
            _readLock.unlock();
        }

        return false;
    }

    public void setChunkId(final int aChunkId)
    {
        _writeLock.lock();
        try
        {
            _chunkId = aChunkId;
            // Clearing the flag makes the next persist write the new chunk.
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    public int getChunkId()
    {
        _readLock.lock();
        try
        {
            return _chunkId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public int getIndex()
    {
        _readLock.lock();
        try
        {
            return _index;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setIndex(final int aIndex)
    {
        _writeLock.lock();
        try
        {
            _index = aIndex;
            // Clearing the flag makes the next persist write the new index.
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Returns true if underlying entity is viewable;
     *
     * @return true if underlying entity is viewable;
     */
    public boolean isViewable()
    {
        // A null content element, as returned after a failed lookup, is not an instance of either
        // banner type and so counts as viewable.
        ContentElement<?> aContentElement = getContentElement();
        return (!(aContentElement instanceof Banner) && !(aContentElement instanceof DynamicBanner));
    }

    /**
     * Returns the database id of this element.
     *
     * @return id
     */
    public int getId()
    {
        _readLock.lock();
        try
        {
            return _id;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Returns the sort value this Element was created with.
     *
     * @return sortValue of this Element in its collection
     */
    public String getSortValue()
    {
        _readLock.lock();
        try
        {
            return _sortValue;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public CardTemplate getCardTemplate()
    {
        // The same one-time reload as getCollection: the id-only CardTemplate stub is replaced by
        // its full row, and a failed query is not retried.
        synchronized (_hasLoadedCardTemplate)
        {
            if (!_hasLoadedCardTemplate.getAndSet(true)
                    && (_cardTemplate != null))
            {
                synchronized (CardTemplate.DATABASE_LOCK)
                {
                    try
                    {
                        _cardTemplate =
                                CardTemplate.getDao().queryForId(
                                        _cardTemplate.getId());
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e,
                                "Failed to load CardTemplate from Database");
                    }
                }
            }
        }
        _readLock.lock();
        try
        {
            return _cardTemplate;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Signal<List<PropertyChange<CollectionElement>>> getChangedSignal()
    {
        // Null until postConstruct has run.
        return _changedSignal;
    }

    public UnversionedReference<ContentElement> getUnversionedReference()
    {
        // The lookup is keyed by the content element identifier. A successful result is cached,
        // while a SQLException is logged and leaves the field null, so the next call tries again.
        if (_unversionedContentElement == null)
        {
            try
            {
                synchronized (UnversionedReference.DATABASE_LOCK)
                {
                    _unversionedContentElement =
                            UnversionedReference.getDao().queryForId(
                                    _contentElementIdentifier);
                }
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e,
                        "Failed to load Unversioned Collection reference form the Database");
            }
        }

        return _unversionedContentElement;
    }

    public void backgroundPersist()
    {
        // persist runs on the executor thread; its SQLException is only logged at debug level and
        // never reaches the caller.
        _executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    CollectionElement.this.persist();
                }
                catch (SQLException e)
                {
                    DpsLog.d(DpsLogCategory.DATABASE,
                            "Fail to persist CollectionElement");
                }
            }
        });
    }

    public void resetScrollPosition()
    {
        // Clearing a non-null position to null without a forced dispatch never sets
        // requiresDispatch, so no change signal is sent; the cleared value is then written in the
        // background.
        setScrollPosition(null, new NavigationController.ScrollDescriptor(this, false), false);
        backgroundPersist();
    }

    public void setScrollPosition(final ScrollPosition aNewPosition,
            final NavigationController.ScrollDescriptor aChangeCause,
            final boolean forceSignalDispatch)
    {
        // A null position is allowed and means no scroll position; only a non-null invalid one is
        // rejected, leaving the current value and the dirty flag unchanged.
        if ((aNewPosition != null) && !aNewPosition.isValid())
        {
            DpsLog.e(DpsLogCategory.MODEL,
                    "Scroll position is invalid. Ignoring. %s", aNewPosition);
            return;
        }

        // A dispatch is needed when forced or when the interval index window
        // of the ScrollPosition changes
        boolean requiresDispatch = forceSignalDispatch;
        _writeLock.lock();
        // Captured under the write lock, so the dispatched change reports the value that was
        // actually replaced.
        final ScrollPosition oldPosition = _scrollPosition;
        try
        {
            // Cases: both null changes nothing; null to non-null or back stores the value and
            // marks it dirty with no dispatch unless forced; two unequal non-null values mark it
            // dirty and dispatch only when their interval index windows differ, so a move inside
            // the same window sends no signal.
            if ((_scrollPosition != null) || (aNewPosition != null))
            {
                if ((_scrollPosition == null) || (aNewPosition == null))
                {
                    // scrollPosition changes from null to non-null or vice
                    // versa
                    _scrollPosition = aNewPosition;
                    _persisted.set(false);
                }
                else if (!_scrollPosition.equals(aNewPosition))
                {
                    // scrollPosition changes from non-null to another
                    // non-null
                    if (!_scrollPosition.equalsIntervalIndexWindow(aNewPosition))
                    {
                        requiresDispatch = true;
                    }
                    _scrollPosition = aNewPosition;
                    _persisted.set(false);
                }
            }
        }
        finally
        {
            _writeLock.unlock();
        }

        // Only logs, naming whichever content element reference is loaded; nothing is logged if
        // neither is.
        if (_versionedContentElement != null)
        {
            DpsLog.v(DpsLogCategory.MODEL,
                    "CollectionElement %s setScrollPosition %s",
                    _versionedContentElement.getName(), _scrollPosition);
        }
        else if (_unversionedContentElement != null)
        {
            DpsLog.v(DpsLogCategory.MODEL,
                    "CollectionElement %s setScrollPosition %s",
                    _unversionedContentElement.getEntityId(), _scrollPosition);
        }

        // The dispatch happens after the write lock is released, so listeners run without it held.
        if (requiresDispatch)
        {
            _changedSignal.dispatch(PropertyChange.createList(this,
                    "scrollPosition", oldPosition,
                    aNewPosition, aChangeCause));
        }
    }

    public ScrollPosition getScrollPosition()
    {
        _readLock.lock();
        try
        {
            return _scrollPosition;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setReady(final boolean aIsReady)
    {
        List<PropertyChange<CollectionElement>> changeList = null;
        // A change event is built only when the value differs, so setting the same value twice
        // dispatches once.
        if (aIsReady != _isReady)
        {
            changeList =
                    PropertyChange.createList(this,
                            "isReady", _isReady,
                            aIsReady);
            _isReady = aIsReady;
        }
        if ((changeList != null) && !changeList.isEmpty())
        {
            _changedSignal.dispatch(changeList);
        }
    }

    public boolean isReady()
    {
        return _isReady;
    }

    public void setPaywallShown(final boolean aIsPaywallShown)
    {
        List<PropertyChange<CollectionElement>> changeList = null;
        // Same pattern as setReady: repeated calls with the same value send no signal.
        if (aIsPaywallShown != _isPaywallShown)
        {
            changeList =
                    PropertyChange.createList(this,
                            "isPaywallShown",
                            _isPaywallShown, aIsPaywallShown);
            _isPaywallShown = aIsPaywallShown;
        }
        if ((changeList != null) && !changeList.isEmpty())
        {
            _changedSignal.dispatch(changeList);
        }
    }

    public boolean isPaywallShown()
    {
        return _isPaywallShown;
    }

    public boolean canUpdate()
    {
        // Versioned elements can never be updated; non-versioned ones defer to their reference,
        // and a missing reference gives false.
        if (isVersioned())
        {
            return false;
        }
        final UnversionedReference<ContentElement> reference =
                getUnversionedReference();
        return (reference != null) && reference.canUpdate();
    }

    @Override
    public void postConstruct()
    {
        // Set first, so shouldPostConstruct reports false even if a later step throws.
        _hasPostConstructed = true;

        // This has to exist before setScrollPosition, setReady or setPaywallShown can dispatch.
        _changedSignal = _signalFactory.createSignal();

        // Only elements built with a content element of a non-versioned type get their reference
        // here; ORM-loaded elements fetch it lazily in getUnversionedReference.
        if ((_versionedContentElement != null) && !isVersioned())
        {
            _unversionedContentElement =
                    _entityFactory.getOrCreateUnversionedReference(
                            _versionedContentElement.getEntityId(),
                            _versionedContentElement);
        }

        // A stored position can be invalid even though setScrollPosition rejects invalid ones. It
        // is cleared in memory only: _persisted is left as is, so the row keeps the old value
        // until another change is written.
        if ((_scrollPosition != null) && !_scrollPosition.isValid())
        {
            DpsLog.e(
                    DpsLogCategory.MODEL,
                    "We persisted an invalid scroll position to a CollectionElement. Clearing scroll position. %s",
                    _scrollPosition);
            _scrollPosition = null;
        }
    }

    /**
     * Returns true if the {@code CollectionElement} instance should be
     * persisted. Elements belonging to a search collection are not persisted
     * to the database.
     *
     * @return true if the {@code CollectionElement} instance should be
     *         persisted, or false otherwise
     */
    private boolean shouldPersist()
    {
        // Reads the field directly, so no lazy Collection load happens here. Example: an element
        // in a search collection is never written or deleted, while one without a Collection is.
        return (_collection == null) || !_collection.isSearch();
    }

    @Override
    public void persist() throws SQLException
    {
        if (shouldPersist())
        {
            _readLock.lock();
            try
            {
                // getAndSet claims the write, so a concurrent persist holding the shared read lock
                // skips it; an element that was unpersisted or created with aIsPersisted false is
                // never written.
                if (!_persisted.getAndSet(true) && !_unpersisted.get())
                {
                    try
                    {
                        // The read lock belongs to this element only, so the class-wide
                        // DATABASE_LOCK is what keeps two elements from using the DAO at once.
                        synchronized (DATABASE_LOCK)
                        {
                            getDao().createOrUpdate(this);
                        }
                    }
                    catch (SQLException e)
                    {
                        // Restoring the dirty flag lets a later persist retry the write.
                        _persisted.set(false);
                        throw e;
                    }
                }
            }
            finally
            {
                _readLock.unlock();
            }
        }
    }

    public void unpersist() throws SQLException
    {
        if (shouldPersist())
        {
            // The write lock keeps persist from running on this element while the row is deleted.
            _writeLock.lock();
            try
            {
                // getAndSet makes the delete happen at most once; afterwards _unpersisted blocks
                // every later persist.
                if (!_unpersisted.getAndSet(true))
                {
                    synchronized (DATABASE_LOCK)
                    {
                        getDao().delete(this);
                    }
                    _persisted.set(true);
                }
            }
            finally
            {
                _writeLock.unlock();
            }
        }
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    /**
     * Registration and completion go through the delegate under the write lock, while
     * getCurrentStateChangingOperation and validateKey call it without locking.
     */
    @Override
    public void registerOperation(final Operation<?> aOperation)
    {
        _writeLock.lock();
        try
        {
            _operationOwnerDelegate.registerOperation(aOperation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public void operationComplete(final Operation<?> aOperation)
    {
        _writeLock.lock();
        try
        {
            _operationOwnerDelegate.operationComplete(aOperation);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public boolean validateKey(final ModificationKey aKey)
    {
        return _operationOwnerDelegate.validateKey(aKey);
    }

    public boolean isTopLevelCollection()
    {
        // True only for elements with no owning Collection that were not created around a
        // sideloaded element.
        return (_collection == null) && (_sideloadedContentElement == null);
    }

}
