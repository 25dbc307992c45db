package com.elretor.destinations.content;

import android.graphics.Rect;

/**
 * Scalable content is content that supports scaling
 *   e.g. webview and media overlays support zooming
 */
public interface IScalableContent {
		
	/**
	 * Set the scaling factor for the destination view
	 * @param scaleFactor the new scaling factor. Note if the new scaling factor is different that 
	 * the current one, this triggers a re-layout.
	 * @param dpsViewportWidth the width for destination view in DPS units, used to determine some
	 * view sizings and other parameters like margin. -1 if these parameters should not change
	 * @param animate animate the scaling transition
	 */
	public abstract void setScalingFactor(float scaleFactor, float dpsViewportWidth, Rect screenRect, boolean animate);

	/**
	 * If the scaling factor has already been set, set the viewport
	 */
	public abstract void setViewportWhenScaled(Rect screenRect, boolean animate);
}
