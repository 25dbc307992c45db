/*
 * Fills the static PersistenceManager of CollectionElement: attach resolves the binding through
 * the Linker, and inject copies its value into the static field. inject must run before
 * CollectionElement.getDao is first called, because that method dereferences the field to create
 * its DAO.
 */
package com.elretor.destinations.model.joins;

import com.elretor.destinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Enables the use of static injection for the CollectionElement.
 *
 */
public final class CollectionElement$$StaticInjection extends StaticInjection
{
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(final Linker aLinker)
    {
        // Bindings for injectable fields
        _persistenceManager =
                (Binding<PersistenceManager>) aLinker.requestBinding("com.elretor.destinations.persistence.PersistenceManager",
                        CollectionElement.class,
                        getClass().getClassLoader());
    }

    @Override
    public void inject()
    {
        CollectionElement._persistenceManager = _persistenceManager.get();
    }
}
