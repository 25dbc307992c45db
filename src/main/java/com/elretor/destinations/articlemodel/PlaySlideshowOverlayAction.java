package com.elretor.destinations.articlemodel;

/**
 * The PlaySlideshowOverlay action will cause a target image sequence to play from the first image
 * to the last.
 *
 */
public final class PlaySlideshowOverlayAction extends OverlayAction
{
	public boolean stopAtEnd = false;
	/**
	 * The default delay is 2000 ms, that is two seconds. The transition duration defaults to 0 ms.
	 */
	public int delayInMs = 2000;
	public boolean reverseDirection = false;
    public boolean toggle = false;
	public int stateTransitionDurationInMs = 0;
}
