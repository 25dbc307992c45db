package com.elretor.destinations.content;

import android.view.View;

import com.elretor.destinations.content.delegates.IContentLifecycle;

/**
 * A content interface representing something that can be shown
 * in a collection view container
 */
public interface IContent {
	
	/**
	 * Get the android view associated with this IContent
	 * @return the android view representing this IContent, or null if not applicable
	 */
	public abstract View getView();

	/**
	 * Get the lifecycle delegate of this IContent
	 * @return the lifecycle delegate
	 */
	public abstract IContentLifecycle getLifecycleDelegate();
	
	/**
	 * Try setting a view hardware acceleration mode. Not overridden for views which do not
	 * inherit the android View class (e.g. GLView)
	 * @param type one of View.LAYER_TYPE_* constants
	 * @return true if the set layer operation was supported and was executed
	 */
	public abstract boolean setLayerType(int type);

	/**
	 * Get a very rough estimate on the number of bytes of memory used by this content, based
	 * on its state.
	 * @param state state we need the estimate for
	 * @return memory used by this content when it's in 'state' state, in bytes
	 */
	public abstract int getMemoryEstimate(IContentLifecycle.LifecycleState state);
}
