/*
 * Connects FullscreenVideoActivity's injected fields to the dependency graph. attach asks the
 * linker for bindings of the three field types and for DpsActivity's member injector.
 * getDependencies reports all four as member-injection dependencies. get and injectMembers then
 * fill the fields from those bindings, so attach must run first or the binding fields are still
 * null.
 */
package com.elretor.destinations.content.overlays;

import com.elretor.destinations.content.MediaPlaybackManager;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/* Generated class from Dagger that registers the @Inject sites in FullscreenVideoActivity. */
public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity>
		implements MembersInjector<FullscreenVideoActivity>, Provider<FullscreenVideoActivity> {
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<MediaPlaybackManager> _mediaManager;
	private Binding<ViewFactory> _viewFactory;
	private Binding<DpsActivity> supertype;

	/**
	 * The first argument is the key this adapter provides, the second its member-injection key,
	 * and false marks the binding as not a singleton.
	 */
	public FullscreenVideoActivity$$InjectAdapter() {
		super("com.elretor.destinations.content.overlays.FullscreenVideoActivity",
			"members/com.elretor.destinations.content.overlays.FullscreenVideoActivity", false,
			FullscreenVideoActivity.class);
	}

	@Override
	public void attach(Linker linker) {
		_deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elretor.destinations.utils.DeviceUtils",
			FullscreenVideoActivity.class, getClass().getClassLoader());
		_mediaManager = (Binding<MediaPlaybackManager>)linker.requestBinding(
			"com.elretor.destinations.content.MediaPlaybackManager", FullscreenVideoActivity.class,
			getClass().getClassLoader());
		_viewFactory = (Binding<ViewFactory>)linker.requestBinding(
			"com.elretor.destinations.utils.factories.ViewFactory", FullscreenVideoActivity.class,
			getClass().getClassLoader());
		// The "members/" key asks for DpsActivity's member injector rather than an instance, so
		// the superclass's own @Inject fields are filled too.
		supertype = (Binding<DpsActivity>)linker.requestBinding(
			"members/com.elretor.destinations.utils.DpsActivity", FullscreenVideoActivity.class,
			getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_mediaManager);
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(supertype);
	}

	@Override
	public FullscreenVideoActivity get() {
		// The activity's no-argument constructor already injects itself through the application
		// graph, so these fields end up assigned twice.
		FullscreenVideoActivity result = new FullscreenVideoActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(FullscreenVideoActivity object) {
		object._deviceUtils = _deviceUtils.get();
		object._mediaManager = _mediaManager.get();
		object._viewFactory = _viewFactory.get();
		// Superclass fields are filled after this class's three fields.
		supertype.injectMembers(object);
	}
}
