/*
 * Holds one tile at position index: its content asset, dimensions, Rect bounds and two thumbnail
 * assets are fixed when it is built. overlays is a final reference to a list that starts empty and
 * that callers fill after building the tile.
 */
package com.elretor.destinations.model;

import android.graphics.Rect;

import com.elretor.destinations.articlemodel.Asset;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.Overlay;

import java.util.ArrayList;
import java.util.List;

public class Tile {
    final public int index;
    final public Asset content;
    final public Dimension dimensions;
    final public Rect bounds;
    public final List<Overlay> overlays = new ArrayList<>();
    final public Asset  browseThumbnail;
    final public Asset scrubberThumbnail;
    public Tile(final int index, final Asset content, final Dimension dimensions, final Rect bounds,
                final Asset browseThumbnail, final Asset scrubberThumbnail) {
        this.index = index;
        this.content = content;
        this.dimensions = dimensions;
        this.bounds = bounds;
        this.browseThumbnail = browseThumbnail;
        this.scrubberThumbnail = scrubberThumbnail;
    }
}
