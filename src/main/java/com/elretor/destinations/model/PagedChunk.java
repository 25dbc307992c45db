/*
 * Holds one page of a paged collection: an ordered list of CollectionElements for one Collection,
 * plus the links to the previous and next pages and the reported sizes, stored as an ORMLite row.
 * Elements are read lazily from the CollectionElement table on the first getElements call, or
 * arrive through init or loadMore. loadMore fetches a page over HTTP and parses it;
 * consumeDescriptor then turns the descriptors into indexed CollectionElements, persists them,
 * updates the links, lets the chunk list merge overlaps and prefetches entitlements in the
 * background. handleUpdate finally hands the update to the chunk list and signals listeners. A
 * read/write lock guards the id and links, while _elementsLock guards the element lists.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.LayoutCardTemplate;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.model.vo.BannerDescriptor;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.model.vo.ContentDescriptor;
import com.elretor.destinations.model.vo.DynamicBannerDescriptor;
import com.elretor.destinations.model.vo.ElementsDescriptor;
import com.elretor.destinations.model.vo.LinkDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationOwnerDelegate;
import com.elretor.destinations.operation.VersionedEntityMimeTypes;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.persistence.Persistent;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.ExceptionUtils;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

import okhttp3.ResponseBody;

/**
 * A row stores only the paging links, sizes and owning collection; the elements live in the
 * CollectionElement table, tied back by collectionId and chunkId, and are queried on demand.
 */
@DatabaseTable
public class PagedChunk implements Persistent, ISignalingPagedChunk, Iterable<CollectionElement>
{
    //***************************
    // static members
    //***************************

    static Dao<PagedChunk, String> _dao = null;

    /**
     * Builds the Dao once through the statically injected persistence manager and reuses it
     * afterwards, so the static injection must have run before the first call.
     */
    public static Dao<PagedChunk, String> getDao() throws SQLException
    {
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(PagedChunk.class);
        }
        return _dao;
    }
    /**
     * Shared by every chunk; persist and unpersist hold it around each Dao write, so chunk rows
     * are written one at a time.
     */
    public final static Object DATABASE_LOCK = new Object();

    //***************************
    // data members
    //***************************

    @DatabaseField(columnName = "id", generatedId = true)
    protected int _id;

    /**
     * Null means there is no earlier page; isComplete becomes true only once this and the
     * next-page link are both null.
     */
    @DatabaseField(columnName = "prevPage")
    private String _prevPage;

    /**
     * Set by the descriptor form of init to the number of descriptors received, counting ones
     * later dropped for lacking a card template.
     */
    @DatabaseField(columnName = "pageSize")
    private int _pageSize;

    @DatabaseField(columnName = "nextPage")
    private String _nextPage;

    /**
     * Total reported by the server, Integer.MAX_VALUE when it reported none, or the list size for
     * the list form of init.
     */
    @DatabaseField(columnName = "totalSize")
    private int _totalSize;

    /**
     * Guards _id and the two page links; the element lists are guarded by _elementsLock instead.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();
    protected final Lock _readLock = _lock.readLock();
    protected final Lock _writeLock = _lock.writeLock();

    /**
     * Guards _elements, _viewableElements and their loaded flags; because monitors are reentrant,
     * getElementsClone and updateViewableElementsList can call getElements while holding it.
     */
    private final Object _elementsLock = new Object();
    private boolean _hasPostConstructed = false;

    @Inject
    DatabaseUtils _databaseUtils;

    @Inject
    EntityFactory _entityFactory;

    @Inject
    EntityDeliveryServiceParser _entityParser;

    @Inject
    BackgroundExecutor _executor;

    @Inject
    ExceptionUtils _exceptionUtils;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    EntitlementHelper _entitlementHelper;

    @Inject
    SettingsService _settingsService;

    /**
     * True while the row matches memory: each setter clears it, and persist sets it before
     * writing.
     */
    protected final AtomicBoolean _persisted = new AtomicBoolean(false);
    /**
     * Once true, persist writes nothing; set after unpersist deletes the row, or at construction
     * for a chunk created as not persisted.
     */
    protected final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    /**
     * Cached once true, so isComplete stops reading the links after the first complete result.
     */
    private boolean _isComplete = false;

    /**
     * Kept in index order; getElements hands out this live list, not a copy.
     */
    private final LinkedList<CollectionElement> _elements = new LinkedList<>();
    /**
     * False only for chunks built by the no-argument constructor, so only those query the database
     * on the first getElements.
     */
    private final AtomicBoolean _hasLoadedElements = new AtomicBoolean(false);

    @Inject
    static PersistenceManager _persistenceManager;

    @Inject
    static SignalFactory _signalFactory;
    /**
     * Created during field initialisation from the static factory, so constructing a chunk before
     * static injection fails with a NullPointerException.
     */
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal = _signalFactory.createSignal();


    /**
     * The subset of _elements whose isViewable is true, in the same order, rebuilt by
     * updateViewableElementsList.
     */
    private final LinkedList<CollectionElement> _viewableElements = new LinkedList<>();
    private AtomicBoolean _hasLoadedViewableElements = new AtomicBoolean(false);

    @DatabaseField(columnName = "collectionId", foreign = true)
    public Collection _collection;

    private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

    /**
     * Set by the two-argument constructor or by postConstruct from the collection;
     * consumeDescriptor and handleUpdate call it, so it must be set before either runs.
     */
    private IChunkList _chunks;

    //***************************
    // methods
    //***************************

    public PagedChunk()
    {
        // Marks the chunk as already stored so it is not rewritten until something changes it;
        // elements stay unloaded until first read.
        _persisted.set(true);
    }


    /**
     * Create a PagedChunk
     */
    public PagedChunk(CollectionChunks chunks, boolean persisted)
    {
        // A chunk created as not persisted sets _unpersisted, so persist never writes it; its
        // elements count as loaded, so getElements never queries for them.
        _chunks = chunks;
        _collection = chunks.getCollection();

        _unpersisted.set(!persisted);
        _hasLoadedElements.set(true);
    }

    /**
     * Initialize a PagedChunk from an elements descriptor
     */
    public void init(ElementsDescriptor elementsDesc)
    {
        // INIT appends from index 0 and sets both links, and handleUpdate sends no signal for
        // INIT; consumeDescriptor already calls persist, so clearing _persisted at the end makes
        // the next persist write the sizes set below.
        PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDesc, LoadMoreOption.INIT);
        handleUpdate(chunkUpdater);

        if (elementsDesc.totalNumberOfItems != null)
        {
            _totalSize = elementsDesc.totalNumberOfItems;
        }
        else
        {
            _totalSize = Integer.MAX_VALUE;
        }

        // For example, 20 descriptors of which 18 carry a card template give a page size of 20 but
        // only 18 elements.
        _pageSize = elementsDesc.elements.size();
        _persisted.set(false);
    }

    public void init(List<CollectionElement> elements)
    {
        // Replaces any loaded elements wholesale and marks them loaded, so no later database read
        // overwrites them.
        synchronized (_elementsLock)
        {
            _hasLoadedElements.set(true);
            _elements.clear();
            _elements.addAll(elements);
        }

        _totalSize = _elements.size();
        _pageSize = _totalSize;
        _persisted.set(false);
    }

    /**
     * Get the primary key for the PagedChunk table
     */
    @Override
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
     * Get the uri to load the previous page
     */
    @Override
    public String getPrevPage()
    {
        _readLock.lock();
        try
        {
            return _prevPage;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setPrevPage(String prevPage)
    {
        _writeLock.lock();
        try
        {
            _prevPage = prevPage;
            // Clearing the flag makes the next persist write the new link.
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * Get the uri to load the next page
     */
    @Override
    public String getNextPage()
    {
        _readLock.lock();
        try
        {
            return _nextPage;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public void setNextPage(String nextPage)
    {
        _writeLock.lock();
        try
        {
            _nextPage = nextPage;
            _persisted.set(false);
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public void postConstruct()
    {
        _hasPostConstructed = true;
        // A chunk read from the database has no chunk list yet, so it borrows the one owned by its
        // collection.
        if (_chunks == null && _collection != null)
        {
            _chunks = _collection.getChunks();
        }
    }

    @Override
    public boolean shouldPostConstruct()
    {
        return !_hasPostConstructed;
    }

    @Override
    public void persist() throws SQLException
    {
        // Chunks of search collections, or without a collection, are never stored.
        if (_collection == null || _collection.isSearch())
        {
            return;
        }

        _readLock.lock();
        try
        {
            // getAndSet lets only one caller write per change, even though only the read lock is
            // held. If the write throws, the flag is cleared again, so a later call retries it.
            if (!_persisted.getAndSet(true) && !_unpersisted.get())
            {
                try
                {
                    synchronized (DATABASE_LOCK)
                    {
                        getDao().createOrUpdate(this);
                    }
                }
                catch (SQLException e)
                {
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

    public void unpersist() throws SQLException
    {
        // Search collections are skipped here too, since their chunks were never written.
        if (_collection == null || _collection.isSearch())
        {
            return;
        }

        _writeLock.lock();
        try
        {
            // getAndSet lets only the first call delete the row; setting _persisted afterwards,
            // together with _unpersisted, keeps persist from writing it again.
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

    /**
     * Get the CollectionElements contained within this PagedChunk
     */
    @Override
    public LinkedList<CollectionElement> getElements()
    {
        // Callers get the live list, so changes they make alter this chunk directly;
        // getElementsClone gives a snapshot instead.
        synchronized (_elementsLock)
        {
            // if elements have not been loaded from the database...
            if (!_hasLoadedElements.getAndSet(true))
            {
                synchronized (CollectionElement.DATABASE_LOCK)
                {
                    // fetch elements with this PagedChunk's id from the database
                    try
                    {
                        // Only rows of this collection and this chunk's id are read, ordered by
                        // ascending index to match the order consumeDescriptor builds.
                        List<CollectionElement> elements =
                            CollectionElement
                                .getDao()
                                .queryBuilder()
                                .orderBy("index", true)
                                .where()
                                .eq("collectionId", _collection)
                                .and()
                                .eq("chunkId", _id)
                                .query();
                        _elements.clear();
                        _elements.addAll(elements);
                    }
                    catch (SQLException e)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to load CollectionElements for Collection: %s", _collection);
                        // Clearing the flag makes the next call retry the query; meanwhile the
                        // caller gets whatever the list held before, empty for an unloaded chunk.
                        _hasLoadedElements.set(false);
                    }
                }
            }
        }
        return _elements;
    }

    @Override
    public List<CollectionElement> getElementsClone()
    {
        synchronized (_elementsLock)
        {
            // getElements re-enters the same monitor, so loading and copying happen as one step.
            LinkedList<CollectionElement> elements = getElements();
            return new ArrayList<>(elements);
        }
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements()
    {
        synchronized (_elementsLock)
        {
            // Built once on first access; later changes reach it only through
            // updateViewableElementsList, which consumeDescriptor calls after adding elements.
            if (!_hasLoadedViewableElements.getAndSet(true))
            {
                updateViewableElementsList();
            }
        }
        return _viewableElements;
    }

    void updateViewableElementsList()
    {
        synchronized (_elementsLock)
        {
            // Filters the full list, which may first load it from the database.
            LinkedList<CollectionElement> elements = getElements();

            _viewableElements.clear();
            for (CollectionElement ce : elements)
            {
                if (ce.isViewable())
                {
                    _viewableElements.add(ce);
                }
            }
        }
    }

    @Override
    public int currentSize()
    {
        // Like isEmpty and iterator, this may trigger the lazy database load.
        return getElements().size();
    }

    @Override
    public int currentViewableSize()
    {
        return getViewableElements().size();
    }

    @Override
    public int totalSize()
    {
        return _totalSize;
    }

    @Override
    public int pageSize()
    {
        return _pageSize;
    }

    @Override
    public boolean isEmpty()
    {
        return getElements().isEmpty();
    }


    @Override public CollectionElement getViewableElement(int index)
    {
        // Indexes the viewable list, not the full one, and throws IndexOutOfBoundsException past
        // its end.
        return getViewableElements().get(index);
    }

    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal()
    {
        return _elementsAddedSignal;
    }

    //
    // Iterable
    //
    @Override
    public Iterator<CollectionElement> iterator()
    {
        return getElements().iterator();
    }

    @Override
    public boolean isComplete()
    {
        if (!_isComplete)
        {
            // For example, a first page that came with a next link stays incomplete; once neither
            // link is set, the result is cached as true.
            _isComplete = getPrevPage() == null && getNextPage() == null;
        }

        return _isComplete;
    }


    @Override
    public void loadMore(ModificationKey key, LoadMoreOption option) throws DistributionException
    {
        // Only a caller holding the key registered with the operation delegate may page the chunk.
        if (!validateKey(key))
        {
            throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
        }

        // Any option other than NEXT reads the previous-page link; a null link means nothing is
        // requested, updated or signalled.
        String loadMore = option == LoadMoreOption.NEXT ? getNextPage() : getPrevPage();
        if (loadMore != null)
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "Attempting to load more chunks in direction %s for collection \"%s\"",
                option, _collection == null ? null : _collection.getName());
            EntitlementHelper.TokenResponse tokenResponse = null;
            try
            {
                // The stored link is turned into a full delivery URL, and the request asks for
                // search or view elements to match the collection type.
                String url = _settingsService.createDeliveryUrl(loadMore);
                String mimeType;
                if(_collection.isSearch())
                {
                    mimeType = VersionedEntityMimeTypes.SEARCH_ELEMENTS;
                }
                else
                {
                    mimeType = VersionedEntityMimeTypes.VIEW_ELEMENTS;
                }
                tokenResponse = _entitlementHelper.performMetadataHttpRequest(url, _collection, mimeType);
                // The body is taken before the status check so the finally block closes it on
                // error responses as well.
                ResponseBody body = tokenResponse.response.body();
                try
                {
                    if (!tokenResponse.response.isSuccessful())
                    {
                        throw new DistributionException(
                            ViewerExceptionCode.BAD_RESPONSE,
                            "There was a problem requesting a page from a paged collection",
                            null, tokenResponse.requestUrl, tokenResponse.response.code());
                    }

                    // Parsing, consuming and then handleUpdate must run in this order, so
                    // listeners are signalled only after the elements are indexed, persisted and
                    // merged.
                    ElementsDescriptor elementsDesc = _entityParser.parseElements(body.byteStream());
                    PagedChunkUpdater chunkUpdater = consumeDescriptor(elementsDesc, option);
                    handleUpdate(chunkUpdater);
                }
                finally
                {
                    if (body != null)
                    {
                        body.close();
                    }
                }
            }
            catch (IOException e)
            {
                // IO failures from the request or from reading the body are converted into a
                // DistributionException.
                throw _exceptionUtils.convertIOException(e);
            }
            catch (EntityDeliveryServiceParserException e)
            {
                // tokenResponse is set here, because the parser runs only after the request has
                // returned.
                throw new DistributionException(
                    ViewerExceptionCode.PARSE_ERROR,
                    "EntityDeliveryServiceParserException when parsing a page from a paged collection",
                    e, tokenResponse.requestUrl, -1);
            }
        }
    }

    /**
     * Builds a PagedChunkUpdater for the given direction and fills this chunk from the descriptor,
     * keeping the element indexes equal to their list positions. The list is reindexed and the
     * content and collection elements are persisted before the links are set and the chunk list
     * merges; only then is the updater returned.
     */
    private PagedChunkUpdater consumeDescriptor(ElementsDescriptor elementsDesc, LoadMoreOption option)
    {
        DpsLog.d(DpsLogCategory.CHUNKS, "Consuming elements descriptor containing %d elements and using option %s",
            elementsDesc.elements.size(), option);

        PagedChunkUpdater chunkUpdater = new PagedChunkUpdater(this, option);
        LinkedList<CollectionElement> collectionElementsAdded = new LinkedList<>();
        List<ContentElement> pagedElementsAdded = new ArrayList<>();
        Map<ContentElement, ContentDescriptor> elementsAddedMap = new HashMap<>();
        for (ContentDescriptor descriptor : elementsDesc.elements)
        {
            ContentElement elementToAdd = null;
            // Descriptor types not matched below leave elementToAdd null and are skipped.
            if (descriptor instanceof ArticleDescriptor)
            {
                elementToAdd = _entityFactory.getOrCreateArticle((ArticleDescriptor)descriptor);
            }
            else if (descriptor instanceof CollectionDescriptor)
            {
                elementToAdd = _entityFactory.getOrCreateFilteredCollection((CollectionDescriptor)descriptor);
                // Collection entries also get their unversioned reference refreshed through the
                // factory.
                _entityFactory.getAndUpdateUnversionedReference(elementToAdd);
            }
            else if (descriptor instanceof BannerDescriptor)
            {
                elementToAdd = _entityFactory.getOrCreateBanner((BannerDescriptor)descriptor);
            }
            else if(descriptor instanceof DynamicBannerDescriptor)
            {
                elementToAdd = _entityFactory.getOrCreateDynamicBanner((DynamicBannerDescriptor) descriptor);
            }

            // Entries without a card template link are dropped, since the template lookup below
            // needs one.
            if (elementToAdd != null && descriptor.links.get("cardTemplate") != null)
            {
                pagedElementsAdded.add(elementToAdd);
                elementsAddedMap.put(elementToAdd, descriptor);
            }
        }

        if (pagedElementsAdded.isEmpty())
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "No valid elements were found in the descriptor. Not adding anything.");
        }
        else
        {
            // Collect reference info of first/last CollectionElement before updating any indices
            CollectionElement firstElement = null;
            CollectionElement lastElement = null;

            int startIndex = 0;

            LinkedList<CollectionElement> elements = getElements();
            if (elements != null && !elements.isEmpty())
            {
                firstElement = elements.getFirst();
                lastElement = elements.getLast();
            }

            // if we're putting stuff at the front of the collection...
            if (LoadMoreOption.PREV == option)
            {
                // Adjust indexes of existing CollectionElements to make room for new ones
                int offset = pagedElementsAdded.size();

                for (CollectionElement element : getElements())
                {
                    int index = element.getIndex();
                    element.setIndex(index + offset);
                }

                _databaseUtils.persistCollectionElementsInBatch(getElements());
            }
            else
            // ... we're putting stuff at the end of the collection
            {
                // For example, with 10 existing elements the new ones take indexes 10, 11 and so
                // on.
                startIndex = getElements().size();
            }

            // Create CollectionElements from each new element.
            Map<String, CardTemplate> cardMap = new HashMap<>();
            // Templates are keyed by name, and each descriptor's card link names one through
            // entityName; a name with no match passes a null template on.
            for(LayoutCardTemplate layoutTemplate : _collection.getLayout().getCardTemplates())
            {
                CardTemplate template = layoutTemplate.getCardTemplate();
                cardMap.put(template.getName(), template);
            }

            for (ContentElement element : pagedElementsAdded)
            {
                ContentDescriptor descriptor = elementsAddedMap.get(element);
                LinkDescriptor cardLink = (descriptor.links.get("cardTemplate"));
                CardTemplate cardTemplate = cardMap.get(cardLink.otherData.get("entityName"));
                CollectionElement collectionElement = _entityFactory.createCollectionElement(_collection, element, _id, startIndex, descriptor.sortValue, cardTemplate);
                // Add to Collection's list of elements
                getElements().add(startIndex, collectionElement);
                ++startIndex;
                collectionElementsAdded.add(collectionElement);
            }

            // Persist the new elements
            _databaseUtils.persistContentElementsInBatch(pagedElementsAdded);
            _databaseUtils.persistCollectionElementsInBatch(collectionElementsAdded);

            // NEXT and INIT refresh the next link and PREV and INIT the previous one; a missing
            // link ends paging in that direction, so an INIT page with only next gets a null
            // previous link.
            if (LoadMoreOption.NEXT == option || LoadMoreOption.INIT == option)
            {
                String nextPageHref = null;
                if (elementsDesc.links != null && elementsDesc.links.containsKey("next"))
                {
                    LinkDescriptor next = elementsDesc.links.get("next");
                    nextPageHref = next != null ? next.href : null;
                }

                setNextPage(nextPageHref);
            }

            if (LoadMoreOption.PREV == option || LoadMoreOption.INIT == option)
            {
                String prevPageHref = null;
                if (elementsDesc.links != null && elementsDesc.links.containsKey("prev"))
                {
                    LinkDescriptor prev = elementsDesc.links.get("prev");
                    prevPageHref = prev != null ? prev.href : null;
                }

                setPrevPage(prevPageHref);
            }

            // The chunk list may merge this chunk with an overlapping neighbour before the chunk
            // is stored.
            _chunks.mergeChunkIfOverlapped(chunkUpdater);

            try
            {
                // A failed write is only logged; _persisted is left false, so a later persist
                // retries it.
                persist();
            }
            catch (SQLException e)
            {
                DpsLog.e(DpsLogCategory.DATABASE, e, "persist chunk failed");
            }

            List<CollectionElement> elementsAdded;
            // Works out the new elements from the old boundary element's index: after a PREV load
            // that shifted it from 0 to 5, subList(0, 5) is the five new ones; after a NEXT load
            // past index 9, it is subList(10, size). Both are views of the live list.
            if (LoadMoreOption.PREV == option)
            {
                if(firstElement == null)
                {
                    elementsAdded = elements;
                }
                else
                {
                    elementsAdded = elements.subList(0, firstElement.getIndex());
                }
            }
            else
            {
                if(lastElement == null)
                {
                    elementsAdded = elements;
                }
                else
                {
                    elementsAdded = elements.subList(lastElement.getIndex() + 1, elements.size());
                }
            }

            if (elementsAdded.size() > 0)
            {
                // The viewable list is rebuilt only when something was added.
                updateViewableElementsList();

                // handleUpdate reads this to build the elements-added signal.
                chunkUpdater.elementsAdded = elementsAdded;

                // Prefetch entitlements if any of the new CollectionElements contains a Collection
                final List<String> productIds = new ArrayList<>();
                for (CollectionElement collectionElement : elementsAdded)
                {
                    ContentElement contentElement = collectionElement.getContentElement();
                    if(contentElement instanceof Collection)
                    {
                        productIds.addAll(contentElement.getProductIds());
                    }
                }

                // Entitlement prefetch runs on the background executor so paging does not wait for
                // it, and its IO failures are only logged.
                _executor.execute(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            _entitlementService.prefetchEntitlements(productIds);
                        }
                        catch (IOException e)
                        {
                            DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Failed to prefetch entitlements for new page");
                        }
                    }
                });
            }
        }

        return chunkUpdater;
    }

    //
    // Operation owner methods
    //
    @Override
    public Operation<?> getCurrentStateChangingOperation()
    {
        return _operationOwnerDelegate.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation)
    {
        _operationOwnerDelegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation)
    {
        _operationOwnerDelegate.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key)
    {
        // loadMore relies on this to refuse callers without the registered key.
        return _operationOwnerDelegate.validateKey(key);
    }

    @Override public String toString()
    {
        // Try to do this without calling getElements, as potentially it will call to the disk and we
        // don't want a chunk with 0 elements.
        return "[" + getClass().getSimpleName() + ":" + hashCode() +
            ", collection=" + (_collection == null ? null : _collection.getName()) +
            ", id=" + _id +
            ", size:" + _elements.size() + "]";
    }

    /**
     * Lets the chunk list handle the update first, then signals listeners. INIT never signals, nor
     * does an update with no elements added; PREV reports them at the front and NEXT at the back.
     */
    private void handleUpdate(PagedChunkUpdater updater)
    {
        ChunkElementsAddedData addedData;
        _chunks.handleUpdate(updater);
        if ((LoadMoreOption.INIT != updater.loadOption) && (updater.elementsAdded != null))
        {
            addedData = new ChunkElementsAddedData(this,
                updater.elementsAdded,
                updater.loadOption == LoadMoreOption.PREV ? ChunkElementsAddedData.LocationAdded.FRONT : ChunkElementsAddedData.LocationAdded.BACK);
            _elementsAddedSignal.dispatch(addedData);
        }
    }
}
