/*
 * Updates a collection from its descriptor in place, but only when the descriptor and the
 * collection are both shells.
 */
package com.elretor.destinations.operation.collection;

import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;

public class CollectionShellInPlaceUpdateOperation extends Operation<OperationProgress>
{
    private final Collection _collection;
    private final CollectionDescriptor _descriptor;

    public CollectionShellInPlaceUpdateOperation(Collection collection, CollectionDescriptor descriptor)
    {
        super(true);

        _collection = collection;
        _descriptor = descriptor;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // If either side is not a shell, doWork does nothing and the operation still completes
        // normally. For example, a shell collection given a non-shell descriptor is left unchanged
        // here.
        if (_descriptor.isShell && _collection.isShell())
        {
            // Update shell that stays a shell
            _collection.updateWith(_key, null, _descriptor, false);
        }
    }
}
