package com.elretor.destinations.signal.collection;

import com.elretor.destinations.model.ChunkElementsAddedData;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.OperationOwner;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.ModificationKey;

import java.util.LinkedList;
import java.util.List;

/**
 * This interface provides all the basics needed for other classes to understand a chunk.
 */
public interface ISignalingPagedChunk extends OperationOwner {

  /**
   * Tells whether or not all elements from the backend have been downloaded.
   */
  boolean isComplete();
  int getId();
  Signal<ChunkElementsAddedData> getElementsAddedSignal();
  List<CollectionElement> getElementsClone();
  /**
   * Gets the next page which can be lazy loaded from the server.
   */
  String getNextPage();
  /**
   * Gets the previous page which can be lazy loaded from the server.
   */
  String getPrevPage();
  LinkedList<CollectionElement> getElements();

  /**
   * Gets the set of elements which can be viewed by users.
   */
  LinkedList<CollectionElement> getViewableElements();
  /**
   * Reads by index from the viewable elements, so i should stay below currentViewableSize.
   */
  CollectionElement getViewableElement(int i);
  /**
   * The type of page to load more from.
   */
  enum LoadMoreOption {
    /**
     * INIT starts loading. PREV and NEXT extend the chunk from the pages given by getPrevPage and
     * getNextPage.
     */
    INIT,
    PREV,
    NEXT
  }
  /**
   * The type chooses which page to fetch. Failures surface as the checked DistributionException,
   * which callers must handle.
   */
  void loadMore(ModificationKey key, LoadMoreOption type) throws DistributionException;
  /**
   * Tells how many elements can be displayed according to backend limits.
   */
  int totalSize();
  /**
   * Tells how many elements current exist in the chunk.
   */
  int currentSize();
  /**
   * Tells how many elements can be viewed by users.  This is according to current logic implementations and not by backend limits.
   */
  int currentViewableSize();
  int pageSize();
  /**
   * Check this before reading by index, since an empty chunk has no element to return.
   */
  boolean isEmpty();
}
