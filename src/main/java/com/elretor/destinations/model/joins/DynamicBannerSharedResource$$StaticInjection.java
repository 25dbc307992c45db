/*
 * Fills the static PersistenceManager of DynamicBannerSharedResource: attach resolves the binding,
 * and inject copies its value into the static field, which DynamicBannerSharedResource.getDao
 * needs before it can create its DAO.
 */
package com.elretor.destinations.model.joins;

import com.elretor.destinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DynamicBannerSharedResource$$StaticInjection extends StaticInjection {
    private Binding<PersistenceManager> _persistenceManager;

    @Override
    public void attach(final Linker aLinker) {
        // Binding for the statically injected field in
        // DynamicBannerSharedResource
        _persistenceManager = (Binding<PersistenceManager>) aLinker.requestBinding(
                "com.elretor.destinations.persistence.PersistenceManager",
                DynamicBannerSharedResource.class,
                getClass().getClassLoader());
    }

    @Override
    public void inject() {
        DynamicBannerSharedResource._persistenceManager = _persistenceManager.get();
    }
}
