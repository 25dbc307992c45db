/*
 * Fills Collection's static PersistenceManager field, which Collection.getDao needs to create its
 * DAO. attach obtains the binding from the Linker, and inject later copies the instance into the
 * static field, so inject only works after attach.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

// static injections
    public final class Collection$$StaticInjection extends StaticInjection
    {
        private Binding<PersistenceManager> _persistenceManager;
        
        // initialize dependency bindings
        @Override
        public void attach(Linker linker)
        {
            // The key is the class name of the requested type.
            _persistenceManager =
                (Binding<PersistenceManager>) linker.requestBinding(
                    "com.elretor.destinations.persistence.PersistenceManager", Collection.class, getClass().getClassLoader());
        }
        
        @Override
        public void inject()
        {
            // Writes a static field shared by every Collection, not just one instance.
            Collection._persistenceManager = (PersistenceManager) _persistenceManager.get();
        }
    }
