/*
 * An image sequence overlay. Its constructor leaves the assets list null, so it must be assigned
 * before use. By default it plays at 16 frames per second, allows swipe and tap, wraps circularly,
 * and does not autostart.
 */
package com.elretor.destinations.articlemodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay
{
    public List<Asset> assets;
    public boolean circularViewEnabled = true;
    public boolean swipeEnabled = true;
    public boolean tapEnabled = true;
    public float framesPerSecond = 16.0f;
    public boolean autoStart = false;
    public int autoStartDelay = 0;
    public int loopCount = 0;
    public boolean autoPlayStopAtLast = false;
    public boolean reverseImageOrder = false;
    
    public ImageSequenceOverlay(String id)
    {
        super(id);
    }
}
