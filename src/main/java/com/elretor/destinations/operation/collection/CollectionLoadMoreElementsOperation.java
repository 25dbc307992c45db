/*
 * Wraps a loadMore call on a paged chunk as an operation, so it runs wherever Operation schedules
 * its doWork.
 */
package com.elretor.destinations.operation.collection;

import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;

/**
 * An Operation wrapping the call to ISignalingPagedChunk.loadMore
 */
public class CollectionLoadMoreElementsOperation extends Operation<Void> {
    private final ISignalingPagedChunk _elements;
    private final ISignalingPagedChunk.LoadMoreOption _option;

    public CollectionLoadMoreElementsOperation(
            final ISignalingPagedChunk elements, final ISignalingPagedChunk.LoadMoreOption option)
    {
        super(true);
        _elements = elements;
        _option = option;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // The operation's inherited _key goes with the chosen option, so the chunk can tie the
        // load to this particular operation.
        _elements.loadMore(_key, _option);
    }
}
