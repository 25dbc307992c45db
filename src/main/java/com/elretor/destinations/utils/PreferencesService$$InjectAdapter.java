package com.elretor.destinations.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-based binding for {@code PreferencesService}.
 */
public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  /**
   * Creates a new {@code javax.inject.Provider}-binding to {@code PreferencesService}.
   */
  public PreferencesService$$InjectAdapter() {
    // Third argument true marks the binding singleton, matching @Singleton, so one
    // PreferencesService is shared.
    super("com.elretor.destinations.utils.PreferencesService", "members/com.elretor.destinations.utils.PreferencesService", true, PreferencesService.class);
  }

  /**
   * Requests the bindings needed by the constructor.
   */
  @Override public void attach(Linker linker) {
    // Resolved during linking; get() relies on this field being set first.
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elretor.destinations.utils.SharedPreferencesFactory", PreferencesService.class, getClass().getClassLoader());
  }

  /**
   * Adds the dependencies of this binding.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Declares the factory as a constructor dependency so graph validation requires a binding for
    // it.
    getBindings.add(sharedPreferencesFactory);
  }

  /** {@inheritDoc} */
  @Override public PreferencesService get() {
    PreferencesService result = new PreferencesService(sharedPreferencesFactory.get());
    return result;
  }
}
