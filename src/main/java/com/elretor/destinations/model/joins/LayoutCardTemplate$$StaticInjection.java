/*
 * Sets LayoutCardTemplate's static _persistenceManager from the Linker's binding, so attach must
 * run before inject.
 */
package com.elretor.destinations.model.joins;

import com.elretor.destinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class LayoutCardTemplate$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.destinations.persistence.PersistenceManager", LayoutCardTemplate.class, getClass().getClassLoader());
    }

    @Override
    public void inject() {
        // getDao dereferences this field on its first call, so inject must run before any DAO
        // access or that call throws NullPointerException.
        LayoutCardTemplate._persistenceManager = _persistenceManager.get();
    }
}
