/*
 * Sets DistilledCardTemplate's static signal factory. attach resolves the SignalFactory binding,
 * then inject stores its value in the class; this must happen before any instance is constructed.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class DistilledCardTemplate$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", DistilledCardTemplate.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    DistilledCardTemplate._signalFactory = _signalFactory.get();
  }
}
