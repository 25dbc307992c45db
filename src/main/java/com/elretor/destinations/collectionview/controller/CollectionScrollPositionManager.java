package com.elretor.destinations.collectionview.controller;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.ChunkElementsAddedData;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.CollectionScrollPosition;
import com.elretor.destinations.model.IChunkList;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;

import java.util.ArrayList;
import java.util.List;

/**
 * Data Controller for ScrollPositioning of the CollectionViews
 */
public class CollectionScrollPositionManager {
    /**
     * Static property that helps the fragment communicate to the view controller if rotation has occurred.
     * This is needed for logic differences between rotation and back button operations where the state
     * of the collection doesn't get reset.
     */
    public static boolean IS_ROTATING = false;

    private final CollectionElement _collectionElement;
    private final ScrollPositionManagerMode _managerMode;

    /**
     * This is a cached reference to the current scroll position. It is used for internal calculations.
     */
    private CollectionScrollPosition _scrollPosition = null;

    private final SignalFactory.SignalImpl<PropertyChange<CollectionScrollPositionManager>> _scrollChangedSignal;
    public CollectionScrollPositionManager(CollectionElement collectionElement,
                                           Collection collection,
                                           ScrollPositionManagerMode managerMode,
                                           SignalFactory signalFactory,
                                           boolean isDirectOpenTo) {
        _collectionElement = collectionElement;
        _managerMode = managerMode;
        _scrollChangedSignal = signalFactory.createSignal();

        IChunkList chunks = collection.getChunks();

        // If the chunks get merged, we'll want to update the chunk and the subscription that tracks changes
        chunks.getChunkMergedSignal().add(_chunkMergedHandler);


        ArrayList<CollectionElement> viewableElements = null;
        ISignalingPagedChunk chunk = null;

        // Check to see if we have a scroll location from an earlier session.
        // This will allow us to determine the content element name to use.
        String contentElementName = null;
        // instanceof is false for a null position as well, so with no earlier
        // CollectionScrollPosition the content element name stays null and the lookup below is
        // skipped.
        if (_collectionElement.getScrollPosition() instanceof CollectionScrollPosition) {
            contentElementName = ((CollectionScrollPosition)_collectionElement.getScrollPosition()).getFocusEntityName();
        }

        // Special logic for the root of the collection in the collection fragment.
        if (_managerMode == ScrollPositionManagerMode.COLLECTION_FRAGMENT &&
                (Collection.ReadingPosition.RESET.equals(collection.getReadingPosition()) ||
                    (_collectionElement.getCollection() == null))) {
            // Check to see if we are rotating
            // If we are reopening the root collection, then clear the previous scroll positions, but only if we are NOT rotating
            if (!IS_ROTATING) {
                // Clears the saved position of every element in every chunk, not just this
                // element. A later collection opened from the root then starts from the beginning.
                for (ISignalingPagedChunk c : chunks.getChunks()) {
                    for (CollectionElement ce : c.getElementsClone()) {
                        ce.resetScrollPosition();
                    }
                }
            } else {
                // Since we are done with the rotation logic, we can reset this value to false.
                IS_ROTATING = false;
            }

            // If this is a child collection that opens to the content view (and was not opened to it directly),
            // don't restore its previous scroll location
            if (!collectionElement.isTopLevelCollection() && collection != null &&
                    collection.getOpenTo() == Collection.OpenTo.CONTENT_VIEW && !isDirectOpenTo) {
                // With a null name the search below is skipped and the position falls back to the
                // start of the leading chunk.
                contentElementName = null;
            }
        }

        // Attempt to find a viewable element with the content element name retrieved from an earlier scroll position
        int viewablePosition = 0;
        if (contentElementName != null) {
            for (ISignalingPagedChunk c : chunks.getChunks()) {
                // A copy is kept so that elements added afterwards do not change the list this
                // position was built on. The size comparison further down relies on that.
                ArrayList<CollectionElement> elements = new ArrayList<CollectionElement>(c.getViewableElements());
                for (int i = 0; i < elements.size(); ++i) {
                    if (contentElementName.equals(elements.get(i).getContentElement().getName())) {
                        // This index is relative to the chunk that matched, not to the whole
                        // collection.
                        viewablePosition = i;
                        chunk = c;
                        viewableElements = elements;
                        break;
                    }
                }
                if (chunk != null) {
                    break;
                }
            }
        }

        // Reached when no name was known, or when no viewable element in any chunk carries that
        // name.
        if (chunk == null) {
            // Since the focusEntity was not found we start from the beginning
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                    "Setting scroll position to beginning for content name %s and collection %s",
                    contentElementName, collection.getId());

            // set the chunk to the leading chunk
            chunk = collection.getLeadingChunk();
            // The leading chunk is expected to be non-null here, because it is dereferenced right
            // away.
            viewableElements = new ArrayList<CollectionElement>(chunk.getViewableElements());

            // Retrieve the focus entity for the first chunk
            viewablePosition = 0;
            // With no viewable elements, contentElementName keeps its earlier value, and the
            // position is built with index 0.
            if (chunk.currentViewableSize() > 0) {
                contentElementName = chunk.getViewableElement(0).getContentElement().getName();
            }
        }

        // check chunk elements added handler for more elements
        chunk.getElementsAddedSignal().add(_elementsAddedHandler);

        // Initialize a valid scrollPosition
        _scrollPosition = new CollectionScrollPosition(viewablePosition, viewablePosition,
                viewablePosition, contentElementName, chunk, viewableElements);

        // Check for viewable elements added
        if (chunk.getViewableElements().size() > viewableElements.size()) {
            // Handle viewable elements added since the list was copied
            _scrollPosition =
                    getUpdatedScrollPositionWithFocusEntityName(_scrollPosition, chunk,
                            new ArrayList<CollectionElement>(chunk.getViewableElements()));
        }

        // In pinning mode the position follows the element's own changes and is never written
        // back. Every setter therefore throws in this mode.
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            _collectionElement.getChangedSignal().add(_scrollPositionChangeHandler);
        } else {
            // Store the initial scroll position on the element and persist it in the background
            _collectionElement.setScrollPosition(_scrollPosition, new NavigationController.ScrollDescriptor(this, false), false);
            _collectionElement.backgroundPersist();
        }
    }

    /**
     * Re-resolves a position against a new viewable list by the name of its focus element, and
     * keeps the window width around it. If the name is missing or not found, the result is a 0/0/0
     * position with a null name.
     */
    protected CollectionScrollPosition getUpdatedScrollPositionWithFocusEntityName(CollectionScrollPosition previousPosition,
                                                                                 ISignalingPagedChunk newChunk,
                                                                                 List<CollectionElement> newViewableElements) {
        CollectionScrollPosition scrollPosition;

        // Attempt to find a viewable position for the preserved content element name
        String contentElementName = previousPosition.getFocusEntityName();
        if (contentElementName == null) {
            DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Previous scroll position did not contain a content element id. Resetting scroll position.");
            scrollPosition = new CollectionScrollPosition(0, 0,
                    0, null, newChunk, newViewableElements);
        } else {
            int viewablePosition = getViewablePosition(contentElementName, newViewableElements);
            // A viewable element with the saved content element name has been found
            if (viewablePosition >= 0 && viewablePosition < newViewableElements.size()) {

                // Offsets are measured from the old focus index. For example, left 3, focus 5,
                // right 8 gives offsets 2 and 3. If the name is now found at index 10, the new
                // window is 8..12, with focus 10.
                int leftWindowOffset = previousPosition.getFocusIndex() - previousPosition.getLeftIndex();
                int rightWindowOffset = previousPosition.getRightIndex() - previousPosition.getFocusIndex();
                // Left may go below 0, and right may go past the list end. No clamping is done
                // here.
                scrollPosition = new CollectionScrollPosition(viewablePosition - leftWindowOffset,
                        viewablePosition + rightWindowOffset,
                        viewablePosition,
                        previousPosition.getFocusEntityName(),
                        newChunk,
                        newViewableElements);
            } else {
                // Treat this as if the content element id was not found
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Viewable position is outside the bounds of the chunk. Resetting scroll position.");
                viewablePosition = 0;
                scrollPosition = new CollectionScrollPosition(0, 0,
                        viewablePosition, null, newChunk, newViewableElements);
            }
        }
        return scrollPosition;
    }


    /**
     * Returns the index of the first element whose content name matches, or -1 if none does.
     * Calling it on an empty list returns -1.
     */
    protected int getViewablePosition(String viewableContentElementName, List<CollectionElement> newViewableElements) {
        int position = 0;
        for (CollectionElement ce : newViewableElements) {
            if (viewableContentElementName != null && viewableContentElementName.equals(ce.getContentElement().getName())) {
                return position;
            }
            position++;
        }
        return -1;
    }

    private final Signal.Handler<ChunkElementsAddedData> _elementsAddedHandler = new Signal.Handler<ChunkElementsAddedData>() {
        @Override
        public void onDispatch(ChunkElementsAddedData data) {
            CollectionScrollPosition oldPosition;
            synchronized (CollectionScrollPositionManager.this) {
                oldPosition = _scrollPosition;
                // Recomputed against a fresh copy of the chunk's viewable list, so later additions
                // do not change this position's list.
                _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(oldPosition,
                        data.chunk, new ArrayList<CollectionElement>(data.chunk.getViewableElements()));
            }

            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Elements added to the chunk. Updating scroll position from %s <<< TO >>> %s.", oldPosition, _scrollPosition);
            // Dispatched on every add, even when the recomputed position equals the old one.
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(CollectionScrollPositionManager.this, "scrollPosition",
                    oldPosition, _scrollPosition, new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
        }
    };

    private final Signal.Handler<PropertyChange<IChunkList>> _chunkMergedHandler = new Signal.Handler<PropertyChange<IChunkList>>() {
        @Override
        public void onDispatch(PropertyChange<IChunkList> data) {
            ISignalingPagedChunk oldChunk = (ISignalingPagedChunk) data.getOldValue();
            ISignalingPagedChunk newChunk = (ISignalingPagedChunk) data.getNewValue();

            synchronized (CollectionScrollPositionManager.this) {
                // Update the chunks and remove and then re-add any listeners
                CollectionScrollPosition oldPosition = _scrollPosition;

                // Update the chunk if it describes one of the underlying chunks
                if (oldPosition.getChunk() == oldChunk) {
                    // Removal happens before the add, so the handler is never registered on both
                    // chunks.
                    oldPosition.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);
                    newChunk.getElementsAddedSignal().add(_elementsAddedHandler);
                    _scrollPosition = getUpdatedScrollPositionWithFocusEntityName(oldPosition, newChunk,
                            new ArrayList<CollectionElement>(newChunk.getViewableElements()));
                }
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _scrollPositionChangeHandler =
            new Signal.Handler<List<PropertyChange<CollectionElement>>>() {
                @Override
                public void onDispatch(List<PropertyChange<CollectionElement>> data) {
                    for (PropertyChange<CollectionElement> propertyChange : data) {
                        // Check for scroll position change
                        if ("scrollPosition".equals(propertyChange.getPropertyName())) {
                            // Only entries whose property is "scrollPosition" are handled. All
                            // other property changes are ignored.
                            CollectionScrollPosition newPosition = (CollectionScrollPosition)propertyChange.getNewValue();

                            if (newPosition.getViewableElements() != null) {
                                CollectionScrollPosition oldPosition;
                                synchronized (CollectionScrollPositionManager.this) {
                                    oldPosition = _scrollPosition;
                                    _scrollPosition = newPosition;
                                }
                                // Dispatch the signal for the new scroll position for an external change to the scroll position.
                                _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(CollectionScrollPositionManager.this, "scrollPosition",
                                        oldPosition, newPosition, new NavigationController.ScrollDescriptor(CollectionScrollPositionManager.this, false)));
                            } else {
                                // A position without viewable elements stops processing the remaining changes
                                break;
                            }
                        }
                    }
                }
            };

    /**
     * Set the scroll position as the graphical layer determines...
     */
    public void setScrollPosition(CollectionScrollPosition newPosition,
                                  NavigationController.ScrollDescriptor scrollDescriptor, boolean forceSignalDispatch,
                                  boolean forceSetToNewScrollPosition) {
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }
        boolean isPostionUpdated = false;
        CollectionScrollPosition oldPosition;
        synchronized (this) {
            // Check for viewable size changed
            oldPosition = _scrollPosition;
            // Identity comparison of the lists. A position built on an older list is re-resolved
            // by its focus name against the current list and chunk, unless the caller forces the
            // new position as given.
            if (!forceSetToNewScrollPosition && oldPosition.getViewableElements() != newPosition.getViewableElements()) {
                // Recompute the position against the current viewable elements
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER,
                        "Attempted to set a scroll position using an old set of viewable elements.");
                newPosition =
                        getUpdatedScrollPositionWithFocusEntityName(newPosition, oldPosition.getChunk(),
                                oldPosition.getViewableElements());
            }
            // Verify there is a change in position
            if (!oldPosition.equals(newPosition) || forceSetToNewScrollPosition) {

				if (!oldPosition.equalsIntervalIndexWindow(newPosition)) {
					// only dispatch if the IntervalIndexWindow portion of the scroll position changed
					isPostionUpdated = true;
				}

                _scrollPosition = newPosition;
            }
        }
        // forceSetToNewScrollPosition dispatches even when the positions are equal.
        // forceSignalDispatch dispatches even when the window is unchanged.
        if (isPostionUpdated || forceSignalDispatch || forceSetToNewScrollPosition) {
            // Passes newPosition, which may be the re-resolved one, rather than the caller's
            // original argument.
            _collectionElement.setScrollPosition(newPosition, null, forceSignalDispatch);
            // Dispatch the signal for the new scroll position for an internal change to the scroll position.
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(CollectionScrollPositionManager.this, "scrollPosition",
                    oldPosition, _scrollPosition, scrollDescriptor));
        }
    }

    /**
     * Get the current scrollPosition of the associated collection
     *
     * @return - The CollectionScrollPosition for the associated collection
     */
    public synchronized CollectionScrollPosition getScrollPosition() {
        return _scrollPosition;
    }

    /**
     * Update the Focus Entity for the associated collection group
     *
     * @param contentElementId - The name of the content element to focus
     */
    void setScrollPosition(String contentElementId, NavigationController.ScrollDescriptor scrollDescriptor) {
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }

        CollectionScrollPosition oldPosition;
        CollectionScrollPosition newPosition;
        synchronized (this) {
            oldPosition = _scrollPosition;
            // Looked up in the current viewable list. A name outside it leaves the position
            // unchanged, and no signal is sent.
            int focusIndex = oldPosition.getViewablePosition(contentElementId);
            if (focusIndex == -1) {
                DpsLog.w(DpsLogCategory.VIEW_CONTROLLER, "Failed to scroll to element. Element not found %s", contentElementId);
                return;
            }
            // Update the scroll position
            _scrollPosition = new CollectionScrollPosition(focusIndex, focusIndex, focusIndex,
                    contentElementId, oldPosition.getChunk(), oldPosition.getViewableElements());
            newPosition = _scrollPosition;
        }
        // Verify there is a change in position
        if (oldPosition != newPosition) {
            _collectionElement.setScrollPosition(newPosition, null, false);
            _scrollChangedSignal.dispatch(new PropertyChange<CollectionScrollPositionManager>(CollectionScrollPositionManager.this, "scrollPosition",
                    oldPosition, newPosition, scrollDescriptor));
        }
    }

    /**
     * Update the scroll position for the element given that it matches the current scroll position
     *
     * @param collectionElement - The element to set the current scroll position
     */
    public void setScrollPosition(CollectionElement collectionElement, NavigationController.ScrollDescriptor scrollDescriptor,
                                  boolean forceSignalDispatch) {
        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            throw new IllegalStateException("Setting the scroll position is unsupported when in pinning mode.");
        }
        // Elements without a content name are positioned by index, and the result goes through the
        // full setter with its change checks. Named elements go through the name lookup.
        String elementId = collectionElement.getContentElement().getName();
        if (elementId == null) {

            int index = collectionElement.getIndex();

            CollectionScrollPosition newPosition;
            synchronized (this) {
                CollectionScrollPosition oldPosition = _scrollPosition;
                // The index is taken as-is from the element and is not checked against the current
                // viewable list.
                newPosition = new CollectionScrollPosition(index, index, index, null, oldPosition.getChunk(), oldPosition.getViewableElements());
            }

            setScrollPosition(newPosition, scrollDescriptor, forceSignalDispatch, false);
        } else {
            setScrollPosition(elementId, scrollDescriptor);
        }
    }

    /**
     * Gets the signal for scrollPositionChanged events for the CollectionScrollPositionManager.
     *
     * @return the signal for ScrollPositionChange events.
     */
    public Signal<PropertyChange<CollectionScrollPositionManager>> getPositionChangedSignal() {
        return _scrollChangedSignal;
    }

    /**
     * Remove outstanding subscriptions saved with the scroll position
     */
    public synchronized void onDestroy() {
        ((Collection) _collectionElement.getContentElement()).getChunks().getChunkMergedSignal()
                .remove(_chunkMergedHandler);

        // Unsubscribes from the chunk held by the current position.
        _scrollPosition.getChunk().getElementsAddedSignal().remove(_elementsAddedHandler);

        if (_managerMode == ScrollPositionManagerMode.PINNING) {
            _collectionElement.getChangedSignal().remove(_scrollPositionChangeHandler);
        }
    }

    /**
     * Used to control how the scroll position manager controls the loading and persistence of the scroll position.
     */
    public enum ScrollPositionManagerMode {
        /** In this mode, the scroll position is stored on the collection element and persisted. */
        COLLECTION_FRAGMENT,
        /** In this mode, the scroll position follows changes of the collection element
         * and cannot be set through the manager. */
        PINNING
    }
}
