/*
 * Fills PagedChunk's two static fields, the signal factory and the persistence manager: attach
 * looks up their bindings and inject copies the values into the class. This has to happen before
 * any PagedChunk is constructed, because every instance asks the static signal factory for a
 * signal while its fields initialise, and before getDao is first called.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injections for the PagedChunk class
 */
public final class PagedChunk$$StaticInjection extends StaticInjection {

  private Binding<SignalFactory> _signalFactory;
  private Binding<PersistenceManager> _persistenceManager;

  public PagedChunk$$StaticInjection() {
  }

  @Override public void attach(Linker linker) {
      _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
          "com.elretor.destinations.signal.SignalFactory", PagedChunk.class, getClass().getClassLoader());
      _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding(
          "com.elretor.destinations.persistence.PersistenceManager", PagedChunk.class, getClass().getClassLoader());
  }

  @Override public void inject() {
    PagedChunk._signalFactory = _signalFactory.get();
    PagedChunk._persistenceManager = _persistenceManager.get();
  }
}
