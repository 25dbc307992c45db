/*
 * Fills UnversionedReference's static PersistenceManager field. attach resolves the binding by key
 * and inject then assigns it; this must happen before getDao is first called, since getDao reads
 * that field.
 */
package com.elretor.destinations.model.joins;

import com.elretor.destinations.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class UnversionedReference$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;

  @Override
  public void attach(Linker linker) {
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.destinations.persistence.PersistenceManager", UnversionedReference.class, getClass().getClassLoader());
  }
  @Override
  public void inject() {
    UnversionedReference._persistenceManager = _persistenceManager.get();
  }
}
