/*
 * Defers building a collection-wide shared-resource update check. The operation manager calls
 * create only when it needs a new operation, and create delegates to the OperationFactory with the
 * stored collection; the collection's name labels it in logs.
 */
package com.elretor.destinations.operation.update;

import com.elretor.destinations.model.Collection;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationCreator;
import com.elretor.destinations.operation.OperationFactory;

public class CollectionSharedResourceUpdateCheckOperationCreator implements OperationCreator {
    private final Collection _collection;
    private final OperationFactory _operationFactory;

    public CollectionSharedResourceUpdateCheckOperationCreator(Collection collection,
                                                               OperationFactory operationFactory){
        _collection = collection;
        _operationFactory = operationFactory;
    }

    @Override
    public Operation create() {
        // Every call goes through the factory; nothing is cached here.
        return _operationFactory.createCollectionSharedResourceUpdateCheckOperation(_collection);
    }

    @Override
    public String getStringForLogging() {
        return _collection.getName();
    }
}
