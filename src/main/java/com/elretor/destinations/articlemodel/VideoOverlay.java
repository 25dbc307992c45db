/*
 * A video overlay keeping both a raw source string and its URI. By default it plays in context,
 * hides when finished, allows pause, hides controls and does not autostart.
 */
package com.elretor.destinations.articlemodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {
public boolean playInContext = true;
public String source;
public Uri uri;
public boolean showControlsByDefault = false;
public boolean autoStart = false;
public int autoStartDelay = 0;
public boolean hideWhenFinishedPlaying = true;
public boolean allowPause = true;
public VideoOverlay(String id) {
	super(id);
}
}
