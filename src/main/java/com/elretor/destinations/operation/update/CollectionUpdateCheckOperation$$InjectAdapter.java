/*
 * Dagger member-injection binding for CollectionUpdateCheckOperation. attach resolves a binding
 * for CollectionDependencyHelper and a members binding for the superclass
 * EntityUpdateCheckOperation. getDependencies reports both, and injectMembers sets _helper and
 * then lets the superclass binding fill the inherited fields. attach has to run before
 * injectMembers, since both binding fields stay null until then.
 */
package com.elretor.destinations.operation.update;

import com.elretor.destinations.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionUpdateCheckOperation$$InjectAdapter extends Binding<CollectionUpdateCheckOperation> implements MembersInjector<CollectionUpdateCheckOperation> {
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityUpdateCheckOperation> supertype;

  public CollectionUpdateCheckOperation$$InjectAdapter() {
    // Only a members key is given, so this binding fills fields of an existing instance and never
    // constructs one.
    super(null, "members/com.elretor.destinations.operation.update.CollectionUpdateCheckOperation", false, com.elretor.destinations.operation.update.CollectionUpdateCheckOperation.class);
  }
  @Override
  public void attach(Linker linker) {
    _helper = (Binding<CollectionDependencyHelper>)linker.requestBinding("com.elretor.destinations.operation.helpers.CollectionDependencyHelper", com.elretor.destinations.operation.update.CollectionUpdateCheckOperation.class, getClass().getClassLoader());
    // The trailing flags let the superclass members binding resolve even if it has no injections
    // of its own.
    supertype = (Binding<EntityUpdateCheckOperation>)linker.requestBinding("members/com.elretor.destinations.operation.update.EntityUpdateCheckOperation", com.elretor.destinations.operation.update.CollectionUpdateCheckOperation.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }
  @Override
  public void injectMembers(CollectionUpdateCheckOperation object) {
    // _helper is package-private, so this adapter in the same package can assign it directly.
    object._helper = _helper.get();
    supertype.injectMembers(object);
  }
}
