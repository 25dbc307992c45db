/*
 * Gives Dagger a members-only binding for CustomVideoControls. attach asks the linker for the
 * SignalFactory and ViewFactory bindings, and getDependencies reports them as member-injection
 * dependencies. injectMembers then copies their current values into the view's fields, so attach
 * must run before injectMembers or the bindings are still null.
 */
package com.elretor.destinations.content.overlays;

import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection code, created by Dagger at compile time.  Required for Dagger to be
 * able to inject dependencies into objects.
 */
public final class CustomVideoControls$$InjectAdapter extends Binding<CustomVideoControls>
		implements MembersInjector<CustomVideoControls> {
	private Binding<SignalFactory> _signalFactory;
	private Binding<ViewFactory> _viewFactory;

	public CustomVideoControls$$InjectAdapter() {
		// A null provide key means this binding can only fill in an existing instance and never
		// constructs one.
		super( null, "members/com.elretor.destinations.content.overlays.CustomVideoControls", false, CustomVideoControls.class );
	}

	@Override
	public void attach( Linker linker ) {
		_signalFactory = (Binding<SignalFactory>)linker.requestBinding( "com.elretor.destinations.signal.SignalFactory", CustomVideoControls.class, getClass().getClassLoader() );
		_viewFactory = (Binding<ViewFactory>)linker.requestBinding( "com.elretor.destinations.utils.factories.ViewFactory", CustomVideoControls.class, getClass().getClassLoader() );
	}

	@Override
	public void getDependencies( Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings ) {
		injectMembersBindings.add( _signalFactory );
		injectMembersBindings.add( _viewFactory );
	}

	@Override
	public void injectMembers( CustomVideoControls object ) {
		// The fields are assigned directly, so they must stay visible within this package.
		object._signalFactory = _signalFactory.get();
		object._viewFactory = _viewFactory.get();
	}
}
