/*
 * Moves a filtered collection into one of the two pin-in-progress states and persists it, unless
 * it is already pinned.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;

public class SetPinInProgressOperation extends Operation<OperationProgress> {

  private final FilteredCollection _collection;
  private final String _collectionId;
  private final boolean _isSilent;

  public SetPinInProgressOperation(FilteredCollection collection, boolean isSilent) {
    super(true);
    _collection = collection;
    _collectionId = collection.getId();
    _isSilent = isSilent;
  }

  @Override protected void doWork() throws Throwable {
    // A pinned collection is left untouched, so re-running this step never demotes it.
    if (!_collection.isPinStateSet(FilteredCollection.PinState.PINNED)) {
      FilteredCollection.PinState pinState;
      // The silent flag from the constructor picks PIN_IN_PROGRESS_SILENT over PIN_IN_PROGRESS.
      if (_isSilent) {
        pinState = FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT;
      } else {
        pinState = FilteredCollection.PinState.PIN_IN_PROGRESS;
      }

      DpsLog.v(DpsLogCategory.PINNING, "Setting flag %s on Collection %s", pinState, _collectionId);
      _collection.setPinState(_key, this, pinState);
      // Persisting right after the change keeps the new state beyond this object in memory.
      _collection.persist();
    }
  }

  @Override public String getThreadDescription() {
    return _collectionId;
  }
}
