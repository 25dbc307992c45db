/*
 * Wraps an unfiltered Collection as a filtered view whose own state (pin state, download flags,
 * storage roots, storage id and last-access time) lives in a FilteredCollectionData record. Most
 * descriptor and model getters forward to the wrapped collection, while chunks are built from the
 * wrapped chunks and the record's visibility map. The constructor copies the own fields in from
 * the record, persist copies them back, and the inherited _persisted flag, cleared by setters when
 * a value changes, decides whether that write happens. Mutators need a valid ModificationKey and
 * take the inherited write lock, readers take the read lock, and pin operations are reused or
 * created under a separate monitor.
 */
package com.elretor.destinations.model;

import android.content.Context;

import com.elretor.destinations.collectionview.controller.LoadAtTarget;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EdgeAuthToken;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.model.vo.EntityDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.RefreshEntitlementsOperation;
import com.elretor.destinations.operation.RefreshOffersOperation;
import com.elretor.destinations.operation.collection.CollectionLoadElementsOperation;
import com.elretor.destinations.operation.collection.CollectionLoadMoreElementsOperation;
import com.elretor.destinations.operation.pinning.ClearPinFlagsOperation;
import com.elretor.destinations.operation.pinning.PinCollectionPagedChunksOperation;
import com.elretor.destinations.operation.pinning.SetPinInProgressOperation;
import com.elretor.destinations.operation.pinning.SetPinnedOperation;
import com.elretor.destinations.operation.pinning.SetPinnedWithErrorOperation;
import com.elretor.destinations.operation.pinning.UnpinCollectionOperation;
import com.elretor.destinations.operation.refresh.EntityRefreshOperation;
import com.elretor.destinations.persistence.ModelObjectCache;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.EntityDeliveryServiceParserException;
import com.elretor.destinations.utils.ModificationKey;

import java.io.File;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A wrapper class for Collections with Filters applied to them.
 */
public class FilteredCollection extends Collection implements Purgeable
{
    /**
     * Builds the id that isSame later rebuilds and compares against getId. For example, selfHref
     * "/c/1" with no visibility response gives "FilteredCollection::::/c/1::::NO_HASH"; with a
     * response, its hash replaces NO_HASH.
     */
    public static String generateId(CollectionDescriptor collection)
    {
        return "FilteredCollection::::" + collection.selfHref + "::::"
                + (collection.contentVisibilityResponse == null ? "NO_HASH"
                        : collection.contentVisibilityResponse.hash);
    }

    /**
     * The pin state of the FilteredCollection, as a {@link PinState} mask.
     */
    protected int _pinState;

    /**
     * The root directory of the location of the unzipped Collection contents on disk.
     */
    protected File _root;

    /**
     * The root directory of the location of the unzipped Collection contents on disk. Named to
     * indicate this is a temporary location unzipped during the purge operation.
     */
    protected File _tempRoot;

    /**
     * A logical descriptor that uniquely identifies the parent(s) of the installed download.
     */
    protected String _localStorageId;

    /**
     * Represents the last time *anything* about this Collection was accessed.
     */
    protected long _lastAccessedTime;

    /**
     * The flags indicating which {@link DownloadPart} are
     * installed on the device.
     */
    protected int _downloadFlags;

    // Simple lock to help ensure we don't overlap operations.
    private final Object _operationLock = new Object();

    /**
     * Filled by the generated members injector after construction, so it is null inside the
     * constructor.
     */
    @Inject
    DatabaseUtils _databaseUtils;

    /**
     * Target of nearly all delegated getters and operations; state changed through the forwarding
     * setters lands on this shared object.
     */
    private Collection _unfilteredCollection = null;

    /**
     * Source of the visibility map and of the persisted own fields; when it is null the
     * constructor skips loading and _id stays unset.
     */
    private final FilteredCollectionData _filteredCollectionData;

    /**
     * Built lazily in getChunks under _filteredChunksLock, and replaced outright by
     * setSideloadedCollectionElements.
     */
    private FilteredCollectionChunks _filteredChunks;
    private final Object _filteredChunksLock = new Object();

    public Collection getEdsCollection()
    {
        return _unfilteredCollection;
    }

    public FilteredCollectionData getFilteredCollectionData()
    {
        return _filteredCollectionData;
    }

    public FilteredCollection(Collection collection, FilteredCollectionData filteredCollectionData)
    {
        _unfilteredCollection = collection;
        _filteredCollectionData = filteredCollectionData;

        // A null record is only logged; the object is still built, but isVisible, persist and the
        // chunk builders dereference the record and would fail.
        if (_filteredCollectionData == null)
        {
            DpsLog.e(DpsLogCategory.MODEL, "FilteredCollectionData is null");
        }
        else
        {
            loadDataFromPersistedFields();
        }
    }

    /**
     * {@inheritDoc}.<br>
     *
     * Also persists the {@link FilteredCollectionData} when this object has unsaved changes.
     *
     * @throws SQLException
     */
    @Override
    public void persist() throws SQLException
    {
        // Search collections are never written, neither the wrapped one nor this wrapper.
        if (!_unfilteredCollection.isSearch())
        {
            // The wrapped collection is persisted on every call, even when this wrapper has no
            // unsaved changes.
            _unfilteredCollection.persist();

            // Claims the save by flipping the flag before writing, so a concurrent persist call
            // skips the duplicate write.
            if (_persisted.compareAndSet(false, true))
            {
                saveDataToPersistedFields();

                // Save the Collection with the model.
                try
                {
                    _filteredCollectionData.persist();
                }
                catch (SQLException e)
                {
                    // Resets the flag so that a later persist call retries the write instead of
                    // treating it as done.
                    _persisted.set(false);
                    throw e;
                }
            }
        }
    }

    /**
     * The state of the pinned/unpinning process.
     */
    public enum PinState
    {
        /**
         * The item isn't pinned.
         */
        NONE(0),

        /**
         * The item is in the process of being pinned.
         */
        PIN_IN_PROGRESS(1),

        /**
         * The item is completely downloaded.
         */
        PINNED(1 << 1),

        /**
         * The item was pinned, but then was downloaded again and we couldn't find some needed
         * stuff.
         */
        PINNED_WITH_ERROR(1 << 2),

        /**
         * The item is in the process of being pinned, but it doesn't care whether the the pin
         * succeeds or fails.
         */
        PIN_IN_PROGRESS_SILENT(1 << 3);

        /**
         * Stored as a single value in _pinState, not combined; isPinStateSet compares with
         * equality.
         */
        public final int mask;

        PinState(int mask)
        {
            this.mask = mask;
        }
    }

    /**
     * The parts of installation downloaded.
     * <p/>
     * Values can be used as flags because each will always have a power of 2 value. 0 is reserved
     * for the {@link #NOTHING} enum.
     */
    public static enum DownloadPart
    {
        /**
         * Sentinel to indicate no parts are installed.
         */
        NOTHING(0),

        /**
         * The download of the parts of this installation has been initiated and is in progress.
         */
        DOWNLOAD_INITIATED(1),

        /**
         * The install is ready to be browsed.
         */
        BROWSE_PAGE(1 << 1),

        /**
         * The installation (or its parts) are in the process of being purged.
         */
        PURGE_IN_PROGRESS(1 << 2);

        /**
         * Powers of two except NOTHING, so isDownloaded can test each part with a bitwise AND.
         */
        @SuppressWarnings("JavaDoc")
        public final int mask;

        /**
         * Constructor.
         *
         * @param mask The mask used to indicate the part is downloaded.
         */
        DownloadPart(int mask)
        {
            this.mask = mask;
        }
    }

    /**
     * Returns whether the FilteredCollection should be visible or hidden.
     */
    public boolean isVisible()
    {
        HashMap<String, Boolean> visibilityMap = _filteredCollectionData.getVisibilityMap();

        // An entity is visible when there is no map or no entry for its id; otherwise the stored
        // Boolean decides.
        return visibilityMap == null || !visibilityMap.containsKey(getEntityId())
                || visibilityMap.get(getEntityId());
    }

    /**
     * @return The logical descriptor that uniquely identifies the parent(s) of the installed
     *         download.
     */
    @Override
    public String getLocalStorageId()
    {
        // Reads of the own fields take the inherited read lock so that they pair with updates made
        // under the write lock.
        _readLock.lock();
        try
        {
            return _localStorageId;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return The root directory of the location of the unzipped Collection contents on disk. Named
     *         to indicate this is a temporary location unzipped during the purge operation.
     */
    public File getTempRoot()
    {
        _readLock.lock();
        try
        {
            return _tempRoot;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * @return The root directory of the location of the unzipped Collection contents on disk.
     */
    @Override
    public File getRoot()
    {
        _readLock.lock();
        try
        {
            return _root;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    @Override
    public void setLastAccessedTime(ModificationKey key, long lastAccessedTime)
    {
        // The key check runs before locking, so a bad key throws without touching any state.
        if (!validateKey(key))
        {
            throw new IllegalArgumentException(
                    "You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try
        {
            // Only a real change marks the object unpersisted, so repeating the same time triggers
            // no database write.
            if (_lastAccessedTime != lastAccessedTime)
            {
                _lastAccessedTime = lastAccessedTime;
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }
    }

    @Override
    public long getLastAccessedTime()
    {
        _readLock.lock();
        try
        {
            return _lastAccessedTime;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Determines if the parts specified are all downloaded.
     *
     * @param parts One or more {@link DownloadPart} to verify
     * @return true if the all the specified parts are downloaded. false if at least one part
     *         specified is not downloaded
     */
    public boolean isDownloaded(DownloadPart... parts)
    {
        _readLock.lock();
        try
        {
            // An empty argument list throws, so "no parts" never counts as trivially downloaded;
            // the finally block still releases the lock.
            if (parts.length == 0)
            {
                throw new IllegalArgumentException("Must specify at least one part");
            }

            for (DownloadPart part : parts)
            {
                switch (part)
                {
                    // NOTHING means no flag is set at all. For example, with flags 0,
                    // isDownloaded(NOTHING) is true and isDownloaded(BROWSE_PAGE) is false.
                    case NOTHING:
                    {
                        if (_downloadFlags != 0)
                        {
                            return false;
                        }
                        break;
                    }
                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                    {
                        // Every listed part must have its bit set. For example, with flags 3
                        // (DOWNLOAD_INITIATED and BROWSE_PAGE), BROWSE_PAGE passes and
                        // PURGE_IN_PROGRESS fails.
                        if ((_downloadFlags & part.mask) == 0)
                        {
                            return false;
                        }
                        break;
                    }
                    default:
                    {
                        throw new IllegalArgumentException("Unhandled download part: " + part);
                    }
                }
            }

            return true;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Marks part of the install as downloaded and persists the DB change.
     *
     * @param key The key that must be provided if the modification should succeed.
     * @param parts The part or set of parts that are now downloaded
     */
    public void setDownloaded(ModificationKey key, DownloadPart... parts)
    {
        if (!validateKey(key))
        {
            throw new IllegalArgumentException(
                    "You must have the modificationKey in order to modify this item");
        }

        _writeLock.lock();
        try
        {
            int preUpdate = _downloadFlags;
            for (DownloadPart part : parts)
            {
                switch (part)
                {
                    case NOTHING:
                    case DOWNLOAD_INITIATED:
                    case BROWSE_PAGE:
                    case PURGE_IN_PROGRESS:
                    {
                        // Each part replaces the whole flag value instead of being OR-ed in, so
                        // with several parts the last one decides. For example, BROWSE_PAGE then
                        // PURGE_IN_PROGRESS leaves 4, and NOTHING clears everything.
                        _downloadFlags = part.mask;
                        break;
                    }
                    default:
                    {
                        throw new IllegalArgumentException("Unhandled install part: " + part);
                    }
                }
            }
            // Comparing against the value on entry means changes that end where they started do
            // not mark the object unpersisted.
            if (preUpdate != _downloadFlags)
            {
                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }

    }

    /**
     * Determines if the current pin state equals the specified state.
     *
     * @param state The {@link PinState} to verify
     */
    public boolean isPinStateSet(PinState state)
    {
        _readLock.lock();
        try
        {
            // An exact match, not a bit test. For example, a state of PIN_IN_PROGRESS_SILENT (8)
            // does not match PIN_IN_PROGRESS (1).
            return _pinState == state.mask;
        }
        finally
        {
            _readLock.unlock();
        }
    }

    /**
     * Sets the pin state and dispatches a change signal if it changed.
     *
     * @param key The key that must be provided if the modification should succeed.
     * @param state The new pin state
     */
    public void setPinState(ModificationKey key, Object caller, PinState state)
    {
        if (!validateKey(key))
        {
            throw new IllegalArgumentException(
                    "You must have the modificationKey in order to modify this item");
        }

        // Changes are gathered under the lock and dispatched only after it is released, so
        // listeners run without the write lock held.
        List<PropertyChange<Collection>> changes = new ArrayList<PropertyChange<Collection>>();
        _writeLock.lock();
        try
        {
            int preUpdate = _pinState;
            _pinState = state.mask;

            if (preUpdate != _pinState)
            {
                // The change carries the raw masks. For example, finishing a pin reports 1 to 2,
                // and `caller` is passed through for listeners to identify the source.
                changes.add(new PropertyChange<Collection>(this, "pinState", preUpdate, _pinState,
                        caller));

                _persisted.set(false);
            }
        }
        finally
        {
            _writeLock.unlock();
        }

        if (!changes.isEmpty())
        {
            // Relies on postConstruct having created _changedSignal.
            _changedSignal.dispatch(changes);
        }
    }

    public SetPinInProgressOperation getOrCreateSetPinInProgressOperation(boolean isSilent)
    {
        // The scan and the creation happen under one monitor, so two callers cannot both miss an
        // existing operation and each create one. The same pattern repeats in the getOrCreate
        // methods below.
        synchronized (_operationLock)
        {
            Map<String, Operation<?>> pending = getCurrentOperations();
            for (Operation<?> op : pending.values())
            {
                if (op instanceof SetPinInProgressOperation)
                {
                    // Returns the first pending operation of this type whatever its silent
                    // setting; isSilent only affects a newly created operation.
                    return (SetPinInProgressOperation) op;
                }
            }

            return _operationFactory.createSetCollectionPinInProgressOperation(this, isSilent);
        }
    }

    public SetPinnedOperation getOrCreateSetPinnedOperation()
    {
        synchronized (_operationLock)
        {
            Map<String, Operation<?>> pending = getCurrentOperations();
            for (Operation<?> op : pending.values())
            {
                if (op instanceof SetPinnedOperation)
                {
                    return (SetPinnedOperation) op;
                }
            }

            return _operationFactory.createSetCollectionPinnedOperation(this);
        }
    }

    public SetPinnedWithErrorOperation getOrCreateSetPinnedWithErrorOperation()
    {
        synchronized (_operationLock)
        {
            Map<String, Operation<?>> pending = getCurrentOperations();
            for (Operation<?> op : pending.values())
            {
                if (op instanceof SetPinnedWithErrorOperation)
                {
                    return (SetPinnedWithErrorOperation) op;
                }
            }

            return _operationFactory.createSetCollectionPinnedWithErrorOperation(this);
        }
    }

    public ClearPinFlagsOperation getOrCreateClearPinFlagsOperation()
    {
        synchronized (_operationLock)
        {
            Map<String, Operation<?>> pending = getCurrentOperations();
            for (Operation<?> op : pending.values())
            {
                if (op instanceof ClearPinFlagsOperation)
                {
                    return (ClearPinFlagsOperation) op;
                }
            }

            return _operationFactory.createClearPinFlagsOperation(this);
        }
    }

    public PinCollectionPagedChunksOperation getOrCreatePinPagedChunksOperation()
    {
        synchronized (_operationLock)
        {
            Map<String, Operation<?>> pending = getCurrentOperations();
            for (Operation<?> op : pending.values())
            {
                if (op instanceof PinCollectionPagedChunksOperation)
                {
                    return (PinCollectionPagedChunksOperation) op;
                }
            }

            return _operationFactory.createPinCollectionPagedChunksOperation(this);
        }
    }

    public UnpinCollectionOperation getOrCreateUnpinOperation()
    {
        synchronized (_operationLock)
        {
            Map<String, Operation<?>> pending = getCurrentOperations();
            for (Operation<?> op : pending.values())
            {
                if (op instanceof UnpinCollectionOperation)
                {
                    return (UnpinCollectionOperation) op;
                }
            }

            return _operationFactory.createUnpinCollectionOperation(this);
        }
    }

    // Descriptor-based

    @Override
    public String getId()
    {
        // Comes from the record's collection id loaded in the constructor, not from the wrapped
        // collection, so the wrapper has an identity distinct from the collection it wraps.
        return _id;
    }

    @Override
    public String getType()
    {
        return "FilteredCollection";
    }

    /**
     * From here the descriptor getters forward to the wrapped collection, so the wrapper reports
     * the same href, entity id, name and dates as the unfiltered collection.
     */
    @Override
    public String getSelfHref()
    {
        return _unfilteredCollection.getSelfHref();
    }

    @Override
    public String getEntityId()
    {
        return _unfilteredCollection.getEntityId();
    }

    @Override
    public String getLatestVersionHref()
    {
        return _unfilteredCollection.getLatestVersionHref();
    }

    @Override
    public String getName()
    {
        return _unfilteredCollection.getName();
    }

    @Override
    public String getVersion()
    {
        return _unfilteredCollection.getVersion();
    }

    @Override
    public Date getPublished()
    {
        return _unfilteredCollection.getPublished();
    }

    @Override
    public Date getCreated()
    {
        return _unfilteredCollection.getCreated();
    }

    @Override
    public Date getModified()
    {
        return _unfilteredCollection.getModified();
    }

    @Override
    public void setEdgeAuthToken(EdgeAuthToken edsAuthToken)
    {
        // Sets the token on the wrapped collection itself, so the unfiltered collection sees the
        // new token too.
        _unfilteredCollection.setEdgeAuthToken(edsAuthToken);
    }

    @Override
    public EdgeAuthToken getEdgeAuthToken()
    {
        return _unfilteredCollection.getEdgeAuthToken();
    }

    @Override
    public Boolean isShell()
    {
        return _unfilteredCollection.isShell();
    }

    @Override
    public boolean isSideloaded()
    {
        return _unfilteredCollection.isSideloaded();
    }

    @Override
    public UnversionedReference<Publication> getPublication()
    {
        return _unfilteredCollection.getPublication();
    }

    @Override
    public boolean isSimilar(EntityDescriptor descriptor)
    {
        // Similarity is the same strict id match as isSame, including the visibility hash.
        return isSame(descriptor);
    }

    @Override
    public boolean isSame(EntityDescriptor descriptor)
    {
        // Any descriptor that is not a CollectionDescriptor throws ClassCastException here.
        CollectionDescriptor desc = (CollectionDescriptor) descriptor;
        // Uses isFilterable rather than the null check in generateId. For example, selfHref "/c/1"
        // that is not filterable matches an id of "FilteredCollection::::/c/1::::NO_HASH".
        String md5 = desc.isFilterable() ? desc.contentVisibilityResponse.hash : "NO_HASH";
        return getId().equals(getType() + "::::" + desc.selfHref + "::::" + md5);
    }

    // Model Accessors

    @Override
    public String getTitle()
    {
        return _unfilteredCollection.getTitle();
    }

    @Override
    public String getShortTitle()
    {
        return _unfilteredCollection.getShortTitle();
    }

    @Override
    public String getAbstract()
    {
        return _unfilteredCollection.getAbstract();
    }

    @Override
    public String getShortAbstract()
    {
        return _unfilteredCollection.getShortAbstract();
    }

    @Override
    public String getCategory()
    {
        return _unfilteredCollection.getCategory();
    }

    @Override
    public String getDepartment()
    {
        return _unfilteredCollection.getDepartment();
    }

    @Override
    public String getAuthor()
    {
        return _unfilteredCollection.getAuthor();
    }

    @Override
    public String getAuthorUrl()
    {
        return _unfilteredCollection.getAuthorUrl();
    }

    @Override
    public boolean isAd()
    {
        return _unfilteredCollection.isAd();
    }

    @Override
    public DynamicSizedImageHref getDynamicThumbnailHref()
    {
        return _unfilteredCollection.getDynamicThumbnailHref();
    }

    @Override
    public String getSocialSharingUrl()
    {
        return _unfilteredCollection.getSocialSharingUrl();
    }

    @Override
    public List<String> getProductIds()
    {
        return _unfilteredCollection.getProductIds();
    }

    @Override
    public boolean isEntitled()
    {
        return _unfilteredCollection.isEntitled();
    }

    @Override
    public boolean isEntitled(boolean busyOkay)
    {
        return _unfilteredCollection.isEntitled(busyOkay);
    }

    @Override
    public boolean hasEntitlement()
    {
        return _unfilteredCollection.hasEntitlement();
    }

    @Override
    public RefreshEntitlementsOperation refreshEntitlements()
    {
        // The returned operations belong to the wrapped collection; no wrapper state changes from
        // these calls.
        return _unfilteredCollection.refreshEntitlements();
    }

    @Override
    public RefreshOffersOperation refreshOffers()
    {
        return _unfilteredCollection.refreshOffers();
    }

    @Override
    public boolean isSearch()
    {
        return _unfilteredCollection.isSearch();
    }

    @Override
    public String getSearchKeyword()
    {
        return _unfilteredCollection.getSearchKeyword();
    }

    @Override
    public List<String> getKeywords()
    {
        return _unfilteredCollection.getKeywords();
    }

    @Override
    public EntityRefreshOperation refresh()
    {
        return _unfilteredCollection.refresh();
    }

    @Override
    public List<PropertyChange<Collection>> updateWith(ModificationKey modificationKey,
            Object caller, EntityDescriptor descriptor, boolean isStale)
    {
        // The wrapped collection applies the update; the changes are re-dispatched on this
        // wrapper's own signal so that its listeners hear them too.
        List<PropertyChange<Collection>> changes =
                _unfilteredCollection.updateWith(modificationKey, caller, descriptor, isStale);

        // Stale updates and empty change lists are returned without notifying this wrapper's
        // listeners.
        if (!changes.isEmpty() && !isStale)
        {
            _changedSignal.dispatch(changes);
        }

        return changes;
    }

    @Override
    public EntityDescriptor jsonToDescriptor(InputStream inputStream)
            throws EntityDeliveryServiceParserException
    {
        return _unfilteredCollection.jsonToDescriptor(inputStream);
    }

    @Override
    public void postConstruct()
    {
        // The signal must be created here before setPinState or updateWith can dispatch on it.
        _hasPostConstructed = true;
        _changedSignal = _signalFactory.createSignal();

        try
        {
            ((ModelObjectCache) getDao().getObjectCache())
                    .silentPut(FilteredCollection.class, getId(), this);
        }
        catch (SQLException e)
        {
            // A cache failure is logged and construction goes on, so the object works but is not
            // registered in the cache under its id.
            DpsLog.e(DpsLogCategory.DATABASE, e,
                    "Failed to add a Collection to the ModelObjectCache");
        }

        // Setup the add signal for the chunk
        createElementAddedSignal();
    }

    @Override
    public CollectionLoadMoreElementsOperation loadMoreElements(ISignalingPagedChunk chunk,
            ISignalingPagedChunk.LoadMoreOption loadMoreOption)
    {
        return _unfilteredCollection.loadMoreElements(chunk, loadMoreOption);
    }

    @Override
    public CollectionLoadElementsOperation loadAtAsync(Collection collection,
            LoadAtTarget target)
    {
        // The collection argument is not used; this wrapper is passed so that the load runs
        // against the filtered view.
        return _unfilteredCollection.loadAtAsync(this, target);
    }

    @Override
    public void loadAtSync(LoadAtTarget target) throws Throwable
    {
        // Loads through the filtered chunks, so the target is resolved among visible elements.
        getChunks().loadAt(target);
    }

    @Override
    public void setSideloadedCollectionElements(List<CollectionElement> elements)
    {
        _unfilteredCollection.setSideloadedCollectionElements(elements);

        // Rebuilds the filtered chunks from the new wrapped chunks each time, replacing any
        // existing set; unlike getChunks, this runs without taking the chunk monitor.
        _filteredChunks = _entityFactory.createFilteredCollectionChunks(
                (CollectionChunks) _unfilteredCollection.getChunks(),
                _filteredCollectionData.getVisibilityMap(),
                _signalFactory);
    }

    @Override
    public IChunkList getChunks()
    {
        _readLock.lock();
        try
        {
            // Built on first use from the wrapped chunks and the visibility map. The wrapped
            // collection must return CollectionChunks or the cast throws. The monitor, not the
            // write lock, makes one caller build them: callers may already hold the read lock.
            synchronized (_filteredChunksLock)
            {
                if (_filteredChunks == null)
                {
                    _filteredChunks = _entityFactory.createFilteredCollectionChunks(
                            (CollectionChunks) _unfilteredCollection.getChunks(),
                            _filteredCollectionData.getVisibilityMap(),
                            _signalFactory);
                }
                return _filteredChunks;
            }
        }
        finally
        {
            _readLock.unlock();
        }
    }

    // Model Accessors

    @Override
    public OpenTo getOpenTo()
    {
        return _unfilteredCollection.getOpenTo();
    }

    @Override
    public boolean isPinnable()
    {
        return _unfilteredCollection.isPinnable();
    }

    @Override
    public boolean isHorizontalNavigationEnabled()
    {
        return _unfilteredCollection.isHorizontalNavigationEnabled();
    }

    @Override
    public ReadingPosition getReadingPosition()
    {
        return _unfilteredCollection.getReadingPosition();
    }

    @Override
    public String getFindElementHref()
    {
        return _unfilteredCollection.getFindElementHref();
    }

    @Override
    public DynamicSizedImageHref getDynamicBackgroundHref()
    {
        return _unfilteredCollection.getDynamicBackgroundHref();
    }

    @Override
    public String getBackgroundHref()
    {
        return _unfilteredCollection.getBackgroundHref();
    }

    @Override
    public Layout getLayout()
    {
        return _unfilteredCollection.getLayout();
    }

    @Override
    public boolean isDistilled(Context context)
    {
        return _unfilteredCollection.isDistilled(context);
    }

    @Override
    public HashMap<String, String> getRestrictedContentMetadataMap()
    {
        return _unfilteredCollection.getRestrictedContentMetadataMap();
    }

    /**
     * The count is kept on the wrapped collection, so views through the wrapper and through the
     * collection share one counter.
     */
    @Override
    public int incrementViewCount()
    {
        return _unfilteredCollection.incrementViewCount();
    }

    @Override
    public boolean hasFilteredCollection(String contentVisibilityHash)
    {
        return _unfilteredCollection.hasFilteredCollection(contentVisibilityHash);
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(String contentVisibilityHash)
    {
        // A filtered view cannot be wrapped again; all three overloads log and return null, so
        // callers must check for null.
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(CollectionDescriptor collectionDescriptor)
    {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    @Override
    public FilteredCollection getOrCreateFilteredCollection(FilteredCollectionData filteredCollectionData)
    {
        DpsLog.e(DpsLogCategory.MODEL, "Cannot create a FilteredCollection from a FilteredCollection");
        return null;
    }

    /**
     * Copies the own fields into the record before it is written; any new persisted field must be
     * added here and in loadDataFromPersistedFields.
     */
    private void saveDataToPersistedFields()
    {
        _filteredCollectionData.setLocalStorageId(_localStorageId);
        _filteredCollectionData.setLastAccessedTime(_lastAccessedTime);
        _filteredCollectionData.setPinState(_pinState);
        _filteredCollectionData.setRoot(_root);
        _filteredCollectionData.setTempRoot(_tempRoot);
        _filteredCollectionData.setDownloadFlags(_downloadFlags);
    }

    private void loadDataFromPersistedFields()
    {
        // Besides the mirrored fields, loading also sets _id, which saving never writes back.
        _id = _filteredCollectionData.getCollectionId();
        _localStorageId = _filteredCollectionData.getLocalStorageId();
        _lastAccessedTime = _filteredCollectionData.getLastAccessedTime();
        _pinState = _filteredCollectionData.getPinState();
        _root = _filteredCollectionData.getRoot();
        _tempRoot = _filteredCollectionData.getTempRoot();
        _downloadFlags = _filteredCollectionData.getDownloadFlags();
    }
}
