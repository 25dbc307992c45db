/*
 * Fills the injected fields of a CollectionRefreshOperation for Dagger. attach looks up the
 * bindings it needs, getDependencies reports them, and injectMembers sets the helper before
 * handing the same object to the EntityRefreshOperation injector so inherited fields are filled
 * too. attach must run before injectMembers, since the binding fields stay null until then.
 */
package com.elretor.destinations.operation.refresh;

import com.elretor.destinations.operation.helpers.CollectionDependencyHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@link CollectionRefreshOperation}.
 */
public final class CollectionRefreshOperation$$InjectAdapter extends Binding<CollectionRefreshOperation> implements MembersInjector<CollectionRefreshOperation> {
  private Binding<CollectionDependencyHelper> _helper;
  private Binding<EntityRefreshOperation> supertype;

  public CollectionRefreshOperation$$InjectAdapter() {
    // The provide key is null, so this binding only injects members of an existing instance and
    // never creates one.
    super(null, "members/com.elretor.destinations.operation.refresh.CollectionRefreshOperation", NOT_SINGLETON, CollectionRefreshOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _helper = (Binding<CollectionDependencyHelper>)linker.requestBinding("com.elretor.destinations.operation.helpers.CollectionDependencyHelper", CollectionRefreshOperation.class, getClass().getClassLoader());
    supertype = (Binding<EntityRefreshOperation>)linker.requestBinding("members/com.elretor.destinations.operation.refresh.EntityRefreshOperation", CollectionRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_helper);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(CollectionRefreshOperation object) {
    object._helper = _helper.get();
    supertype.injectMembers(object);
  }
}
