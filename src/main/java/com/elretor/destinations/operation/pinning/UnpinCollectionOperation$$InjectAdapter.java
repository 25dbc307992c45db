/*
 * Injects the two @Inject fields of UnpinCollectionOperation through Dagger's linker-based
 * bindings. attach resolves bindings for PurgeManager, PinUtils and the members of the Operation
 * superclass. getDependencies reports those bindings to the graph. injectMembers copies the
 * resolved instances into the target's fields and then hands the same object to the superclass
 * binding. attach must run before injectMembers, because the binding fields stay null until then.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.collectionview.pinning.PinUtils;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A MembersInjector implementation for {@link UnpinCollectionOperation}.
 */
public final class UnpinCollectionOperation$$InjectAdapter extends Binding<UnpinCollectionOperation> implements MembersInjector<UnpinCollectionOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<PinUtils> _pinUtils;
  private Binding<Operation> supertype;

  public UnpinCollectionOperation$$InjectAdapter() {
    // The null provide key with a members key means this binding only injects into existing
    // instances and never constructs them; false marks it as not a singleton.
    super(null, "members/com.elretor.destinations.operation.pinning.UnpinCollectionOperation", false, UnpinCollectionOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.elretor.destinations.operation.purge.PurgeManager", UnpinCollectionOperation.class, getClass().getClassLoader());
    _pinUtils = (Binding<PinUtils>) linker.requestBinding("com.elretor.destinations.collectionview.pinning.PinUtils", UnpinCollectionOperation.class, getClass().getClassLoader());
    // The trailing false, true arguments let Operation's members binding resolve even if Operation
    // declares no injections of its own.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elretor.destinations.operation.Operation", UnpinCollectionOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(UnpinCollectionOperation object) {
    object._purgeManager = _purgeManager.get();
    object._pinUtils = _pinUtils.get();
    // Superclass members are injected after this class's fields, so Operation's injected state is
    // filled in too.
    supertype.injectMembers(object);
  }

}
