/*
 * Dagger binding that supplies BindingsFactory: get builds a new instance with its no-argument
 * constructor, and there are no members to inject.
 */
package com.elretor.destinations.content.overlays.binding;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger adapter for the BindingsFactory.
 */
public final class BindingsFactory$$InjectAdapter extends Binding<BindingsFactory> implements Provider<BindingsFactory>
{
	public BindingsFactory$$InjectAdapter()
	{
		// The third argument is the singleton flag, set to true to match the @Singleton annotation
		// on BindingsFactory.
		super("com.elretor.destinations.content.overlays.binding.BindingsFactory", "members/com.elretor.destinations.content.overlays.binding.BindingsFactory", true, BindingsFactory.class);
	}

	@Override
	public BindingsFactory get()
	{
		final BindingsFactory result = new BindingsFactory();
		return result;
	}
}
