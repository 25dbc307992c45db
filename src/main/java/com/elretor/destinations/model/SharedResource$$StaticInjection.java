/*
 * Fills the two static injected fields of SharedResource. attach must run first: it asks the
 * Linker for the SignalFactory and PersistenceManager bindings. Then inject copies the instance
 * each binding provides into the static fields.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.persistence.PersistenceManager;
import com.elretor.destinations.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class SharedResource$$StaticInjection extends StaticInjection {
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", SharedResource.class, getClass().getClassLoader());
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.elretor.destinations.persistence.PersistenceManager", SharedResource.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Must happen before any SharedResource is constructed, because each instance's _changedSignal
    // field initializer calls _signalFactory.createSignal().
    SharedResource._signalFactory = _signalFactory.get();
    SharedResource._persistenceManager = _persistenceManager.get();
  }
}
