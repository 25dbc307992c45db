package com.elretor.destinations.purchasing;

import com.elretor.destinations.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the members of PurchasingService. The class is abstract, so this
 * adapter never constructs; a concrete store's adapter calls it for the base class members.
 */
public final class PurchasingService$$InjectAdapter extends Binding<PurchasingService> implements MembersInjector<PurchasingService> {
  private Binding<OperationFactory> _operationFactory;

  public PurchasingService$$InjectAdapter() {
    super(null, "members/com.elretor.destinations.purchasing.PurchasingService", false, PurchasingService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.destinations.operation.OperationFactory", PurchasingService.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationFactory);
  }

  @Override
  public void injectMembers(PurchasingService object) {
    object._operationFactory = _operationFactory.get();
  }
}
