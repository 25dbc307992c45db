/*
 * Dagger adapter that builds PersistenceManager and fills its two injected fields. attach must run
 * first: it resolves the bindings for ModelObjectCache and ApplicationOpenHelper, and get then
 * calls the no-argument constructor and injectMembers, which copies each binding's value into the
 * matching field.
 */
package com.elretor.destinations.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> implements MembersInjector<PersistenceManager>, Provider<PersistenceManager> {
	private Binding<ApplicationOpenHelper> _helper;
	private Binding<ModelObjectCache> _modelObjectCache;

	public PersistenceManager$$InjectAdapter() {
		// The true flag marks the binding as a singleton, in line with the @Singleton on
		// PersistenceManager.
		super("com.elretor.destinations.persistence.PersistenceManager", "members/com.elretor.destinations.persistence.PersistenceManager", true, PersistenceManager.class);
	}

	@Override
	public void attach(Linker linker) {
		_modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("com.elretor.destinations.persistence.ModelObjectCache", PersistenceManager.class, getClass().getClassLoader());
		_helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("com.elretor.destinations.persistence.ApplicationOpenHelper", PersistenceManager.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Both are field dependencies, so they go in the members set; getBindings stays empty
		// because the constructor takes nothing.
		injectMembersBindings.add(_modelObjectCache);
		injectMembersBindings.add(_helper);
	}

	@Override
	public PersistenceManager get() {
		PersistenceManager result = new PersistenceManager();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(PersistenceManager object) {
		object._modelObjectCache = _modelObjectCache.get();
		object._helper = _helper.get();
	}
}
