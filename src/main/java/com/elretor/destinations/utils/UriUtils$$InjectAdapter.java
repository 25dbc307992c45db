/*
 * Supplies UriUtils instances to the Dagger 1 object graph. The constructor registers the binding
 * as non-singleton, so each get() call builds a new UriUtils with no dependencies.
 */
package com.elretor.destinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class UriUtils$$InjectAdapter extends Binding<UriUtils> implements Provider<UriUtils> {

  public UriUtils$$InjectAdapter() {
    super("com.elretor.destinations.utils.UriUtils", "members/com.elretor.destinations.utils.UriUtils", false, com.elretor.destinations.utils.UriUtils.class);
  }

  @Override
  public com.elretor.destinations.utils.UriUtils get() {
    com.elretor.destinations.utils.UriUtils result = new com.elretor.destinations.utils.UriUtils();
    return result;
  }

}
