/*
 * Lets Dagger build and member-inject SharedResource objects. attach looks up the members binding
 * of Entity, and getDependencies reports it. get creates a SharedResource through its
 * package-private no-argument constructor and then calls injectMembers. injectMembers passes the
 * whole job to that Entity binding, so only members that Entity declares get injected.
 */
package com.elretor.destinations.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class SharedResource$$InjectAdapter extends Binding<SharedResource> implements MembersInjector<SharedResource>, Provider<SharedResource> {
  private Binding<Entity> supertype;

  public SharedResource$$InjectAdapter() {
    super("com.elretor.destinations.model.SharedResource", "members/com.elretor.destinations.model.SharedResource", false, SharedResource.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key has the "members/" prefix, so this asks only for the binding that fills Entity's
    // injected fields, not for a provider of Entity.
    supertype = (Binding<Entity>) linker.requestBinding("members/com.elretor.destinations.model.Entity", SharedResource.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(supertype);
  }

  @Override
  public SharedResource get() {
    SharedResource result = new SharedResource();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SharedResource object) {
    // Must run after attach, because supertype stays null until then.
    supertype.injectMembers(object);
  }

}
