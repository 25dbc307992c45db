/*
 * Models a content collection that ORMLite stores in a database table and that is built or updated
 * from parsed CollectionDescriptor data. Elements arrive in chunks, and only the leading chunk's
 * elements are filtered into Cards. LayoutAlgorithm places those Cards into a CardMatrix sized by
 * the Layout's cellsPerRow. The matrix is dropped and rebuilt when the layout, its cellsPerRow or
 * the chunk set changes. Refresh and element loads run as Operations on the executor, and an
 * operation of the same kind already in progress is reused. Fields are guarded by the inherited
 * read and write locks, with separate monitors for the matrix, the lazy layout load and the
 * filtered-collection map.
 */
package com.elretor.destinations.model;

import android.content.Context;

import com.elretor.destinations.browseview.LayoutAlgorithm;
import com.elretor.destinations.collectionview.controller.LoadAtTarget;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.Entitlement;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.LayoutCardTemplate;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.model.vo.ElementsDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.model.vo.LayoutDescriptor;
import com.elretor.destinations.model.vo.LinkDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.collection.CollectionLoadElementsOperation;
import com.elretor.destinations.operation.collection.CollectionLoadMoreElementsOperation;
import com.elretor.destinations.operation.refresh.CollectionRefreshOperation;
import com.elretor.destinations.operation.refresh.EntityRefreshOperation;
import com.elretor.destinations.persistence.ModelObjectCache;
import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.ModificationKey;
import com.elretor.destinations.utils.PrimitiveUtils;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

@DatabaseTable
public class Collection extends ContentElement<Collection>
{

    public static Dao<Collection, String> getDao() throws SQLException
    {
        // Created once and reused by every instance. The static _persistenceManager must already
        // have been injected when this first runs.
        if (_dao == null)
        {
            _dao = _persistenceManager.createDao(Collection.class, "Collection");
        }
        return _dao;
    }

    public static String getCollectionIdFromFilteredCollectionId(String filteredCollectionId)
    {
        // Keeps the second "::::"-separated part of the id and prefixes it with "Collection::::".
        // For example, "Filtered::::abc::::x" splits into Filtered, abc and x, giving
        // "Collection::::abc". An id with no separator has no second part and throws
        // ArrayIndexOutOfBoundsException.
        return filteredCollectionId == null ? null : "Collection::::" + filteredCollectionId.split("::::")[1];
    }

    public Collection()
    {
        super();
        // Both handlers only null the matrix, so the next getMatrix or initializeMatrix call
        // rebuilds it lazily. They are subscribed to a Layout later, by getLayout or
        // replaceLayout.
        _layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>()
        {

            @Override
            public void onDispatch(List<PropertyChange<Layout>> data)
            {
                for (PropertyChange<Layout> propertyChange : data)
                {
                    // Only cellsPerRow changes the matrix's column count, so changes to other
                    // layout properties keep the existing matrix.
                    if ("cellsPerRow".equals(propertyChange.getPropertyName()))
                    {
                        _matrix = null;
                    }
                }
            }
        };

        _layoutInvalidateHandler = new Signal.Handler<Void>()
        {

            @Override
            public void onDispatch(Void data)
            {
                _matrix = null;
            }
        };

    }

    public Collection(CollectionDescriptor desc)
    {
        super(desc);

        // Every constructor must create the same two handlers before any layout subscription can
        // use them.
        _layoutChangeHandler = new Signal.Handler<List<PropertyChange<Layout>>>()
        {

            @Override
            public void onDispatch(List<PropertyChange<Layout>> data)
            {
                for (PropertyChange<Layout> propertyChange : data)
                {
                    if ("cellsPerRow".equals(propertyChange.getPropertyName()))
                    {
                        _matrix = null;
                    }
                }
            }
        };

        _layoutInvalidateHandler = new Signal.Handler<Void>()
        {

            @Override
            public void onDispatch(Void data)
            {
                _matrix = null;
            }
        };

        _isSearch = PrimitiveUtils.safeAssign(desc.isSearch);
        _searchKeyword = desc.searchKeyword;

        _allowDownload = desc.allowDownload;
        // Both parse methods fall back to a default for unknown or null input, so _openTo and
        // _readingPosition are never null after construction.
        _openTo = OpenTo.parse(desc.openTo);
        _readingPosition = ReadingPosition.parse(desc.readingPosition);
        // A missing horizontalNavigation flag means navigation is enabled.
        _isHorizontalNavigationEnabled = desc.horizontalNavigation == null ? true : desc.horizontalNavigation;

        // Marks the layout as resolved, so getLayout never queries the database for a
        // descriptor-built collection. postConstruct sets the layout itself.
        _hasLoadedLayout.set(true);

        // The layout descriptor and elements are only stored here. postConstruct turns them into a
        // Layout and a first paged chunk using the injected factory.
        _layoutDescriptor = desc.layout;

        if (desc.elements != null)
        {
            _elementsDescriptor = desc.elements;
        }

        if (desc.links != null)
        {
            // extract findElement, background and layout links
            Map<String, LinkDescriptor> links = desc.links;
            if (links.containsKey("findElement"))
            {
                LinkDescriptor linkDescriptor = links.get("findElement");
                _findElementHref = linkDescriptor.href;
            }

            if (links.containsKey("background"))
            {
                LinkDescriptor backgroundLinkDescriptor = links.get("background");
                // The whole background link is wrapped so that sized variants of the image can be
                // derived from it.
                _backgroundHref = new DynamicSizedImageHref(backgroundLinkDescriptor);
            }

            if (links.containsKey("layout"))
            {
                _layoutLink = links.get("layout");
            }

            // fall back to the browsePage link for the latest version href
            if (_latestVersionHref == null && desc.links.containsKey("browsePage"))
            {
                LinkDescriptor linkDescriptor = desc.links.get("browsePage");
                _latestVersionHref = linkDescriptor.href;
            }
        }

        _restrictedContentMetadataMap = desc.restrictedCollectionMap;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();

        // Registers this object in the DAO's ModelObjectCache, so later queries for the same id
        // return this instance. The cast requires the DAO's cache to be a ModelObjectCache. A
        // SQLException is logged and construction continues.
        try
        {
            ((ModelObjectCache) getDao().getObjectCache()).silentPut(Collection.class, getId(), this);
        }
        catch (SQLException e)
        {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to add a Collection to the ModelObjectCache");
        }

        // Creates a fresh chunk list, replacing any list getChunks may have created earlier.
        _chunks = _entityFactory.createCollectionChunks(this);

        // An existing layout is kept. Otherwise a full, non-shell layout descriptor is preferred,
        // and a layout link is resolved through the parser only as a fallback.
        if (_layout == null)
        {
            if (_layoutDescriptor != null && !_layoutDescriptor.isShell)
            {
                _layout = _entityFactory.getOrCreateLayout(_layoutDescriptor);
            }
            else if (_layoutLink != null)
            {
                _layout = _entityFactory.getOrCreateLayout(_entityParser.linkToLayoutDescriptor(_layoutLink));
            }
        }

        // Inline elements from the descriptor become the first paged chunk.
        if (_elementsDescriptor != null && _elementsDescriptor.elements != null)
        {
            _chunks.createPagedChunk(_elementsDescriptor);
        }

        // Listeners are attached last, after the chunks and any first chunk exist.
        createElementAddedSignal();
    }

    protected void createElementAddedSignal()
    {
        // Shell collections get no listeners. Each handler is created only while its field is
        // null, so repeated calls never subscribe twice. The elements handler also waits until a
        // leading chunk exists.
        if (!isShell())
        {
            if (_elementsAddedHandler == null && getLeadingChunk() != null)
            {
                _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>()
                {

                    @Override
                    public void onDispatch(ChunkElementsAddedData data)
                    {
                        loadCardsIntoMatrix(data);
                    }
                };
                // Elements added to the leading chunk are passed to the matrix as they arrive.
                getLeadingChunk().getElementsAddedSignal().add(_elementsAddedHandler);
            }

            if (_chunkMergedHandler == null && getChunks() != null)
            {
                _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>()
                {

                    @Override
                    public void onDispatch(PropertyChange<IChunkList> data)
                    {
                        updateElementsAddedSignalToNewChunk(data);
                    }
                };
                // When chunks merge, this handler moves the elements listener to the new leading
                // chunk and reloads the matrix.
                getChunks().getChunkMergedSignal().add(_chunkMergedHandler);
            }
        }
    }

    @Override
    public String getType()
    {
        return "Collection";
    }

    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey key, Object source,
                                                       EntityDescriptor desc, boolean batchChanges)
    {
        // Any other descriptor type, including null, is rejected before the lock is taken.
        if (!(desc instanceof CollectionDescriptor))
        {
            throw new IllegalArgumentException("You must provide an CollectionDescriptor to update a Collection");
        }

        CollectionDescriptor collectionDescriptor = (CollectionDescriptor) desc;

        // All field updates and the change list are built under the write lock. The finally block
        // releases it even if the superclass, the factory or the parser throws.
        _writeLock.lock();
        try
        {
            // The superclass's change list is extended with Collection-specific changes, so one
            // list reports both.
            List<PropertyChange<Collection>> changes = super.updateWith(key, source, desc, batchChanges);

            // Each property follows the same rule. A null descriptor value means no update. Only a
            // differing value records a PropertyChange carrying the old and new value, and then
            // replaces the field.
            if (collectionDescriptor.openTo != null)
            {
                OpenTo newOpenTo = OpenTo.parse(collectionDescriptor.openTo);
                if (newOpenTo != null && !newOpenTo.equals(_openTo))
                {
                    changes.add(new PropertyChange<Collection>(this, "openTo", _openTo, newOpenTo, source));
                    _openTo = newOpenTo;
                }
            }

            if (collectionDescriptor.allowDownload != null
                && _allowDownload != collectionDescriptor.allowDownload)
            {
                changes.add(new PropertyChange<Collection>(this, "allowDownload", _allowDownload,
                    collectionDescriptor.allowDownload, source));
                _allowDownload = collectionDescriptor.allowDownload;
            }

            if (collectionDescriptor.horizontalNavigation != null)
            {
                boolean newIsHorizontalNavEnabled = collectionDescriptor.horizontalNavigation;
                if (newIsHorizontalNavEnabled != _isHorizontalNavigationEnabled)
                {
                    changes.add(new PropertyChange<Collection>(this, "horizontalNavigation",
                        _isHorizontalNavigationEnabled, newIsHorizontalNavEnabled, source));
                    _isHorizontalNavigationEnabled = newIsHorizontalNavEnabled;
                }
            }

            if (collectionDescriptor.readingPosition != null)
            {
                ReadingPosition newReadingPosition = ReadingPosition.parse(collectionDescriptor.readingPosition);
                if (newReadingPosition != null && !newReadingPosition.equals(_readingPosition))
                {
                    changes.add(new PropertyChange<Collection>(this, "readingPosition", _readingPosition,
                        newReadingPosition, source));
                    _readingPosition = newReadingPosition;
                }
            }

            if (collectionDescriptor.layout != null)
            {
                // The factory either returns an existing Layout for this descriptor or creates
                // one.
                Layout newLayout = _entityFactory.getOrCreateLayout(collectionDescriptor.layout);
                if (newLayout != null && !newLayout.equals(_layout))
                {
                    changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, newLayout, source));
                    // replaceLayout moves the layout signal handlers and drops the matrix so it is
                    // rebuilt with the new column count.
                    replaceLayout(newLayout);
                }
            }

            if (collectionDescriptor.elements != null)
            {
                // New inline elements become another paged chunk. This is not recorded as a
                // PropertyChange.
                _chunks.createPagedChunk(collectionDescriptor.elements);
            }

            if (collectionDescriptor.links != null)
            {
                // extract findElement and background links
                Map<String, LinkDescriptor> links = collectionDescriptor.links;
                // Unlike the constructor, only a changed href is applied and reported.
                if (links.containsKey("findElement"))
                {
                    LinkDescriptor linkDescriptor = links.get("findElement");
                    String newFindElementHref = linkDescriptor.href;
                    if (!newFindElementHref.equals(_findElementHref))
                    {
                        changes
                            .add(new PropertyChange<Collection>(this, "findElementHref", _findElementHref,
                                newFindElementHref, source));
                        _findElementHref = newFindElementHref;
                    }
                }

                if (links.containsKey("background"))
                {
                    LinkDescriptor backgroundLinkDescriptor = links.get("background");
                    DynamicSizedImageHref newBackgroundHref =
                        new DynamicSizedImageHref(backgroundLinkDescriptor);
                    // Comparing with equals means a link that produces an equal href is not
                    // reported as a change.
                    if (!newBackgroundHref.equals(_backgroundHref))
                    {
                        changes.add(new PropertyChange<Collection>(this, "backgroundHref", _backgroundHref,
                            newBackgroundHref, source));
                        _backgroundHref = newBackgroundHref;
                    }
                }
            }

            // Resolves the layout again, this time also accepting a layout link. A descriptor
            // layout takes precedence, and the parser turns a link into a descriptor.
            LayoutDescriptor layoutDescriptor = null;
            if (collectionDescriptor.layout != null)
            {
                layoutDescriptor = collectionDescriptor.layout;
            }
            else if (collectionDescriptor.links != null && collectionDescriptor.links.containsKey("layout"))
            {
                LinkDescriptor layoutLink = collectionDescriptor.links.get("layout");
                layoutDescriptor = _entityParser.linkToLayoutDescriptor(layoutLink);
            }

            if (layoutDescriptor != null)
            {
                Layout newLayout = _entityFactory.getOrCreateLayout(layoutDescriptor);
                // Compared by reference, so a different Layout instance is replaced even if it is
                // equal to the current one.
                if (newLayout != _layout)
                {
                    changes.add(new PropertyChange<Collection>(this, "layoutId", _layout, newLayout, source));
                    replaceLayout(newLayout);
                }
            }

            // Any change marks the entity as unpersisted. If a layout change dropped the matrix,
            // it is rebuilt right away.
            if (!changes.isEmpty())
            {
                // invalidate
                _persisted.set(false);

                if (_matrix == null)
                {
                    initializeMatrix();
                }
            }

            // In batch mode no signal is sent and the changes are only returned.
            if (!batchChanges)
            {
                _changedSignal.dispatch(changes);
            }

            return changes;
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public EntityRefreshOperation refresh()
    {
        // _refreshLock serializes the check and the start, so two callers cannot both start a
        // refresh. A running CollectionRefreshOperation is returned instead of a new one.
        synchronized (_refreshLock)
        {
            EntityRefreshOperation refreshOperation = null;
            Operation currentOp = getCurrentStateChangingOperation();

            if (currentOp instanceof CollectionRefreshOperation)
            {
                refreshOperation = (EntityRefreshOperation) currentOp;
            }
            else
            {
                // Search collections refresh through a separate search operation.
                if (isSearch())
                {
                    currentOp = _operationFactory.createSearchRefreshOperation(this);
                }
                else
                {
                    currentOp = _operationFactory.createCollectionRefreshOperation(this);
                }

                try
                {
                    currentOp.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    // shouldn't happen - we just checked if there was an in progress
                    // refresh operation
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
                // The cast requires both factory methods to return EntityRefreshOperation
                // subtypes.
                refreshOperation = (EntityRefreshOperation) currentOp;
            }

            return refreshOperation;
        }
    }

    public ISignalingPagedChunk getLeadingChunk()
    {
        // getChunks creates the chunk list when it is missing, so null is returned here only if
        // the factory yields null.
        return getChunks() != null ? getChunks().getLeadingChunk() : null;
    }

    public void initializeMatrix()
    {
        // The null check is repeated inside _matrixLock, so concurrent callers build at most one
        // matrix.
        synchronized (_matrixLock)
        {
            if (_matrix == null)
            {
                ISignalingPagedChunk leadingChunk = getLeadingChunk();
                // Without a leading chunk or a layout, the matrix stays null and getMatrix returns
                // null.
                if (leadingChunk != null && getLayout() != null)
                {
                    _matrix = new CardMatrix(getLayout().getCellsPerRow());
                    LinkedList<CollectionElement> elementsList = leadingChunk.getElements();
                    if (elementsList != null)
                    {
                        // Existing elements are loaded as if appended at the back. The new matrix
                        // holds 0 cards, so any non-empty chunk passes the size check in
                        // loadCardsIntoMatrix. That call sees _matrix already set and does not
                        // recurse.
                        ChunkElementsAddedData chunkElementsAddedData =
                            new ChunkElementsAddedData(leadingChunk, elementsList,
                                ChunkElementsAddedData.LocationAdded.BACK);
                        loadCardsIntoMatrix(chunkElementsAddedData);
                    }

                    // Listeners learn about the new matrix through a cardMatrix change whose old
                    // value is null.
                    _changedSignal.dispatch(PropertyChange.createList(this, "cardMatrix", null, _matrix));
                }
                // Attaches listeners that an earlier call could not attach for lack of a leading
                // chunk.
                createElementAddedSignal();
            }
        }
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream json) throws EntityDeliveryServiceParserException
    {
        // The parser reads the JSON stream into a CollectionDescriptor for updateWith.
        return _entityParser.parseCollection(json);
    }

    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk chunk,
                                                                ISignalingPagedChunk.LoadMoreOption option)
    {
        // A load-more that is already the current operation is returned as is. Otherwise a new one
        // starts on the executor. If the factory returns null, null is returned.
        Operation currentOp = getCurrentStateChangingOperation();
        if (currentOp instanceof CollectionLoadMoreElementsOperation)
        {
            DpsLog.d(DpsLogCategory.CHUNKS, "getCurrentStateChangingOperation already is CollectionLoadMoreElementsOperation");
        }
        else
        {
            currentOp = _operationFactory.createCollectionLoadMoreElementsOperation(chunk, option);

            if (currentOp != null)
            {
                try
                {
                    currentOp.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    // shouldn't happen - we just checked if there was an in progress
                    // load more operation
                    DpsLog.e(DpsLogCategory.CHUNKS, e, "Unexpected DoubleStartException");
                }
            }
        }
        return (CollectionLoadMoreElementsOperation) currentOp;
    }

    private void updateElementsAddedSignalToNewChunk(PropertyChange<IChunkList> data)
    {
        // Only acts when the merged chunk is now the leading chunk. It then moves the elements
        // listener from the old chunk to the new one and reloads the matrix from scratch.
        synchronized (_matrixLock)
        {
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) data.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) data.getNewValue();
            ISignalingPagedChunk leadingChunk = getLeadingChunk();

            ChunkElementsAddedData chunkElementsAddedData;
            DpsLog.d(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - oldChunk:%s, newChunk:%s, leadingChunk:%s",
                oldChunk, newChunk, leadingChunk);

            if (newChunk == leadingChunk)
            {
                // With no handler yet, createElementAddedSignal creates one and subscribes it to
                // the current leading chunk, which is newChunk.
                if (_elementsAddedHandler == null)
                {
                    createElementAddedSignal();
                }
                else
                {
                    newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                    if (oldChunk != null)
                    {
                        oldChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
                    }
                }
                // FRONT makes loadCardsIntoMatrix clear the matrix and lay out every element of
                // the merged chunk again.
                chunkElementsAddedData =
                    new ChunkElementsAddedData(newChunk, newChunk.getElements(),
                        ChunkElementsAddedData.LocationAdded.FRONT);

                loadCardsIntoMatrix(chunkElementsAddedData);
            }
        }
    }

    private void loadCardsIntoMatrix(final ChunkElementsAddedData chunkElementsAddedData)
    {
        // initializeMatrix may call back into this method with the full chunk. The field is then
        // copied to a local, so a concurrent reset to null cannot affect this pass.
        if (_matrix == null)
        {
            this.initializeMatrix();
        }

        final CardMatrix matrix = _matrix;
        if (matrix == null)
        {
            return;
        }

        // Locks the matrix object itself, so cards are placed into one matrix at a time.
        synchronized (matrix)
        {
            // only the leading chunk feeds the matrix
            if(chunkElementsAddedData.chunk == getLeadingChunk())
            {
                List<CollectionElement> chunkCollectionElements = chunkElementsAddedData.chunk.getElements();

                // A chunk no larger than the matrix's card count counts as already loaded. For
                // example, 20 elements with 20 cards placed does nothing, while 25 elements
                // proceed. The check runs before the FRONT clear, so a merge that leaves the count
                // unchanged never rebuilds.
                if (chunkCollectionElements.size() <= matrix.getCount())
                {
                    DpsLog.w(DpsLogCategory.CHUNKS, "loadCardsIntoMatrix - Doing nothing. Chunk element count must be greater than the matrix card count. \"%s\"",
                             getName());
                }
                else
                {
                    List<CollectionElement> collectionElements = null;
                    // FRONT clears the matrix and re-lays all chunk elements. BACK appends only
                    // the elements just added, for example 5 new elements after 20 already placed.
                    if (chunkElementsAddedData.locationAdded.equals(ChunkElementsAddedData.LocationAdded.FRONT))
                    {
                        matrix.clear();
                        collectionElements = chunkElementsAddedData.chunk.getElements();
                    }
                    else
                    {
                        collectionElements = chunkElementsAddedData.elementsAdded;
                    }

                    List<Card> cards = new ArrayList<Card>();
                    for (CollectionElement collectionElement : collectionElements)
                    {
                        boolean shouldAdd = true;

                        // The template check uses the layout of the collection the element
                        // reports. If it reports none, a non-article element is hidden.
                        ContentElement<?> elementEntity = collectionElement.getContentElement();
                        Collection parentCollection = collectionElement.getCollection();
                        Layout layout = parentCollection != null ? parentCollection.getLayout() : null;
                        CardTemplate cardTemplate = collectionElement.getCardTemplate();

                        // Articles are filtered only by hideFromBrowsePage. Any other element is
                        // dropped unless its card template belongs to that layout.
                        if (elementEntity instanceof Article)
                        {
                            // search mode content is allowed to show hidden elements 
                            shouldAdd = isSearch() || !((Article) elementEntity).hideFromBrowsePage();
                        }
                        else if ((cardTemplate == null || layout == null || !layout.hasTemplate(cardTemplate) ))
                        {
                            // Non-article elements need a card template that the parent layout has.
                            shouldAdd = false;

                            DpsLog.e(DpsLogCategory.BROWSE_VIEW,
                                "Hiding item from BrowseView because of content problems: %s", elementEntity);
                        }

                        if (shouldAdd)
                        {
                            cards.add(new Card(collectionElement));
                        }
                    }

                    DpsLog.d(DpsLogCategory.CHUNKS, "Added %d elements to the cards list for \"%s\".",
                             cards.size(), this.getName());

                    // Only a non-empty list is laid out. The matrix is then marked unpersisted and
                    // saved in the background, because it is stored in its own serialized column.
                    if (cards.size() > 0)
                    {
                        LayoutAlgorithm.apply(matrix, cards, null);
                        _persisted.set(false);
                        backgroundPersist();
                    }
                }
            }
        }
    }

    //
    // METHODS - chunks related
    //
    public CollectionLoadElementsOperation loadAtAsync(Collection sourceCollection, LoadAtTarget target)
    {
        // Same reuse rule as loadMoreElements. A load already in progress is returned, otherwise a
        // new one starts on the executor, and a null from the factory is returned as null.
        Operation currentOp = getCurrentStateChangingOperation();
        if (currentOp instanceof CollectionLoadElementsOperation)
        {
            DpsLog.d(DpsLogCategory.MODEL, "getCurrentStateChangingOperation already is CollectionLoadElementsOperation");
        }
        else
        {
            currentOp = _operationFactory.createCollectionLoadElementsOperation(sourceCollection, target);

            if (currentOp != null)
            {
                try
                {
                    currentOp.start(_executor);
                }
                catch (Operation.DoubleStartException e)
                {
                    // shouldn't happen - we just checked if there was an in progress
                    // load elements operation
                    DpsLog.e(DpsLogCategory.OPERATIONS, e, "Unexpected DoubleStartException");
                }
            }
        }

        return (CollectionLoadElementsOperation) currentOp;
    }

    public void loadAtSync(LoadAtTarget target) throws Throwable
    {
        // Runs on the calling thread and lets any exception from the chunk list propagate.
        getChunks().loadAt(target);
    }

    public void setSideloadedCollectionElements(List<CollectionElement> collectionElements)
    {
        // Unsubscribes both handlers from the old chunk list before discarding it, so old chunks
        // stop feeding the new matrix.
        if (_chunks != null)
        {
            ISignalingPagedChunk oldLeadingChunk = _chunks.getLeadingChunk();
            if (_elementsAddedHandler != null && oldLeadingChunk != null)
            {
                oldLeadingChunk.getElementsAddedSignal().remove(_elementsAddedHandler);
            }
            if (_chunkMergedHandler != null)
            {
                _chunks.getChunkMergedSignal().remove(_chunkMergedHandler);
            }
        }
        // Clearing the handler fields lets createElementAddedSignal, reached through
        // initializeMatrix, subscribe fresh handlers to the new chunks.
        _elementsAddedHandler = null;
        _chunkMergedHandler = null;
        _matrix = null;
        // The side-loaded elements become the only paged chunk of a new chunk list.
        _chunks = _entityFactory.createCollectionChunks(this);
        _chunks.createPagedChunk(collectionElements);
        // Builds the matrix from the side-loaded elements immediately rather than on the next
        // getMatrix call.
        initializeMatrix();
    }

    //
    // METHODS - getters
    //

    public IChunkList getChunks()
    {
        _readLock.lock();
        try
        {
            // Creates the chunk list on first use if postConstruct has not already done so.
            if (_chunks == null)
            {
                _chunks = _entityFactory.createCollectionChunks(this);
            }
            return _chunks;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Returns the CardMatrix, building it from the leading chunk if it doesn't exist yet.
     */
    public CardMatrix getMatrix()
    {
        _readLock.lock();
        try
        {
            if (_matrix == null)
            {
                initializeMatrix();
            }
            // Still null when no leading chunk or layout exists.
            return _matrix;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public OpenTo getOpenTo()
    {
        _readLock.lock();
        try
        {
            return _openTo;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isPinnable()
    {
        _readLock.lock();
        try
        {
            // A null allowDownload counts as not pinnable.
            return _allowDownload != null && _allowDownload ? true : false;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isHorizontalNavigationEnabled()
    {
        _readLock.lock();
        try
        {
            return _isHorizontalNavigationEnabled;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public ReadingPosition getReadingPosition()
    {
        _readLock.lock();
        try
        {
            return _readingPosition;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getFindElementHref()
    {
        _readLock.lock();
        try
        {
            return _findElementHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public DynamicSizedImageHref getDynamicBackgroundHref()
    {
        _readLock.lock();
        try
        {
            return _backgroundHref;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public String getBackgroundHref()
    {
        _readLock.lock();
        try
        {
            // Returns the default-size href of the dynamic background, or null when no background
            // link was given.
            return _backgroundHref == null ? null : _backgroundHref.getDefaultHref();
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public Layout getLayout()
    {
        // Runs once per instance and only for rows loaded from the database, where the foreign
        // layout field holds just the id. It queries the full Layout and subscribes to its change
        // and invalidate signals. The flag is set before the query, so a query that throws is not
        // retried; a missing row is tried again on the next call. A concurrent first caller waits
        // on the flag's monitor until the load has finished.
        synchronized (_hasLoadedLayout)
        {
            if (!_hasLoadedLayout.getAndSet(true) && _layout != null)
            {
                try
                {
                    Layout loadedLayout;
                    synchronized (Layout.DATABASE_LOCK)
                    {
                        loadedLayout = Layout.getDao().queryForId(_layout.getId());
                    }

                    if (loadedLayout != null)
                    {
                        _layout = loadedLayout;
                        _layout.getChangedSignal().add(_layoutChangeHandler);
                        _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
                    }
                    else
                    {
                        _hasLoadedLayout.set(false);
                    }
                }
                catch (SQLException e)
                {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Problem loading Layout reference");
                }
            }
        }

        // The field is read under the read lock after the load monitor is released.
        _readLock.lock();
        try
        {
            return _layout;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    private void replaceLayout(Layout newLayout)
    {
        // Handlers are removed only when the layout counts as loaded. An id-only layout read from
        // the database was never subscribed.
        if (_layout != null && _hasLoadedLayout.get())
        {
            _layout.getChangedSignal().remove(_layoutChangeHandler);
            _layout.getInvalidateSignal().remove(_layoutInvalidateHandler);
        }
        _layout = newLayout;
        // The new layout is a full object, so getLayout must not reload it from the database.
        _hasLoadedLayout.set(true);
        // Dropping the matrix forces a rebuild with the new layout's cellsPerRow.
        _matrix = null;
        if (_layout != null)
        {
            _layout.getChangedSignal().add(_layoutChangeHandler);
            _layout.getInvalidateSignal().add(_layoutInvalidateHandler);
        }
    }

    public boolean isIssue()
    {
        _readLock.lock();
        try
        {
            // A null isIssue column counts as false.
            return _isIssue == null ? false : _isIssue;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    public boolean isDistilled(Context context)
    {
        boolean isDistilled = false;

        // Requires a non-shell collection, an existing matrix and a non-shell layout. _matrix is
        // read directly, so this check never builds a matrix. Every card template of the layout
        // must report itself distilled for this matrix at the device's usable screen size, and the
        // first one that does not ends the loop.
        if (!isShell() && _matrix != null && getLayout() != null && !getLayout().isShell())
        {
            isDistilled = true;

            // iterate through the templates, and if any are not distilled, the collection
            // is not distilled
            for (LayoutCardTemplate layoutTemplate : getLayout().getCardTemplates())
            {
                CardTemplate cardTemplate = layoutTemplate.getCardTemplate();

                if (!cardTemplate.hasDistilled(_matrix, _deviceUtils.getUsableScreenDimensions(context)))
                {
                    isDistilled = false;
                    break;
                }
            }
        }

        return isDistilled;
    }

    public boolean isSearch()
    {
        return _isSearch;
    }

    public String getSearchKeyword()
    {
        return _searchKeyword;
    }

    public HashMap<String, String> getRestrictedContentMetadataMap()
    {
        return _restrictedContentMetadataMap;
    }

    //
    // METHODS - persistence
    //
    @Override
    protected Dao<Collection, String> getInternalDao() throws SQLException
    {
        // Shares the static DAO from getDao with persistence code in the superclass.
        return getDao();
    }

    @Override
    protected Object getDatabaseLock()
    {
        // All Collections share one static monitor for database work.
        return DATABASE_LOCK;
    }

    public int incrementViewCount()
    {
        _writeLock.lock();
        try
        {
            // The increment and read happen under the write lock, so concurrent callers each get a
            // distinct count. Nothing is persisted here.
            ++_openCount;
            return _openCount;
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    /**
     * @return true if this collection already has a filtered collection associated
     * with the specified filter.
     */
    public boolean hasFilteredCollection(String visibilityHash)
    {
        _readLock.lock();
        try
        {
            synchronized (_filteredCollection)
            {
                // A null hash is looked up under the same NO_HASH key that
                // getOrCreateFilteredCollection stores it under.
                return _filteredCollection.containsKey(visibilityHash != null ? visibilityHash : "NO_HASH");
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }

    //
    // METHODS - getters for filteredCollections
    //
    public FilteredCollection getOrCreateFilteredCollection(String filteredDescriptorId)
    {
        FilteredCollection filteredCollection = null;
        _readLock.lock();
        try
        {
            FilteredCollectionData filteredCollectionData = null;

            // A null id, a failed query or a missing row all give null rather than a new filtered
            // collection.
            if (filteredDescriptorId != null)
            {
                synchronized (FilteredCollectionData.DATABASE_LOCK)
                {
                    try
                    {
                        filteredCollectionData = FilteredCollectionData.getDao().queryForId(filteredDescriptorId);
                    }
                    catch (SQLException sqlException)
                    {
                        DpsLog.e(DpsLogCategory.DATABASE, sqlException, "Unable to load FilteredCollectionData from database");
                    }
                }
            }
            filteredCollection =
                                 filteredCollectionData == null ? null
                                                             : getOrCreateFilteredCollection(filteredCollectionData);
        }
        finally
        {
            _readLock.unlock();
        }
        return filteredCollection;
    }

    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor filteredCollectionDescriptor)
    {
        FilteredCollection filteredCollection = null;
        _readLock.lock();
        try
        {
            if (filteredCollectionDescriptor != null)
            {
                // The factory resolves the descriptor into data first. The visibility-hash map
                // then decides whether a new FilteredCollection is created.
                FilteredCollectionData filteredCollectionData = _entityFactory
                    .getOrCreateFilteredCollectionData(filteredCollectionDescriptor);
                filteredCollection = getOrCreateFilteredCollection(filteredCollectionData);
            }
        }
        finally
        {
            _readLock.unlock();
        }
        return filteredCollection;
    }

    public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData filteredCollectionData)
    {
        _readLock.lock();
        FilteredCollection filteredCollection = null;
        try
        {
            // The map's monitor makes the lookup and insert atomic, so each visibility hash maps
            // to one FilteredCollection per collection. Null data and data without a hash share
            // the NO_HASH entry and are created with that data.
            synchronized (_filteredCollection)
            {
                String visibilityHash =
                                        filteredCollectionData == null || filteredCollectionData.getVisibilityHash() == null
                                                                                                                            ? "NO_HASH"
                                                                                                                            : filteredCollectionData
                                                                                                                                .getVisibilityHash();
                filteredCollection = _filteredCollection.get(visibilityHash);

                if (filteredCollection == null)
                {
                    filteredCollection = _entityFactory.createFilteredCollection(this, filteredCollectionData);
                    _filteredCollection.put(visibilityHash, filteredCollection);
                }
            }

        }
        finally
        {
            _readLock.unlock();
        }
        return filteredCollection;
    }

    @Override
    public void persist() throws SQLException
    {
        // Search collections are never written to the database.
        if (!isSearch())
        {
            super.persist();
        }
    }

    public Entitlement getEntitlement()
    {
        // Looks up an existing entitlement for this collection's product ids. It is returned only
        // when it actually grants entitlement, otherwise null.
        Entitlement entitlement = _entitlementService.getExistingEntitlement(getProductIds(), true);
        return entitlement != null && entitlement.isEntitlement() ? entitlement : null;
    }

    //
    // MEMBERS
    //
    @Inject
    EntityFactory _entityFactory;

    @Inject
    EntityDeliveryServiceParser _entityParser;

    @Inject
    FileUtils _fileUtils;
    
    @Inject
    DeviceUtils _deviceUtils;

    @Inject
    SignalFactory _signalFactory;

    @Inject
    EntitlementService _entitlementService;

    /**
     * Shared by every instance and created lazily by getDao.
     */
    static Dao<Collection, String> _dao = null;

    /**
     * A static field, so Collection$$StaticInjection fills it rather than per-instance injection.
     */
    @Inject
    static PersistenceManager _persistenceManager;

    /**
     * Returned by getDatabaseLock as the monitor for this class's database work.
     */
    public static final Object DATABASE_LOCK = new Object();

    @DatabaseField(columnName = "openTo")
    private OpenTo _openTo;

    @DatabaseField(columnName = "allowDownload")
    private Boolean _allowDownload = null;

    @DatabaseField(columnName = "horizontalNavigation")
    private Boolean _isHorizontalNavigationEnabled = null;

    /**
     * Serialized into its column, so a collection read from the database keeps its laid-out
     * matrix.
     */
    @DatabaseField(columnName = "cardMatrix", dataType = DataType.SERIALIZABLE)
    private CardMatrix _matrix = null;

    @DatabaseField(columnName = "readingPosition")
    private ReadingPosition _readingPosition = null;

    @DatabaseField(columnName = "findElementHref")
    private String _findElementHref = null;

    @DatabaseField(columnName = "backgroundHref", dataType = DataType.SERIALIZABLE)
    private DynamicSizedImageHref _backgroundHref = null;

    @DatabaseField(columnName = "openCount")
    private int _openCount = 0;

    /**
     * A foreign field, so a database read fills only the Layout id. getLayout replaces it with the
     * full row.
     */
    @DatabaseField(columnName = "layoutId", foreign = true)
    private Layout _layout;

    @DatabaseField(columnName = "restrictedContentMetadataMap", dataType = DataType.SERIALIZABLE)
    protected HashMap<String, String> _restrictedContentMetadataMap = null;

    @DatabaseField(columnName = "isIssue")
    protected Boolean _isIssue = null;

    /**
     * Not a column. It is rebuilt in postConstruct or on the first getChunks call.
     */
    private CollectionChunks _chunks;

    /**
     * Keyed by visibility hash, with NO_HASH when there is none, and guarded by its own monitor.
     */
    private Map<String, FilteredCollection> _filteredCollection = new HashMap<String, FilteredCollection>();

    /**
     * False until getLayout loads the full layout, or until a descriptor or replaceLayout supplies
     * one.
     */
    private AtomicBoolean _hasLoadedLayout = new AtomicBoolean(false);

    /**
     * Guards matrix creation and the reaction to chunk merges.
     */
    private Object _matrixLock = new Object();

    private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = null;
    private Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = null;

    /**
     * Stored from the descriptor so postConstruct can resolve it into a Layout if no inline layout
     * is usable.
     */
    private LinkDescriptor _layoutLink = null;

    private ElementsDescriptor _elementsDescriptor = null;

    private LayoutDescriptor _layoutDescriptor = null;

    private boolean _isSearch = false;
    private String _searchKeyword = null;

    //
    // HANDLER - layout changed on this collection
    //
    private Signal.Handler<List<PropertyChange<Layout>>> _layoutChangeHandler;

    //
    // HANDLER - layout invalidated on this collection
    //
    private Signal.Handler<Void> _layoutInvalidateHandler;

    // 
    // ENUM - where reading position goes when reopening the collection
    //
    public enum ReadingPosition
    {
        RESET("reset"),
        /**
         * When this mode is on, reading position will persist.
         */
        RETAIN("retain");

        private ReadingPosition(String parseValue)
        {
            this.parseValue = parseValue;
        }

        /**
         * Matches the wire value exactly and case-sensitively. Null or unknown input logs at debug
         * level and yields RETAIN, so "Reset" gives RETAIN.
         */
        public static ReadingPosition parse(String value)
        {
            for (ReadingPosition readingPosition : values())
            {
                if (readingPosition.parseValue.equals(value))
                {
                    return readingPosition;
                }
            }

            DpsLog.d(DpsLogCategory.PARSING, "Found invalid ReadingPosition value on Collection: %s", value);
            return RETAIN;
        }

        @Override
        public String toString()
        {
            // Returns the wire value, so parse applied to a constant's toString gives back that
            // constant.
            return parseValue;
        }

        //

        public final String parseValue;
    }

    // 
    // ENUM - where collection opens to by default
    //
    public enum OpenTo
    {
        /**
         * User will skip hitting the browsePage.
         */
        CONTENT_VIEW("contentView"),
        /**
         * The normal mode for opening a collection - user will be taken to the browsePage
         */
        BROWSE_PAGE("browsePage");

        private OpenTo(String parseValue)
        {
            this.parseValue = parseValue;
        }

        /**
         * Uses the same exact matching as ReadingPosition.parse, but unknown or null input logs a
         * warning and yields BROWSE_PAGE.
         */
        public static OpenTo parse(String value)
        {
            for (OpenTo openTo : values())
            {
                if (openTo.parseValue.equals(value))
                {
                    return openTo;
                }
            }

            DpsLog.w(DpsLogCategory.PARSING, "Found invalid OpenTo value on Collection: %s", value);
            return BROWSE_PAGE;
        }

        @Override
        public String toString()
        {
            return parseValue;
        }

        //

        public final String parseValue;
    }
}
