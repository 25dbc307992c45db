/*
 * Carries one notice that elements were added to a paged chunk: the chunk, the added elements and
 * whether they went to its front or its back. The constructor alone sets all three final fields,
 * and it stores the list reference as given.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;

import java.util.List;

public class ChunkElementsAddedData {

    public enum LocationAdded {
        FRONT,
        BACK
    }

    public final ISignalingPagedChunk chunk;

    public final List<CollectionElement> elementsAdded;

    public final LocationAdded locationAdded;


    public ChunkElementsAddedData(ISignalingPagedChunk chunk, List<CollectionElement> elementsAdded, LocationAdded locationAdded) {
        this.chunk = chunk;
        this.elementsAdded = elementsAdded;
        this.locationAdded = locationAdded;
    }
}
