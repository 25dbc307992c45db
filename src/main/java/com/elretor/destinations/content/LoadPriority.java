package com.elretor.destinations.content;

import com.elretor.destinations.content.delegates.IContentLifecycle;

/**
 * Class for storing the priority of an IContent.  It only really makes sense to compare two
 * LoadPriority objects as the result is based on their relative values.
 * Comparing to null always gives a negative result.
 */
public class LoadPriority implements Comparable<LoadPriority> {

	/** To make the priority system more explicit, the key priority factores are listed here
	 * The importance reduces as we go down.
	 */
	public enum ContentType {
		/**
		 * Declaration order is significant: ordinals are compared in compareTo, so reordering
		 * changes load priority.
		 */
		OVERLAY_VIEWPORT,		// In viewport overlays
		TILE_VIEWPORT,			// Tiles in our current viewport.
		OVERLAY,				// Overlays queue, in/out not relevant
		TILE_FOREGROUND,		// Tile foreground queue, in/out not relevant
		OVERLAY_BACKGROUND,		// Overlays queue, in/out not relevant
		TILE_BACKGROUND			// Tile low priority - something in the background.
	}

	private final ContentType _contentType;
	private final IContentLifecycle.LifecycleState _lifecycleState;
	private final int _subPriority;

	/**
	 * Create a load priority
	 * 
	 * @param contentType, The type of content being queued for preloading.
	 */
	public LoadPriority(final ContentType contentType, IContentLifecycle.LifecycleState lifecycleState, int subPriority) {
		_contentType = contentType;
		_lifecycleState = lifecycleState;
		_subPriority = subPriority;
	}

	@Override
	public int compareTo(LoadPriority other) {

		// -1 covers a null argument and the case where this lifecycle ordinal is larger than the
		// other's.
		int result = -1; 

		if (other != null) {

			// TILE_BACKGROUND ranks below every other type before lifecycle or sub-priority is
			// considered.
			if (_contentType == ContentType.TILE_BACKGROUND) {
				if (other._contentType != ContentType.TILE_BACKGROUND) {
					return result;
				}
				// Background content is of the same type, continue comparision.
			} else {
				if (other._contentType == ContentType.TILE_BACKGROUND) {
					return 1;
				}
				// Neither one is of type background, continue with the comparison.

			}

			// Compare lifecycle states: a larger ordinal here gives a negative result.
			if (_lifecycleState.ordinal() <= other._lifecycleState.ordinal()) {
				// Inside this branch a strictly smaller ordinal gives 1; equal ordinals fall
				// through to sub-priority.
				if (other._lifecycleState.ordinal() > _lifecycleState.ordinal()) {
					result = 1;
				} else {
					// Now compare subPriority:
					int subPriority = _subPriority - other._subPriority;
					// A higher sub-priority ranks higher.
					if (subPriority > 0)		result = 1;
					else if (subPriority < 0)	result = -1;
					else {
						// Content type checks enum inverse ordering for the == case.
						result = other._contentType.ordinal() - _contentType.ordinal();
					}
				}
			}
		}

		return result;
	}

	/**
	 * Get the content type, indicating whether it is in viewport or not
	 * @return content type
	 */
	public ContentType getContentType() {
		return _contentType;
	}

	/**
	 * Get the lifecycle state, used as comparison criterion if both are in, out the viewport
	 * @return lifecycle state
	 */
	public IContentLifecycle.LifecycleState getLifecycleState() {
		return _lifecycleState;
	}

	public int getSubPriority() {
		return _subPriority;
	}

	@Override
	public String toString() {
		return "content type:" + _contentType + ", lifecycle state:" + _lifecycleState + ", sub priority:" + _subPriority;
	}
}
