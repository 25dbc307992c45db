/*
 * Fills the four injected fields of PinCollectionOperationList under Dagger's members-injection
 * protocol. attach asks the linker for a binding per field and one for the OperationList members,
 * and getDependencies registers all five with the graph. injectMembers then copies an instance
 * from each field binding into the target before handing it to the supertype binding. attach must
 * run first, since injectMembers dereferences the bindings it stores.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.collectionview.pinning.PinUtils;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of com.elretor.destinations.operation.pinning.PinCollectionOperationList.
 */
public final class PinCollectionOperationList$$InjectAdapter extends Binding<PinCollectionOperationList> implements MembersInjector<PinCollectionOperationList> {
  private Binding<OperationFactory> _operationFactory;
  private Binding<PinUtils> _pinUtils;
  private Binding<PinManager> _pinManager;
  private Binding<DatabaseUtils> _databaseUtils;
  private Binding<OperationList> supertype;

  public PinCollectionOperationList$$InjectAdapter() {
    // With a null provide key the binding never creates instances; it only injects into one the
    // caller supplies, and false marks it as not a singleton.
    super(null, "members/com.elretor.destinations.operation.pinning.PinCollectionOperationList", false, PinCollectionOperationList.class);
  }

  @Override
  public void attach(Linker linker) {
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.destinations.operation.OperationFactory", PinCollectionOperationList.class, getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.elretor.destinations.collectionview.pinning.PinUtils", PinCollectionOperationList.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>) linker.requestBinding("com.elretor.destinations.collectionview.pinning.PinManager", PinCollectionOperationList.class, getClass().getClassLoader());
    _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elretor.destinations.utils.DatabaseUtils", PinCollectionOperationList.class, getClass().getClassLoader());
    // Chaining to the OperationList members binding makes fields injected in the base class get
    // set as well.
    supertype = (Binding<OperationList>) linker.requestBinding("members/com.elretor.destinations.operation.OperationList", PinCollectionOperationList.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding lands in the members-injection set, matching their use only inside
    // injectMembers.
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(_pinManager);
    injectMembersBindings.add(_databaseUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionOperationList object) {
    object._operationFactory = _operationFactory.get();
    object._pinUtils = _pinUtils.get();
    object._pinManager = _pinManager.get();
    object._databaseUtils = _databaseUtils.get();
    // The supertype is injected last, after this class's own four fields are assigned.
    supertype.injectMembers(object);
  }

}
