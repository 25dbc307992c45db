package com.elretor.destinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-based binding for {@code SharedPreferencesFactory}.
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {

  /**
   * Creates a new {@code javax.inject.Provider}-binding to {@code SharedPreferencesFactory}.
   */
  public SharedPreferencesFactory$$InjectAdapter() {
    // true marks the binding singleton, matching @Singleton; get() still constructs a new
    // instance, so reuse depends on Dagger caching this binding.
    super("com.elretor.destinations.utils.SharedPreferencesFactory", "members/com.elretor.destinations.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  /** {@inheritDoc} */
  @Override public SharedPreferencesFactory get() {
    SharedPreferencesFactory result = new SharedPreferencesFactory();

    return result;
  }
}
