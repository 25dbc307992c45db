package com.elretor.destinations.collectionview.gesture;

/**
 * Interface for an object that also provides an
 * {@link OnGestureListener} for the various gesture based callbacks.
 */
public interface HasOnGestureListener {
	/**
	 * Returns this package's OnGestureListener, not GestureDetector's interface of the same name.
	 */
	public abstract OnGestureListener getOnGestureListener();
}
