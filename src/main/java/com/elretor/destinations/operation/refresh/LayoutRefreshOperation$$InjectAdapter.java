/*
 * Supplies Dagger members injection for LayoutRefreshOperation. attach resolves the entity
 * factory, the background executor and the EntityRefreshOperation members injector. injectMembers
 * fills the two fields and then runs that superclass injector on the same object, which in turn
 * fills the inherited service fields.
 */
package com.elretor.destinations.operation.refresh;

import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@link LayoutRefreshOperation}.
 */
public final class LayoutRefreshOperation$$InjectAdapter extends Binding<LayoutRefreshOperation> implements MembersInjector<LayoutRefreshOperation> {
  private Binding<EntityFactory> _entityFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntityRefreshOperation> supertype;

  public LayoutRefreshOperation$$InjectAdapter() {
    // With a null provide key, this binding injects an already built LayoutRefreshOperation and
    // never creates one.
    super(null, "members/com.elretor.destinations.operation.refresh.LayoutRefreshOperation", NOT_SINGLETON, LayoutRefreshOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityFactory = (Binding<EntityFactory>)linker.requestBinding("com.elretor.destinations.model.factory.EntityFactory", LayoutRefreshOperation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", LayoutRefreshOperation.class, getClass().getClassLoader());
    // Requested under a "members/" key, which gives the superclass's members injector rather than
    // a provider.
    supertype = (Binding<EntityRefreshOperation>)linker.requestBinding("members/com.elretor.destinations.operation.refresh.EntityRefreshOperation", LayoutRefreshOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LayoutRefreshOperation object) {
    object._entityFactory = _entityFactory.get();
    object._executor = _executor.get();
    // Runs after this class's fields are set, so the inherited fields are filled last.
    supertype.injectMembers(object);
  }
}
