/*
 * Fills PreflightPublication's shared static SignalFactory once the linker resolves it; init reads
 * that factory for every instance, so static injection has to happen before any publication is
 * constructed or deserialized.
 */
package com.elretor.destinations.model.preflight;

import com.elretor.destinations.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PreflightPublication$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", PreflightPublication.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    PreflightPublication._signalFactory = _signalFactory.get();
  }
}
