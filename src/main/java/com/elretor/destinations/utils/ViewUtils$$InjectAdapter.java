/*
 * Supplies ViewUtils to the Dagger 1 graph. The true flag marks the binding as singleton, so the
 * graph keeps the one instance that get() creates.
 */
package com.elretor.destinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ViewUtils$$InjectAdapter extends Binding<ViewUtils> implements Provider<ViewUtils> {

  public ViewUtils$$InjectAdapter() {
    super("com.elretor.destinations.utils.ViewUtils", "members/com.elretor.destinations.utils.ViewUtils", true, com.elretor.destinations.utils.ViewUtils.class);
  }

  @Override
  public com.elretor.destinations.utils.ViewUtils get() {
    com.elretor.destinations.utils.ViewUtils result = new com.elretor.destinations.utils.ViewUtils();
    return result;
  }

}
