/*
 * Builds the unpin steps for every version of a collection's entity that PinManager reports as
 * unpinnable. getItems fetches those versions and skips any whose pin state is NONE. For each
 * remaining version it adds one item that always runs and submits PinManager.unpinCollection for
 * that version. For user-initiated requests, versions still pinning also record a
 * user-cancellation analytics event. The injected fields must be set before getItems is called.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.operation.OperationProgress;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

public class UnpinCollectionOperationList extends OperationList {

	private final FilteredCollection _collection;

	@Inject PinManager _pinManager;
	@Inject CollectionEvents _collectionEvents;

	private final boolean _isUserInitiated;

	public UnpinCollectionOperationList(FilteredCollection collection, boolean isUserInitiated) {
		_collection = collection;
		_isUserInitiated = isUserInitiated;
	}

	@Override
	protected OperationListItem[] getItems() {

		// get all versions of this collection that can be unpinned
		final Set<FilteredCollection> collections = _pinManager.getCollectionVersionsThatCanBeUnpinned(_collection.getEntityId());

		List<OperationListItem> items = new ArrayList<OperationListItem>();
		for (final FilteredCollection collection : collections) {

			// A version with no pin state has nothing to undo and adds no item; if every version
			// is in that state the returned array is empty.
			if (!collection.isPinStateSet(FilteredCollection.PinState.NONE)) {
				// Only user-initiated unpins of versions still pinning, loudly or silently, count
				// as cancelled downloads; background unpins record nothing.
				if (_isUserInitiated &&
						(collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS) || collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT))) {
					// The event fires while the list is being built, once per qualifying version.
					_collectionEvents.trackDownloadTerminatedByUserCancellation(collection);
				}

				OperationListItem item = new OperationListItem() {
					@Override
					public boolean needsToPerformOperation() {
						return true;
					}

					@Override
					public Operation<OperationProgress> submitOperation() throws Exception {
						// Each item captures its own loop version, so it unpins that version
						// rather than the collection passed to the constructor.
						return _pinManager.unpinCollection(collection);
					}
				};

				items.add(item);
			}
		}

		DpsLog.d(DpsLogCategory.PINNING, "Creating an unpin operation list with %d items for entityId=%s", items.size(),
				_collection.getEntityId());
		return items.toArray(new OperationListItem[items.size()]);
	}
}
