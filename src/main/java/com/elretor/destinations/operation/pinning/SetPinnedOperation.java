/*
 * Marks a filtered collection as pinned and persists that state.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;

public class SetPinnedOperation extends Operation<OperationProgress> {
  private final FilteredCollection _collection;
  private final String _collectionId;

  public SetPinnedOperation(FilteredCollection collection) {
    super(true);
    _collection = collection;
    _collectionId = collection.getId();
  }

  @Override protected void doWork() throws Throwable {
    // Already pinned collections are skipped, so repeated runs neither log nor persist again.
    if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
      DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s",
          FilteredCollection.PinState.PINNED, _collectionId);
      _collection.setPinState(_key, this, FilteredCollection.PinState.PINNED);
      // Persisted right after the state change so the pinned flag outlives the in-memory object.
      _collection.persist();
    }
  }

  @Override public String getThreadDescription() {
    return _collectionId;
  }
}
