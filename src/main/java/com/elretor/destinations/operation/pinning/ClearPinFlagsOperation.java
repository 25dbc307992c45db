/*
 * Resets a FilteredCollection's pin state to NONE and saves it, as an Operation whose work runs in
 * doWork. The collection id is read once at construction and reused as the thread description.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;

/**
 * Clears the pin state of the Collection and persists it.
 */
public class ClearPinFlagsOperation extends Operation<OperationProgress> {
    private final FilteredCollection _collection;
    private final String _collectionId;

    public ClearPinFlagsOperation(FilteredCollection collection) {
        super(true);
        _collection = collection;
        _collectionId = collection.getId();
    }

    @Override
    protected void doWork() throws Throwable {
        DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);
        // The state must change before persist(). Reversing the two calls would save the old pin
        // state and leave the new one only in memory.
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        _collection.persist();
    }

    @Override
    public String getThreadDescription() {
        return _collectionId;
    }
}
