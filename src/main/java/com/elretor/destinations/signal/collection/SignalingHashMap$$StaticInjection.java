package com.elretor.destinations.signal.collection;

import com.elretor.destinations.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * Dagger Injection code for injecting non final static variables into Dagger.
 * This code is not intended for usage in your code.
 */
public final class SignalingHashMap$$StaticInjection extends StaticInjection {
  private Binding<SignalFactory> _signalFactory;

  @Override
  public void attach(Linker linker) {
    // attach resolves the SignalFactory binding. inject later stores the provided instance in the
    // static field.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", SignalingHashMap.class, getClass().getClassLoader());
  }

  @Override
  public void inject() {
    // Every SignalingHashMap constructed after this gets its signals from this factory.
    SignalingHashMap._signalFactory = _signalFactory.get();
  }
}
