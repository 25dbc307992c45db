/*
 * Dagger binding for BackdoorUtils, which has no dependencies, so there is nothing to attach and
 * get simply calls the no-argument constructor for a new instance.
 */
package com.elretor.destinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected.
 */
public final class BackdoorUtils$$InjectAdapter extends Binding<BackdoorUtils> implements Provider<BackdoorUtils> {

  public BackdoorUtils$$InjectAdapter() {
    super("com.elretor.destinations.utils.BackdoorUtils", "members/com.elretor.destinations.utils.BackdoorUtils", true, BackdoorUtils.class);
  }

  @Override
  public BackdoorUtils get() {
    BackdoorUtils result = new BackdoorUtils();
    return result;
  }
}
