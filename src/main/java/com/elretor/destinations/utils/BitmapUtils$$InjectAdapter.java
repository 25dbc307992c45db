/*
 * Dagger binding for BitmapUtils; with no constructor or field dependencies it needs no attach
 * step, and get just returns a newly constructed instance.
 */
package com.elretor.destinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected.
 */
public final class BitmapUtils$$InjectAdapter extends Binding<BitmapUtils> implements Provider<BitmapUtils> {

  public BitmapUtils$$InjectAdapter() {
    super("com.elretor.destinations.utils.BitmapUtils", "members/com.elretor.destinations.utils.BitmapUtils", true, BitmapUtils.class);
  }

  @Override
  public BitmapUtils get() {
    BitmapUtils result = new BitmapUtils();
    return result;
  }
}
