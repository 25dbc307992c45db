package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.collectionview.pinning.PinUtils;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;

import java.util.List;

import javax.inject.Inject;

/**
 * Cancel the download of a Collection, and clean up all our state and persisted state.
 */
public class UnpinCollectionOperation extends Operation<OperationProgress> {

	private final FilteredCollection _collection;
	@Inject PurgeManager _purgeManager;
    @Inject PinUtils _pinUtils;

	private final String _collectionId;

	public UnpinCollectionOperation(final FilteredCollection collection) {
		super(true);
		_collection = collection;
		// The id is read once here so the thread description does not need the collection again.
		_collectionId = _collection.getId();
	}

	@Override
	protected void doWork() throws Throwable {

		// Clear the pin state
		DpsLog.v(DpsLogCategory.PINNING, "Clearing pin state on Collection %s", _collectionId);

        // The NONE pin state is set and persisted before any purge blocker is released.
        _collection.setPinState(_key, this, FilteredCollection.PinState.NONE);
        _collection.persist();

		// add an operation blocker for me to chill out while I do my thing here. Nothing else should purge while
		// I'm canceling the pinning
		_purgeManager.addPurgeOperationBlocker(this);

		// release our purge blockers
		List<ISignalingPagedChunk> chunks = _collection.getChunks().getChunks();
		// Every Purgeable element in every chunk drops the blocker this collection holds on it.
		// Elements that are not Purgeable are skipped.
		for (ISignalingPagedChunk chunk : chunks) {
			List<CollectionElement> collectionElements = chunk.getElements();
			for (CollectionElement collectionElement : collectionElements) {

				ContentElement<?> contentElement = collectionElement.getContentElement();
				if (contentElement instanceof Purgeable) {
                    _purgeManager.unregisterPurgeBlocker((Purgeable) contentElement, _collection, true, false);
				}
			}
		}
		// The collection's blocker on itself is released last, after all of its elements.
		_purgeManager.unregisterPurgeBlocker(_collection, _collection, true, false);

		_purgeManager.removePurgeOperationBlocker(this);

        _pinUtils.dismissSwipeableDownloadNotification(_collection);
	}

	@Override
	public String getThreadDescription() {
		return _collectionId;
	}
}
