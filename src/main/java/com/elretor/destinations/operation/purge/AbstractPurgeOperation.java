package com.elretor.destinations.operation.purge;

import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;

/**
 * Superclass of operations that purge a {@link Purgeable} object
 */
public abstract class AbstractPurgeOperation extends Operation<OperationProgress> {

    protected AbstractPurgeOperation(boolean isStateChanging) {
        super(isStateChanging);
        // Set after super() so every purge operation is cancelable, whatever the Operation
        // constructor left in _isCancelable.
        _isCancelable = true;
    }

    /**
     * @return the {@link Purgeable} object purged by this operation
     */
    abstract Purgeable getPurgeable();

    /**
     * @return the number of bytes purged as a result of this operation
     */
    abstract long getBytesPurged();
}
