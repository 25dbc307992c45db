/*
 * Gives Dagger new Entitlement objects through the package-private empty constructor. The binding
 * is not a singleton and injects no members, so each get returns a fresh instance.
 */
package com.elretor.destinations.entitlement;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class Entitlement$$InjectAdapter extends Binding<Entitlement> implements Provider<Entitlement> {

  public Entitlement$$InjectAdapter() {
    super("com.elretor.destinations.entitlement.Entitlement", "members/com.elretor.destinations.entitlement.Entitlement", false, Entitlement.class);
  }

  @Override
  public Entitlement get() {
    Entitlement result = new Entitlement();
    return result;
  }
}
