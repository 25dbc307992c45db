/*
 * Supplies a new DistilledCardTemplate on each get call through the no-argument constructor. It
 * has no member bindings, because the class's only injected field is static.
 */
package com.elretor.destinations.model;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DistilledCardTemplate$$InjectAdapter extends Binding<DistilledCardTemplate> implements Provider<DistilledCardTemplate> {
  public DistilledCardTemplate$$InjectAdapter() {
    super("com.elretor.destinations.model.DistilledCardTemplate", "members/com.elretor.destinations.model.DistilledCardTemplate", false, DistilledCardTemplate.class);
  }

  @Override
  public DistilledCardTemplate get() {
    DistilledCardTemplate result = new DistilledCardTemplate();
    return result;
  }
}
