/*
 * Sets the static signal factory of CollectionChunks: attach resolves the factory binding, and
 * inject stores its instance in the static field. inject must run before any CollectionChunks is
 * constructed, because that class's field initializers create signals from the factory.
 */
package com.elretor.destinations.model;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Static injection helper for {@link com.elretor.destinations.model.CollectionChunks}.
 */
public final class CollectionChunks$$StaticInjection extends StaticInjection {
  private Binding<com.elretor.destinations.signal.SignalFactory> _signalFactory;

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _signalFactory = (Binding<com.elretor.destinations.signal.SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", com.elretor.destinations.model.CollectionChunks.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    com.elretor.destinations.model.CollectionChunks._signalFactory = _signalFactory.get();
  }
}
