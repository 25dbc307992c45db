package com.elretor.destinations.content;

import com.elretor.destinations.content.delegates.IPlayable;

/**
 * Playable content is content that supports media playback (e.g. via a delegate)
 */
public interface IPlayableContent {
	
	/**
	 * Get the delegate handling playback for this playable content
	 * @return the playback delegate
	 */
	public abstract IPlayable getPlayDelegate();
}
