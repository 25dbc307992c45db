/*
 * Hands out each chunk of an unfiltered chunk list wrapped in a FilteredPagedChunk that shares one
 * visibility map. Loads, updates and merges are passed to the unfiltered list, with updaters first
 * pointed back at the unfiltered chunk. Chunks that come back are wrapped through
 * getFilteredChunk. The constructor subscribes to the unfiltered list's added, removed and merged
 * signals and re-dispatches each on its own signal with wrapped chunks. Wrappers live in an
 * identity-keyed cache locked on the map itself, so one unfiltered chunk maps to one wrapper until
 * it is removed.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.collectionview.controller.LoadAtTarget;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The chunk list of a FilteredCollection: the chunks of the unfiltered collection, each seen
 * through one FilteredPagedChunk that hides the elements the visibility map marks invisible.
 * Loading and merging are done by the unfiltered CollectionChunks; its signals are passed on with
 * the wrapped chunks.
 */
public class FilteredCollectionChunks implements IChunkList {

    /**
     * Does all the real loading and merging; every public method here reads from or delegates to
     * it.
     */
    private final CollectionChunks _unfilteredChunks;

    /**
     * Passed by reference to every wrapper this class creates, so all filtered chunks judge
     * visibility from the same map.
     */
    private final Map<String, Boolean> _visibilityMap;

    private final SignalFactory _signalFactory;

    // One wrapper per unfiltered chunk, so listeners always see the same filtered chunk
    private final Map<ISignalingPagedChunk, FilteredPagedChunk> _filteredChunks = new IdentityHashMap<>();

    /**
     * Listeners of this list subscribe here and receive wrapped chunks, never the unfiltered ones.
     */
    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkAddedSignal;

    private final SignalFactory.SignalImpl<ISignalingPagedChunk> _chunkRemovedSignal;

    private final SignalFactory.SignalImpl<PropertyChange<IChunkList>> _chunkMergedSignal;

    /**
     * Re-dispatches an added unfiltered chunk as its wrapper, creating and caching the wrapper if
     * this is the first time the chunk is seen.
     */
    private final Signal.Handler<ISignalingPagedChunk> _chunkAddedHandler = new Signal.Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk chunk) {
            _chunkAddedSignal.dispatch(getFilteredChunk(chunk));
        }
    };

    private final Signal.Handler<ISignalingPagedChunk> _chunkRemovedHandler = new Signal.Handler<ISignalingPagedChunk>() {
        @Override
        public void onDispatch(ISignalingPagedChunk chunk) {
            // The cached wrapper is taken out under the lock so listeners get the same instance
            // they saw when the chunk was added, and the cache lets the chunk go.
            FilteredPagedChunk filteredChunk;
            synchronized (_filteredChunks) {
                filteredChunk = _filteredChunks.remove(chunk);
            }
            _chunkRemovedSignal.dispatch(filteredChunk != null ? filteredChunk : getFilteredChunk(chunk));
        }
    };

    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> change) {
            // Rebuilds the change with this list as its source and both values wrapped; a null old
            // or new value stays null, and an already wrapped value is kept as it is.
            _chunkMergedSignal.dispatch(new PropertyChange<IChunkList>(FilteredCollectionChunks.this,
                    change.getPropertyName(),
                    getFilteredChunk((ISignalingPagedChunk) change.getOldValue()),
                    getFilteredChunk((ISignalingPagedChunk) change.getNewValue()),
                    FilteredCollectionChunks.this));
        }
    };

    public FilteredCollectionChunks(CollectionChunks unfilteredChunks, Map<String, Boolean> visibilityMap,
                                    SignalFactory signalFactory) {
        _unfilteredChunks = unfilteredChunks;
        _visibilityMap = visibilityMap;
        _signalFactory = signalFactory;

        _chunkAddedSignal = signalFactory.createSignal();
        _chunkRemovedSignal = signalFactory.createSignal();
        _chunkMergedSignal = signalFactory.createSignal();

        // Subscribing in the constructor means events from the unfiltered list reach this list's
        // listeners from construction onward.
        _unfilteredChunks.getChunkAddedSignal().add(_chunkAddedHandler);
        _unfilteredChunks.getChunkRemovedSignal().add(_chunkRemovedHandler);
        _unfilteredChunks.getChunkMergedSignal().add(_chunkMergedHandler);
    }

    /**
     * Returns the filtered view of an unfiltered chunk (null for null); an already filtered chunk is
     * returned as it is.
     */
    private ISignalingPagedChunk getFilteredChunk(ISignalingPagedChunk chunk) {
        // Letting wrapped chunks through keeps wrappers from nesting, for example when a merge
        // change already carries filtered chunks.
        if (chunk == null || chunk instanceof FilteredPagedChunk) {
            return chunk;
        }

        // The lookup and insert run under one lock, so two threads asking for the same chunk end
        // up with a single wrapper.
        synchronized (_filteredChunks) {
            FilteredPagedChunk filteredChunk = _filteredChunks.get(chunk);
            if (filteredChunk == null) {
                filteredChunk = new FilteredPagedChunk(chunk, _visibilityMap, _signalFactory);
                _filteredChunks.put(chunk, filteredChunk);
            }
            return filteredChunk;
        }
    }

    /**
     * Updates are applied to the unfiltered chunks, which the filtered chunks wrap.
     */
    private PagedChunkUpdater unwrap(PagedChunkUpdater updater) {
        // Changes the caller's updater in place: after this call its thisChunk names the
        // unfiltered chunk.
        if (updater != null && updater.thisChunk instanceof FilteredPagedChunk) {
            updater.thisChunk = ((FilteredPagedChunk) updater.thisChunk)._unfilteredChunk;
        }
        return updater;
    }

    @Override
    public void handleUpdate(PagedChunkUpdater pcu) {
        _unfilteredChunks.handleUpdate(unwrap(pcu));
    }

    @Override
    public ISignalingPagedChunk loadAt(LoadAtTarget loadAt) throws Throwable {
        // A loaded chunk is wrapped before it is returned, so callers only ever hold filtered
        // views.
        return getFilteredChunk(_unfilteredChunks.loadAt(loadAt));
    }

    @Override
    public void mergeChunkIfOverlapped(PagedChunkUpdater pcu) {
        _unfilteredChunks.mergeChunkIfOverlapped(unwrap(pcu));
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkAddedSignal() {
        return _chunkAddedSignal;
    }

    @Override
    public Signal<ISignalingPagedChunk> getChunkRemovedSignal() {
        return _chunkRemovedSignal;
    }

    @Override
    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal() {
        return _chunkMergedSignal;
    }

    @Override
    public List<ISignalingPagedChunk> getChunks() {
        // A new list is built on each call, in the unfiltered list's order, each entry being the
        // cached wrapper or a newly created one.
        List<ISignalingPagedChunk> chunks = new ArrayList<>();
        for (ISignalingPagedChunk chunk : _unfilteredChunks.getChunks()) {
            chunks.add(getFilteredChunk(chunk));
        }
        return chunks;
    }

    @Override
    public ISignalingPagedChunk getLeadingChunk() {
        return getFilteredChunk(_unfilteredChunks.getLeadingChunk());
    }
}
