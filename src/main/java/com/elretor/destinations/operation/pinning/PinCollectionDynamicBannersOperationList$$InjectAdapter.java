/*
 * Fills the two injected fields of PinCollectionDynamicBannersOperationList through Dagger's
 * members-injection protocol. The linker first calls attach to resolve one binding per field plus
 * one for the OperationList members. getDependencies then reports those three to the graph. Only
 * after that can injectMembers pull instances from them, because injectMembers dereferences the
 * bindings that attach stores.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of com.elretor.destinations.operation.pinning.PinCollectionDynamicBannersOperationList.
 */
public final class PinCollectionDynamicBannersOperationList$$InjectAdapter
    extends Binding<PinCollectionDynamicBannersOperationList>
    implements MembersInjector<PinCollectionDynamicBannersOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<OperationList> supertype;

  public PinCollectionDynamicBannersOperationList$$InjectAdapter() {
    // A null provide key means this binding only injects members into an object built elsewhere
    // and never constructs one; the false marks it as not a singleton.
    super(null, "members/com.elretor.destinations.operation.pinning.PinCollectionDynamicBannersOperationList", false, PinCollectionDynamicBannersOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.destinations.operation.OperationFactory", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elretor.destinations.utils.SharedResourceUtils", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader());
    // Chaining to the OperationList members binding makes fields injected in the base class get
    // set too; the trailing flags relax the link checks for that supertype.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.elretor.destinations.operation.OperationList", PinCollectionDynamicBannersOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members-injection set, not the get set, because they are used only by
    // injectMembers, never to construct the object.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionDynamicBannersOperationList object) {
    object._operationFactory = _operationFactory.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    supertype.injectMembers(object);
  }

}
