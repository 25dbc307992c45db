package com.elretor.destinations.articlemodel;

/**
 * A change state overlay causes a multi-state overlay to jump to a specific state.
 *
 */
public final class ChangeStateOverlayAction extends OverlayAction
{
	/**
	 * The id of the target state
	 */
	public String state;

}
