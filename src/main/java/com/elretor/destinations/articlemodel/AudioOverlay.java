/*
 * Holds an audio overlay's settings: separate asset lists for the play and pause states, a source
 * string with its URI, autostart timing, and whether playback continues in the background.
 */
package com.elretor.destinations.articlemodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay {
public List<Asset> playAssets;
public List<Asset> pauseAssets;
public boolean autoStart = false;
public int autoStartDelay = 0;
public String source;
public boolean continuePlayingInBackground = false;
public Uri uri;

public AudioOverlay(String id) {
	super(id);
}
}
