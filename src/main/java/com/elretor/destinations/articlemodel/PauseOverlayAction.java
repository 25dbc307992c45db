package com.elretor.destinations.articlemodel;

/**
 * The PauseOverlay action pauses all triggered playback for the target overlay.
 * Note that not all overlays are supported by this behavior.
 */
public final class PauseOverlayAction extends OverlayAction
{

}
