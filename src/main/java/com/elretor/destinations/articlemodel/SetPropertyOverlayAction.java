package com.elretor.destinations.articlemodel;

/**
 * The SetPropertyOverlay action is used to update or set any property on an overlay.
 * Any specific attribute changes depend on the target overlay so the UI overlay implementation is
 * responsible for handling the property.
 */
public final class SetPropertyOverlayAction extends OverlayAction
{
	public String propertyName;
	/**
	 * Both fields start null. The value stays a string whatever the property's type.
	 */
	public String propertyValue;
}
