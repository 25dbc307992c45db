package com.elretor.destinations.articlemodel;

/**
 * The Stop action stops playback on an existing overlay.
 *
 */
public final class StopOverlayAction extends OverlayAction
{

}
