package com.elretor.destinations.articlemodel;

/**
 * An overlay action that targets a specific overlay
 */
public abstract class OverlayAction extends BaseOverlayAction
{
	/**
	 * Starts null. Every action subclass inherits this field along with loopCount.
	 */
	public String target;
}
