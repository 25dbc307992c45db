/*
 * A bindable scrollable frame that holds child overlays. By default both scroll axes are off and
 * scroll indicators are on. scrollableBounds and overlayChunkGrid stay null until assigned.
 */
package com.elretor.destinations.articlemodel;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class ScrollableFrameOverlay extends BindableOverlay
{
    public boolean showScrollIndicators = true;
    public boolean allowVerticalScroll = false;
    public boolean allowHorizontalScroll = false;
    public Rect scrollableBounds = null;
    public Overlay[][][] overlayChunkGrid;
    /**
     * The constructor creates this final list, so callers add children to it rather than replace
     * it.
     */
    public final List<Overlay> children;

    public ScrollableFrameOverlay(String id)
    {
        super(id);
        children = new ArrayList<Overlay>();       
    }
}
