package com.elretor.destinations.collectionview.gesture;

import android.view.GestureDetector;

/**
 * Interface for an object that also provides a separate
 * {@link GestureDetector.OnDoubleTapListener}.
 */
public interface HasOnDoubleTapListener {

	/**
	 * The returned listener receives the double-tap, single-tap-confirmed and double-tap-event
	 * callbacks.
	 */
	public abstract GestureDetector.OnDoubleTapListener getOnDoubleTapListener();
}
