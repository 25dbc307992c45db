package com.elretor.destinations.collectionview.gesture;

/**
 * Lets an object report whether it is really available for interaction.
 */
public interface VisibilityOverrider {
	/**
	 * @return whether it is available for interaction
	 */
	boolean actingVisible();
}
