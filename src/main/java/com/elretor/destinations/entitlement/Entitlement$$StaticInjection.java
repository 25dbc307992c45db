/*
 * Fills Entitlement's static _persistenceManager field: attach looks up the PersistenceManager
 * binding, and inject stores its instance. Entitlement.getDao reads that field, so inject must run
 * before any DAO is created.
 */
package com.elretor.destinations.entitlement;

import com.elretor.destinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class Entitlement$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.destinations.persistence.PersistenceManager", Entitlement.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    Entitlement._persistenceManager = _persistenceManager.get();
  }
}
