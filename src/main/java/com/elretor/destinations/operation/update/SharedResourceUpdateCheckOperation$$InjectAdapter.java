package com.elretor.destinations.operation.update;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.operation.Operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Provides a binding helper class for the SharedResourceUpdateCheckOperation class for the project dependency injection.
 *
 */
public final class SharedResourceUpdateCheckOperation$$InjectAdapter extends Binding<SharedResourceUpdateCheckOperation> implements MembersInjector<SharedResourceUpdateCheckOperation> {
	/**
	 * Constructor
	 */
	public SharedResourceUpdateCheckOperation$$InjectAdapter() {
		// This is a members-only binding and not a singleton. There is no provide key because
		// instances are built with constructor arguments, not by the graph.
		super(null, "members/com.elretor.destinations.operation.update.SharedResourceUpdateCheckOperation",
				false, SharedResourceUpdateCheckOperation.class);
	}

	/**
	 * Used during Dagger's internal linking creating a dependency tree for binding. Requests injection annotated bindings
	 * from the object graph.
	 *
	 * @param linker The linker Dagger uses to connect binding helper classes together.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// The keys must match the types of the two @Inject fields, and the Operation members key
		// brings in the superclass's injections.
		_settingsService = (Binding<SettingsService>) linker.requestBinding(
				"com.elretor.destinations.configuration.SettingsService", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
		_entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding(
				"com.elretor.destinations.entitlement.EntitlementHelper", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader());
		supertype = (Binding<Operation>) linker.requestBinding(
				"members/com.elretor.destinations.operation.Operation", SharedResourceUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Used during Dagger's internal linking creating a dependency tree for binding. Gets all dependencies for the
	 * SharedResourceUpdateCheckOperation.
	 *
	 * @param getBindings Requestor (e.g. this adapter) is added to this list for retrieving dependencies.
	 * @param injectMembersBindings Injection request binding dependencies are added to this list.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All three bindings are members-injection dependencies, and none is needed to construct
		// the object.
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_entitlementHelper);
		injectMembersBindings.add(supertype);
	}

	/**
	 * Loads the injectable binding members for the SharedResourceUpdateCheckOperation class.
	 *
	 * @param object The SharedResourceUpdateCheckOperation instance.
	 */
	@Override
	public void injectMembers(SharedResourceUpdateCheckOperation object) {
		// attach must have run first. The fields are package-private, so they can be set directly
		// from this package.
		object._settingsService = _settingsService.get();
		object._entitlementHelper = _entitlementHelper.get();
		supertype.injectMembers(object);
	}

	private Binding<SettingsService> _settingsService;
	private Binding<EntitlementHelper> _entitlementHelper;
	private Binding<Operation> supertype;
}
