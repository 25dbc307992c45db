/*
 * Pins a filtered collection by running a fixed sequence of items. It first clears pin flags on
 * previously pinned versions of the same entity. Next it moves this version into a pin-in-progress
 * state, fetches every page of its chunks, downloads its elements and marks it pinned. Last, it
 * unpins those prior versions. Each step checks the collection's pin state when asked whether it
 * must run, so an already pinned collection skips the middle work. Download failures funnel into
 * one handler that can record a pinned-with-error state.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.collectionview.pinning.PinUtils;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.utils.DatabaseUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.inject.Inject;

/**
 * OperationList that manages pinning a collection.
 */
public class PinCollectionOperationList extends OperationList {

  @Inject
  OperationFactory _operationFactory;
  @Inject
  PinUtils _pinUtils;
  @Inject
  PinManager _pinManager;
  @Inject DatabaseUtils _databaseUtils;

  private final FilteredCollection _collection;
  private final CollectionElement _collectionElement;

  private final boolean _isSilent;
  /**
   * Lazily filled by priorPinnedVersions and then reused, so the clear and unpin steps both act on
   * the same set of versions.
   */
  private List<FilteredCollection> _priorPinnedVersions;

  public PinCollectionOperationList(CollectionElement collectionElement,
      FilteredCollection collection, boolean runAsSilent) {
    _collectionElement = collectionElement;
    _collection = collection;
    _isSilent = runAsSilent;
  }

  public Collection getCollection() {
    return _collection;
  }

  /**
   * Fetches the other versions of this collection's entity once, then drops those whose state is
   * NONE, leaving only versions that hold some pin state; later calls return the cached list even
   * if states have since changed.
   */
  private List<FilteredCollection> priorPinnedVersions() {
    if (_priorPinnedVersions == null) {
      _priorPinnedVersions =
          _databaseUtils.getOtherVersionFilteredCollections(_collection.getEntityId(), _collection.getId());
      Iterator<FilteredCollection> iterator = _priorPinnedVersions.iterator();
      while (iterator.hasNext()) {
        FilteredCollection filteredCollection = iterator.next();
        if (filteredCollection.isPinStateSet(FilteredCollection.PinState.NONE)) {
          iterator.remove();
        }
      }
    }
    return _priorPinnedVersions;
  }

  private List<OperationListItem> clearPinFlagsOnPriorVersions() {
    List<OperationListItem> ops = new ArrayList<OperationListItem>();

    for (final FilteredCollection priorVersion : priorPinnedVersions()) {
      ops.add(new OperationListItem() {
        // Always runs for each prior version, and the empty onFailure override means a failed
        // clear never reaches this list's onFailure below.
        @Override public boolean needsToPerformOperation() {
          return true;
        }

        @Override public Operation<OperationProgress> submitOperation() throws Exception {
          Operation<OperationProgress> op = priorVersion.getOrCreateClearPinFlagsOperation();
          op.resume();
          return op;
        }

        @Override public void onFailure(Operation op) throws Exception {}
      });
    }

    return ops;
  }

  private List<OperationListItem> unpinPriorVersions() {
    List<OperationListItem> ops = new ArrayList<OperationListItem>();

    for (final FilteredCollection priorVersion : priorPinnedVersions()) {
      ops.add(new OperationListItem() {
        @Override public boolean needsToPerformOperation() {
          // Rechecked when the step is reached, after the pin steps for this collection, so a
          // prior version already back at NONE is left alone.
          return !priorVersion.isPinStateSet(FilteredCollection.PinState.NONE);
        }

        @Override public Operation<OperationProgress> submitOperation() throws Exception {
          return _pinManager.unpinCollection(priorVersion);
        }

        @Override public void onFailure(Operation op) throws Exception {}
      });
    }

    return ops;
  }

  @Override protected OperationListItem[] getItems() {
    OperationListItem setPinInProgress = new OperationListItem() {

      @Override public boolean needsToPerformOperation() {
        // Runs from NONE or PINNED_WITH_ERROR, so a collection that failed earlier is retried; any
        // other state, such as PINNED, skips this step.
        return _collection.isPinStateSet(FilteredCollection.PinState.NONE)
            || _collection.isPinStateSet(FilteredCollection.PinState.PINNED_WITH_ERROR);
      }

      @Override public Operation<OperationProgress> submitOperation() throws Exception {
        Operation<OperationProgress> op =
            _collection.getOrCreateSetPinInProgressOperation(_isSilent);
        op.resume();
        return op;
      }
    };

    OperationListItem downloadCollectionPagedChunks = new OperationListItem() {
      @Override public boolean needsToPerformOperation() {
        // This and the next two steps run only while the state is one of the two in-progress
        // values, so they depend on the step above having set it.
        return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
            || _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);
      }

      @Override public Operation<OperationProgress> submitOperation() throws Exception {
        Operation<OperationProgress> op = _collection.getOrCreatePinPagedChunksOperation();
        op.resume();
        return op;
      }

      @Override public void onFailure(Operation op) throws Exception {
        // Routed to the outer onFailure, which may mark the collection pinned with error.
        PinCollectionOperationList.this.onFailure(op);
      }
    };

    OperationListItem downloadCollectionElements = new OperationListItem() {
      @Override public boolean needsToPerformOperation() {
        return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
            || _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);
      }

      @Override public Operation<OperationProgress> submitOperation() throws Exception {
        // Unlike the other steps, this builds a fresh operation on every submit and uses start
        // rather than resume.
        Operation<OperationProgress> downloader =
            _operationFactory.createCollectionElementsDownloadOperationBucket(_collectionElement,
                _collection);

        downloader.start();
        return downloader;
      }

      @Override public void onFailure(Operation op) throws Exception {
        PinCollectionOperationList.this.onFailure(op);
      }
    };

    OperationListItem setPinned = new OperationListItem() {
      @Override public boolean needsToPerformOperation() {
        return _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS)
            || _collection.isPinStateSet(FilteredCollection.PinState.PIN_IN_PROGRESS_SILENT);
      }

      @Override public Operation<OperationProgress> submitOperation() throws Exception {
        Operation<OperationProgress> op = _collection.getOrCreateSetPinnedOperation();
        op.resume();
        return op;
      }
    };

    // Order matters: prior versions are cleared before this version is marked in progress and
    // unpinned only after it is pinned; building on the clear step's list puts those items first.
    List<OperationListItem> operationListItems = clearPinFlagsOnPriorVersions();
    operationListItems.add(setPinInProgress);
    operationListItems.add(downloadCollectionPagedChunks);
    operationListItems.add(downloadCollectionElements);
    operationListItems.add(setPinned);
    operationListItems.addAll(unpinPriorVersions());

    return operationListItems.toArray(new OperationListItem[operationListItems.size()]);
  }

  private void onFailure(Operation op) throws Exception {
    Throwable throwable = op.getThrowable();
    // Only a DistributionException that PinUtils deems unrecoverable changes state; other
    // throwables and recoverable ones leave the in-progress state, so a later run skips the first
    // step and repeats the downloads.
    if (throwable instanceof DistributionException
        && !_pinUtils.isRecoverableException((DistributionException) throwable)) {
      Operation<OperationProgress> setPinnedWithErrorOperation =
          _collection.getOrCreateSetPinnedWithErrorOperation();
      setPinnedWithErrorOperation.start();
      // Waits so the error state is recorded before this handler returns.
      setPinnedWithErrorOperation.waitForCompletion();
    }
  }

  @Override public String getThreadDescription() {
    // Uses the collection name, whereas the single-collection operations describe their thread
    // with its id.
    return _collection.getName();
  }
}
