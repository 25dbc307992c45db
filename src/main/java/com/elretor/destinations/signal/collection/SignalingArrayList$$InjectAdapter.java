package com.elretor.destinations.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger Injection code for injecting constructors annotated with @Inject into Dagger.
 * This code is not intended for usage in your code.
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {
  public SignalingArrayList$$InjectAdapter() {
    // The false flag means each injection gets a new list rather than a shared one.
    super("com.elretor.destinations.signal.collection.SignalingArrayList<E>", "members/com.elretor.destinations.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
  }

  @Override
  public SignalingArrayList get() {
    // The constructor reads the static factory, so static injection must have run first.
    SignalingArrayList result = new SignalingArrayList();
    return result;
  }
}
