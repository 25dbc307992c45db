/*
 * Fills Publication's static PersistenceManager field. attach looks up the binding, and inject
 * later stores its value into the static field. That field must be set before Publication.getDao
 * is first called.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Generated from Dagger compiler.
 */
public final class Publication$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    // Called before inject; until then the binding field is null.
    _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("com.elretor.destinations.persistence.PersistenceManager", com.elretor.destinations.model.Publication.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Assigns a class-wide value, so every Publication shares this one manager.
    com.elretor.destinations.model.Publication._persistenceManager = _persistenceManager.get();
  }

}
