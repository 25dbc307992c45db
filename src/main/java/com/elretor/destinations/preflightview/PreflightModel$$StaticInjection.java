/*
 * Static injection for PreflightModel: attach resolves the SignalFactory binding and inject writes
 * it into the class's static field. This has to run before any PreflightModel is constructed,
 * because its constructor calls createSignal on that field.
 */
package com.elretor.destinations.preflightview;

import com.elretor.destinations.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PreflightModel$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", PreflightModel.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    PreflightModel._signalFactory = _signalFactory.get();
  }
}
