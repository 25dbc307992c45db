package com.elretor.destinations.articlemodel;

/**
 * The ResetOverlay action is used to reset an active multi-state overlay back to its initial state.
 *
 */
public final class ResetOverlayAction extends OverlayAction
{

}
