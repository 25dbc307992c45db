/*
 * Presents a filtered view over another paged chunk. An element is hidden when its entity id maps
 * to false in the visibility map. Paging, completeness, id and operation calls go straight to the
 * wrapped chunk. The filtered lists are built lazily: the first read calls filterChunk, which
 * copies the wrapped chunk's current elements once. From then on, the handler registered in the
 * constructor adds each later batch to the front or back and re-dispatches only the kept elements
 * on this chunk's own signal. The two lists have their own monitors, and wherever both are held
 * they are taken in the same order.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.utils.ModificationKey;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class FilteredPagedChunk implements ISignalingPagedChunk {

    /**
     * Every paging, completeness, id and operation call below is passed to this chunk unchanged,
     * and its elements are the input to the filter.
     */
    public final ISignalingPagedChunk _unfilteredChunk;

    /**
     * Set once by filterChunk while both list monitors are held; while it is false, additions from
     * the wrapped chunk leave the lists untouched.
     */
    private boolean _hasFiltered = false;

    /**
     * Kept elements in the wrapped chunk's order; the list below holds the subset that reported
     * isViewable when added.
     */
    private LinkedList<CollectionElement> _filteredElements = new LinkedList<CollectionElement> ();
    /**
     * Indexed by getViewableElement, so its order must stay in step with the full list above.
     */
    private LinkedList<CollectionElement> _filteredViewableElements = new LinkedList<CollectionElement> ();
    /**
     * A null map, or an id with no entry, means shown; only an id mapped to false is dropped.
     */
    private final Map<String, Boolean> _visibilityMap;

    /**
     * This chunk's own additions signal; each dispatch carries only kept elements and names this
     * object as the chunk.
     */
    private final SignalFactory.SignalImpl<ChunkElementsAddedData> _elementsAddedSignal;
    private Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData> () {

        @Override
        public void onDispatch(ChunkElementsAddedData addedData) {
            // Same monitor order as filterChunk, so the handler and the first copy cannot deadlock
            // or run at the same time.
            synchronized (_filteredElements) {
                synchronized (_filteredViewableElements) {
                    // Before the first copy, the wrapped list already holds these elements and
                    // filterChunk will pick them up.
                    if (_hasFiltered) {
                        ChunkElementsAddedData filteredData = addElements(addedData);

                        // Dispatched while both monitors are still held, and even when every added
                        // element was hidden, in which case the batch is empty.
                        _elementsAddedSignal.dispatch(filteredData);
                    }
                }
            }
        }

    };

    public FilteredPagedChunk (ISignalingPagedChunk chunk, Map<String, Boolean> visibilityMap, SignalFactory signalFactory) {
        _unfilteredChunk = chunk;
        _visibilityMap = visibilityMap;

        _elementsAddedSignal = signalFactory.createSignal();

        // From here on every addition to the wrapped chunk reaches the handler above, which acts
        // only once filtering has begun.
        chunk.getElementsAddedSignal().add(_elementsAddedHandler);
    }

    private void filterChunk () {
        synchronized (_filteredElements) {
            synchronized (_filteredViewableElements) {
                // The flag is checked under both monitors, so the copy happens once even when
                // several readers arrive together.
                if (!_hasFiltered) {
                    _hasFiltered = true;

                    // Copies whatever the wrapped chunk holds now; anything added afterwards comes
                    // through the handler instead.
                    addElementsToBack(_unfilteredChunk.getElements());
                }
            }
        }
    }

    /**
     * Routes a batch by its location and wraps the kept elements in new added-data with the same
     * location and this chunk as source.
     */
    private ChunkElementsAddedData addElements (ChunkElementsAddedData addedData) {
        List<CollectionElement> filteredElements;

        if (addedData.locationAdded == ChunkElementsAddedData.LocationAdded.FRONT) {
            filteredElements = addElementsToFront(addedData.elementsAdded);
        } else {
            filteredElements = addElementsToBack(addedData.elementsAdded);
        }

        return new ChunkElementsAddedData(this, filteredElements, addedData.locationAdded);
    }

    private List<CollectionElement> addElementsToFront (List<CollectionElement> elements) {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();

        // Walks the batch backwards and inserts each kept element at index 0, so the batch keeps
        // its order: adding [A, B, C] in front of [X] inserts C, then B, then A, giving [A, B, C,
        // X].
        for (int i = elements.size() - 1; i >= 0; i--) {
            CollectionElement element = elements.get(i);

            String entityId = element.getContentElement().getEntityId();
            // Same visibility test as addElementsToBack: the element is kept unless the map
            // exists, has the id and maps it to false.
            if (_visibilityMap == null ||
                    !_visibilityMap.containsKey(entityId) ||
                    _visibilityMap.get(entityId).booleanValue()) {

                filteredElements.add(0, element);
                _filteredElements.add(0, element);

                if (element.isViewable()) {
                    _filteredViewableElements.add(0, element);
                }
            }
        }

        return filteredElements;
    }

    private List<CollectionElement> addElementsToBack (List<CollectionElement> elements) {
        List<CollectionElement> filteredElements = new ArrayList<CollectionElement>();

        // Appends kept elements in batch order; with a visibility map of {b: false}, a batch with
        // ids [a, b, c] adds a and c.
        for (CollectionElement element : elements) {
            String entityId = element.getContentElement().getEntityId();
            if (_visibilityMap == null ||
                    !_visibilityMap.containsKey(entityId) ||
                    _visibilityMap.get(entityId).booleanValue()) {

                filteredElements.add(element);
                _filteredElements.add(element);

                if (element.isViewable()) {
                    _filteredViewableElements.add(element);
                }
            }
        }

        return filteredElements;
    }

    /**
     * Answers for the wrapped chunk, so it can be false even when every element is hidden from
     * this view.
     */
    @Override
    public boolean isEmpty () {
        return _unfilteredChunk.isEmpty();
    }

    @Override
    public boolean isComplete () {
        return _unfilteredChunk.isComplete();
    }

    /**
     * Once the wrapped chunk is complete, the filtered count is returned; before that, the wrapped
     * chunk's total is returned, which the filter does not reduce.
     */
    @Override
    public int totalSize () {
        // Each list read starts with filterChunk, so no read sees the empty lists that exist
        // before the first copy.
        filterChunk();

        int size;
        if (isComplete()) {
            synchronized (_filteredElements) {
                size = _filteredElements.size();
            }
        } else {
            size = _unfilteredChunk.totalSize();
        }

        return size;
    }

    @Override
    public int pageSize () {
        return _unfilteredChunk.pageSize();
    }

    @Override
    public int currentSize () {
        filterChunk();

        synchronized (_filteredElements) {
            return _filteredElements.size();
        }
    }

    @Override
    public int currentViewableSize () {
        filterChunk();

        synchronized (_filteredViewableElements) {
            return _filteredViewableElements.size();
        }
    }

    /**
     * Elements produced by the load reach this view only through the additions signal and the
     * handler.
     */
    @Override
    public void loadMore (ModificationKey key, LoadMoreOption loadOption) throws DistributionException {
        _unfilteredChunk.loadMore(key, loadOption);
    }

    @Override
    public int getId() {
        return _unfilteredChunk.getId();
    }

    /**
     * viewableIndex counts only kept, viewable elements; an index outside that range makes
     * LinkedList.get throw IndexOutOfBoundsException.
     */
    @Override
    public CollectionElement getViewableElement(int viewableIndex) {
        filterChunk();
        synchronized (_filteredViewableElements) {
            return _filteredViewableElements.get(viewableIndex);
        }
    }

    /**
     * Returns a fresh copy taken under the monitor, so callers can iterate or change it without
     * touching this chunk's state.
     */
    @Override
    public LinkedList<CollectionElement> getElements() {
        filterChunk();

        synchronized (_filteredElements) {
            return new LinkedList<CollectionElement>(_filteredElements);
        }
    }

    /**
     * getElements already returns a new list, so no second copy is made.
     */
    @Override
    public List<CollectionElement> getElementsClone() {
        return getElements();
    }

    @Override
    public LinkedList<CollectionElement> getViewableElements() {
        filterChunk();

        synchronized (_filteredViewableElements) {
            return new LinkedList<CollectionElement>(_filteredViewableElements);
        }
    }

    @Override
    public Signal<ChunkElementsAddedData> getElementsAddedSignal() {
        return _elementsAddedSignal;
    }

    @Override
    public String getPrevPage() {
        return _unfilteredChunk.getPrevPage();
    }

    @Override
    public String getNextPage() {
        return _unfilteredChunk.getNextPage();
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return _unfilteredChunk.getCurrentStateChangingOperation();
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        _unfilteredChunk.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        _unfilteredChunk.operationComplete(operation);
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return _unfilteredChunk.validateKey(key);
    }

    @Override
    public String toString () {
        return "[" + getClass().getSimpleName() + ":" + hashCode() +
                ", unfilteredChunk=" + _unfilteredChunk +
                "]";
    }

}
