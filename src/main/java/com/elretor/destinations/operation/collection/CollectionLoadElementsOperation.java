/*
 * Loads a collection's elements at the given target synchronously, then persists the collection.
 */
package com.elretor.destinations.operation.collection;

import com.elretor.destinations.collectionview.controller.LoadAtTarget;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.operation.Operation;

public class CollectionLoadElementsOperation extends Operation<Void> {
    private final LoadAtTarget _loadAtTarget;
    private final Collection _collection;

    public CollectionLoadElementsOperation(Collection collection, LoadAtTarget loadAtTarget)
    {
        super(true);
        _collection = collection;
        _loadAtTarget = loadAtTarget;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // persist runs only if loadAtSync returns normally. A throw skips saving and propagates
        // out of doWork.
        _collection.loadAtSync(_loadAtTarget);
        _collection.persist();
    }
}
