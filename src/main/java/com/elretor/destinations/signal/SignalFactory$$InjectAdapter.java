package com.elretor.destinations.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger Injection code for injecting constructors annotated with @Inject into Dagger.
 * This code is not intended for usage in your code.
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory>
    implements Provider<SignalFactory> {
  public SignalFactory$$InjectAdapter() {
    // The true flag makes this binding a singleton, matching @Singleton on SignalFactory.
    super("com.elretor.destinations.signal.SignalFactory", "members/com.elretor.destinations.signal.SignalFactory", true, SignalFactory.class);
  }

  @Override
  public SignalFactory get() {
    // SignalFactory has no injected members, so the constructor alone builds it.
    SignalFactory result = new SignalFactory();
    return result;
  }
}
