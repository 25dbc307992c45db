/*
 * Mutable holder of the type that IChunkList's handleUpdate and mergeChunkIfOverlapped take. It
 * carries the chunk and load option given at construction, plus public slots for the chunks merged
 * before and after it and the elements added, which all start null.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;

import java.util.List;

public class PagedChunkUpdater {

    public ISignalingPagedChunk thisChunk;
    public ISignalingPagedChunk prevChunkMerged;
    public ISignalingPagedChunk nextChunkMerged;
    public ISignalingPagedChunk.LoadMoreOption loadOption;
    public List<CollectionElement> elementsAdded;

    public PagedChunkUpdater (ISignalingPagedChunk chunk, ISignalingPagedChunk.LoadMoreOption option) {
        super();
        this.loadOption = option;
        this.thisChunk = chunk;
        this.prevChunkMerged = null;
        this.nextChunkMerged = null;
        this.elementsAdded = null;
    }

}
