package com.elretor.destinations.content.overlays;

import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.content.IContent;

/**
 * Represents an overlaid content view.
 */
public interface IOverlayView extends IContent {
    /**
     * Gets the content context of this view.
     * @return The content context of this view.
     */
    DynamicContentContext getContentContext();

    /**
     * Gets the overlay data associated with this view.
     * @return The overlay data associated with this view.
     */
    Overlay getData();
}
