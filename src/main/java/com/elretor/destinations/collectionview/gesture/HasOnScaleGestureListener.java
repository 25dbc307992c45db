package com.elretor.destinations.collectionview.gesture;

import android.view.ScaleGestureDetector;

/**
 * Interface for an object that also provides an
 * {@link ScaleGestureDetector.OnScaleGestureListener} for the
 * {@link ScaleGestureDetector} callbacks.
 */
public interface HasOnScaleGestureListener {
	/**
	 * Still public, since interface methods are implicitly public even without the modifier.
	 */
	abstract ScaleGestureDetector.OnScaleGestureListener getOnScaleGestureListener();
}
