/*
 * Injectable singleton whose one job is creating task schedulers for overlay bindings.
 */
package com.elretor.destinations.content.overlays.binding;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BindingsFactory
{
	@Inject
	public BindingsFactory()
	{
	}

	/**
	 * Returns a new scheduler on each call; it throws IllegalArgumentException when
	 * maxSimultaneousTasks is below 1.
	 */
	OverlayActionTaskScheduler getOverlayActionTaskScheduler(final Executor executor, int maxSimultaneousTasks) {
		return new OverlayActionTaskScheduler(executor, maxSimultaneousTasks);
	}
}
