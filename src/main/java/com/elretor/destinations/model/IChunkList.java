package com.elretor.destinations.model;

import com.elretor.destinations.collectionview.controller.LoadAtTarget;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;

import java.util.List;

/**
 * Holds the paged chunks of one collection and signals when chunks are added, removed or merged.
 */
public interface IChunkList {

    /**
     * Handles an incoming chunk update request.
     */
    public void handleUpdate (PagedChunkUpdater pcu);

    /**
     * Loads a chunk based on the requested LoadAtTarget.
     */
    public ISignalingPagedChunk loadAt(LoadAtTarget loadAt) throws Throwable;

    /**
     * Checks to see if there are chunks that have overlap.  If there are, the two chunks are merged
     */
    public void mergeChunkIfOverlapped(PagedChunkUpdater pcu);

    public Signal<ISignalingPagedChunk> getChunkAddedSignal();

    public Signal<ISignalingPagedChunk> getChunkRemovedSignal();

    public Signal<PropertyChange<IChunkList>> getChunkMergedSignal();

    /**
     * Callers get the chunks themselves, not filtered copies of their contents.
     */
    public List<ISignalingPagedChunk> getChunks();

    public ISignalingPagedChunk getLeadingChunk ();

}
