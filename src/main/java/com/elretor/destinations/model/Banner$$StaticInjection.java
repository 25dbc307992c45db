package com.elretor.destinations.model;

import com.elretor.destinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Enables injection of {@link PersistenceManager}
 */
public final class Banner$$StaticInjection extends StaticInjection {
	@SuppressWarnings("NullableProblems") private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
				"com.elretor.destinations.persistence.PersistenceManager", Banner.class, getClass().getClassLoader());
	}

    @Override
    public void inject() {
		// Must run before Banner.getDao() is first called, since getDao builds the DAO from
		// this manager.
		Banner._persistenceManager = _persistenceManager.get();
	}}
