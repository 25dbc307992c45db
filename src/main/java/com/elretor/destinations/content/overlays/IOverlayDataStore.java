package com.elretor.destinations.content.overlays;

import com.elretor.destinations.articlemodel.Overlay;

/**
 * Represents a data storage object associated with an overlay.
 */
public interface IOverlayDataStore {
    /**
     * Stores the data for the specified overlay.
     * @param overlay The overlay to store data for.
     * @param data    The data to store for the overlay.
     */
    void storeDataForOverlay(Overlay overlay, Object data);

    /**
     * Retrieves the data for the specified overlay.
     * @param overlay The overlay to retrieve data for.
     * @return The data for the specified overlay.
     */
    Object retrieveDataForOverlay(Overlay overlay);
}
