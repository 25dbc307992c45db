/*
 * A pannable image overlay. The anchor point starts at (0.5, 0.5), and the initial viewport is
 * null until it is assigned.
 */
package com.elretor.destinations.articlemodel;

import android.graphics.PointF;
import android.graphics.Rect;

public class ImagePanOverlay extends Overlay 
{
    public Asset asset;
    public PointF anchorPoint = new PointF(.5f, .5f);
    public Rect initialViewport;
    
    public ImagePanOverlay(String id)
    {
        super(id);
    }
}
