/*
 * Injects the PinManager and CollectionEvents fields of UnpinCollectionOperationList. attach asks
 * the linker for a binding per dependency, plus one for the members of the OperationList
 * superclass. getDependencies exposes all three bindings so the graph can check them.
 * injectMembers assigns the resolved instances and then delegates to the superclass binding.
 * Because attach fills the binding fields, it must have run before any injectMembers call.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A MembersInjector implementation for {@link UnpinCollectionOperationList}.
 */
public final class UnpinCollectionOperationList$$InjectAdapter extends Binding<UnpinCollectionOperationList> implements MembersInjector<UnpinCollectionOperationList> {
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<PinManager> _pinManager;
  private Binding<OperationList> supertype;

  public UnpinCollectionOperationList$$InjectAdapter() {
    // Members-only binding: there is no provide key, so it cannot create instances, and it is not
    // a singleton.
    super(null, "members/com.elretor.destinations.operation.pinning.UnpinCollectionOperationList", false, UnpinCollectionOperationList.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.elretor.destinations.analytics.CollectionEvents", UnpinCollectionOperationList.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.elretor.destinations.collectionview.pinning.PinManager", UnpinCollectionOperationList.class, getClass().getClassLoader());
    // Requested with mustHaveInjections false, so OperationList's members binding resolves even
    // without @Inject fields there.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.elretor.destinations.operation.OperationList", UnpinCollectionOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(UnpinCollectionOperationList object) {
    object._collectionEvents = _collectionEvents.get();
    object._pinManager = _pinManager.get();
    // Delegating last fills OperationList's own injected fields after this subclass's fields.
    supertype.injectMembers(object);
  }

}
