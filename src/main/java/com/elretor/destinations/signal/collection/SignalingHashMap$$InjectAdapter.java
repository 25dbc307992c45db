package com.elretor.destinations.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger Injection code for injecting constructors annotated with @Inject into Dagger.
 * This code is not intended for usage in your code.
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {
  public SignalingHashMap$$InjectAdapter() {
    // The false flag means each injection gets a new map rather than a shared one.
    super("com.elretor.destinations.signal.collection.SignalingHashMap<K, V>", "members/com.elretor.destinations.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
  }

  @Override
  public SignalingHashMap get() {
    // The constructor reads the static factory, so static injection must have run first.
    SignalingHashMap result = new SignalingHashMap();
    return result;
  }
}
