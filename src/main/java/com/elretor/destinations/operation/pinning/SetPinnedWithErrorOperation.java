/*
 * Marks a filtered collection as pinned with error and persists that state, writing only when the
 * state actually changes.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;

public class SetPinnedWithErrorOperation extends Operation<OperationProgress> {

  private final FilteredCollection _collection;
  private final String _collectionId;

  public SetPinnedWithErrorOperation(FilteredCollection collection) {
    super(true);
    _collection = collection;
    _collectionId = collection.getId();
  }

  @Override protected void doWork() throws Throwable {
    // Skips when the flag is already set, so a second failure report does no extra log or write.
    if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR)) {
      DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s",
          FilteredCollection.PinState.PINNED_WITH_ERROR, _collectionId);
      _collection.setPinState(_key, this, FilteredCollection.PinState.PINNED_WITH_ERROR);
      // Persisted right after being set so the error state survives beyond this object.
      _collection.persist();
    }
  }

  @Override public String getThreadDescription() {
    return _collectionId;
  }
}
