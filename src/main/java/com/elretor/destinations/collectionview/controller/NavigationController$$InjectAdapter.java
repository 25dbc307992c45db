/*
 * Wires the three injected dependencies of NavigationController through Dagger's object graph.
 * attach asks the Linker for one binding per dependency key, getDependencies reports those
 * bindings as members-injection dependencies, and injectMembers copies each binding's value into
 * the controller's package-private fields. attach must run before injectMembers, because the
 * binding fields stay null until linking.
 */
package com.elretor.destinations.collectionview.controller;

import com.elretor.destinations.analytics.BannerEvents;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<NavigationController>} implementation which injects the
 * {@code @Inject}-annotated members of {@code NavigationController}.
 */
public final class NavigationController$$InjectAdapter
		extends Binding<NavigationController>
		implements MembersInjector<NavigationController> {
	private Binding<ThreadUtils> _threadUtils;
	private Binding<BackgroundExecutor> _executor;
	private Binding<BannerEvents> _bannerEvents;

	public NavigationController$$InjectAdapter() {
		// A null provide key with a "members/" key makes this binding inject fields of an existing
		// instance only; it cannot construct a NavigationController.
		super(null, "members/com.elretor.destinations.collectionview.controller.NavigationController", false, NavigationController.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each key is the dependency's fully qualified class name, and NavigationController.class
		// is passed as the type that requires it.
		_threadUtils = (Binding<ThreadUtils>) linker
				.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils",
						NavigationController.class,
						getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>) linker
				.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor",
						NavigationController.class,
						getClass().getClassLoader());
		_bannerEvents = (Binding<BannerEvents>) linker
				.requestBinding("com.elretor.destinations.analytics.BannerEvents",
						NavigationController.class,
						getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// These go into the members set rather than getBindings because they feed field injection,
		// not constructor arguments.
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_bannerEvents);
	}

	@Override
	public void injectMembers(NavigationController object) {
		// get() is called on each linked binding at injection time, so the controller receives
		// whatever instance the graph currently provides.
		object._threadUtils = _threadUtils.get();
		object._executor = _executor.get();
		object._bannerEvents = _bannerEvents.get();
	}
}
