/*
 * Fills CardTemplate's static persistence manager from the Dagger 1 graph: attach() looks up the
 * binding, and inject() then assigns its value. inject() has to run before the first
 * CardTemplate.getDao() call, because getDao() builds its DAO from that static field.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Injects the static @Inject fields of CardTemplate.
 */
public final class CardTemplate$$StaticInjection extends StaticInjection {

    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.destinations.persistence.PersistenceManager", CardTemplate.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        CardTemplate._persistenceManager = _persistenceManager.get();
    }
}
