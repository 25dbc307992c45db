package com.elretor.destinations.articlemodel;

/**
 * A Sleep action is used to orchestrate delays in a series of actions.
 */
public final class SleepOverlayAction extends OverlayAction
{
	/**
	 * Defaults to 0 ms, so an unset sleep adds no delay.
	 */
	public int timeInMs = 0;
}
