/*
 * Dagger static injection: attach resolves the PersistenceManager binding, and inject stores it in
 * Layout's static field, which Layout.getDao uses when it first creates the DAO.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Layout$$StaticInjection extends StaticInjection {

  private Binding<PersistenceManager> _persistenceManager;

  @Override public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.destinations.persistence.PersistenceManager", Layout.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    Layout._persistenceManager = _persistenceManager.get();
  }

}
