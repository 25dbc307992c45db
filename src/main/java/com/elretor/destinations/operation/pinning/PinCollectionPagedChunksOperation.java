/*
 * Keeps loading the next page of a collection's leading chunk until that chunk reports itself
 * complete. It blocks on each page load and stops with the load's error when one fails. Because it
 * is marked cancelable and pausable, it can be interrupted between pages.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.collection.CollectionLoadMoreElementsOperation;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;

public class PinCollectionPagedChunksOperation extends Operation<OperationProgress> {
  /**
   * The id is captured once at construction and used for logs and the thread description.
   */
  private final String _collectionId;

  private final Collection _collection;

  public PinCollectionPagedChunksOperation(Collection collection) {
    super(false);

    _isCancelable = true;
    _isPausable = true;

    _collection = collection;
    _collectionId = collection.getId();
  }

  @Override protected void doWork() throws Throwable {

    ISignalingPagedChunk leadingChunk = _collection.getLeadingChunk();
    while (!leadingChunk.isComplete()) {
      // Checked once per page, so cancel or pause takes effect only between page loads.
      checkForInterruption();
      DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Fetching the next page of collection %s",
          leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId);

      CollectionLoadMoreElementsOperation downloadNextPageOperation =
          _collection.loadMoreElements(leadingChunk, ISignalingPagedChunk.LoadMoreOption.NEXT);

      downloadNextPageOperation.waitForCompletion();

      // A failed load rethrows its own throwable, or a generic exception naming the collection
      // when it has none.
      if (downloadNextPageOperation.getState() == OperationState.FAILED) {
        Throwable throwable = downloadNextPageOperation.getThrowable();
        if (throwable != null) {
          throw throwable;
        }
        throw new Exception("Failed to fetch the next page of collection " + _collectionId);
      }

      // The loop condition tests the chunk re-read from the collection after each load, not the
      // one that was passed to the load.
      leadingChunk = _collection.getLeadingChunk();

    }
    DpsLog.v(DpsLogCategory.PINNING, "Chunk size %d/%d. Finished fetching pages for collection %s",
        leadingChunk.currentSize(), leadingChunk.totalSize(), _collectionId);
  }

  @Override public String getThreadDescription() {
    return _collectionId;
  }
}
