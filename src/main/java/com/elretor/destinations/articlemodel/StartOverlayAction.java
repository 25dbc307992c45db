package com.elretor.destinations.articlemodel;

/**
 * The Start action plays an overlay provided that playback has not already started.
 *
 */
public final class StartOverlayAction extends OverlayAction
{
	/**
	 * Whether to stop at the end of the playback.
	 */
	public boolean stopAtEnd = false;
}
