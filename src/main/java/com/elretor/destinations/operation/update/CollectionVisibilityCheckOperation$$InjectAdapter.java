/*
 * Dagger member-injection binding for CollectionVisibilityCheckOperation. attach resolves an
 * EntitlementService binding and a members binding for the superclass EntityUpdateCheckOperation,
 * and getDependencies reports both. injectMembers assigns _entitlementService first and then
 * delegates to the superclass binding for the inherited fields. attach must precede injectMembers,
 * because both binding fields are null until it runs.
 */
package com.elretor.destinations.operation.update;

import com.elretor.destinations.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionVisibilityCheckOperation$$InjectAdapter extends Binding<CollectionVisibilityCheckOperation> implements MembersInjector<CollectionVisibilityCheckOperation> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<EntityUpdateCheckOperation> supertype;

  public CollectionVisibilityCheckOperation$$InjectAdapter() {
    // A null provide key and a members key mean this binding only injects into instances built
    // elsewhere.
    super(null, "members/com.elretor.destinations.operation.update.CollectionVisibilityCheckOperation", false, com.elretor.destinations.operation.update.CollectionVisibilityCheckOperation.class);
  }
  @Override
  public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", com.elretor.destinations.operation.update.CollectionVisibilityCheckOperation.class, getClass().getClassLoader());
    // The trailing flags let the superclass members binding resolve even if it declares no
    // injections.
    supertype = (Binding<EntityUpdateCheckOperation>)linker.requestBinding("members/com.elretor.destinations.operation.update.EntityUpdateCheckOperation", com.elretor.destinations.operation.update.CollectionVisibilityCheckOperation.class, getClass().getClassLoader(), false, true);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }
  @Override
  public void injectMembers(CollectionVisibilityCheckOperation object) {
    // The field is package-private, so it is assigned directly from this same-package adapter.
    object._entitlementService = _entitlementService.get();
    supertype.injectMembers(object);
  }
}
