/*
 * Dagger members injector for PinCollectionArticlesOperation. attach looks up bindings by key for
 * PurgeManager, ExceptionUtils, PinUtils and the Operation superclass members. getDependencies
 * reports those four to the graph. injectMembers assigns the three package-private @Inject fields,
 * then lets the superclass binding fill Operation's own fields. attach has to run before
 * injectMembers, because every binding field stays null until then.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.collectionview.pinning.PinUtils;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.utils.ExceptionUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger Adapter supporting injection of {@link PinCollectionArticlesOperation}.
 */
public final class PinCollectionArticlesOperation$$InjectAdapter extends
    Binding<PinCollectionArticlesOperation> implements MembersInjector<PinCollectionArticlesOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<ExceptionUtils> _exceptionUtils;
  private Binding<PinUtils> _pinUtils;
  private Binding<Operation> supertype;

  public PinCollectionArticlesOperation$$InjectAdapter() {
    // The members/ key with a null provide key registers this binding only for injecting an
    // existing instance. The graph cannot use it to construct one, and false marks it as not a
    // singleton.
    super(null, "members/com.elretor.destinations.operation.pinning.PinCollectionArticlesOperation", false,
        PinCollectionArticlesOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _purgeManager =
        (Binding<PurgeManager>)linker.requestBinding("com.elretor.destinations.operation.purge.PurgeManager", PinCollectionArticlesOperation.class,
            getClass().getClassLoader());
    _exceptionUtils =
        (Binding<ExceptionUtils>)linker.requestBinding("com.elretor.destinations.utils.ExceptionUtils", PinCollectionArticlesOperation.class,
            getClass().getClassLoader());
    _pinUtils =
        (Binding<PinUtils>)linker.requestBinding("com.elretor.destinations.collectionview.pinning.PinUtils", PinCollectionArticlesOperation.class,
            getClass().getClassLoader());
    // The superclass members binding takes two extra flag arguments, false and true, which the
    // other three lookups don't pass. injectMembers depends on this binding to finish injecting
    // the inherited fields.
    supertype =
        (Binding<Operation>)linker.requestBinding("members/com.elretor.destinations.operation.Operation",
            PinCollectionArticlesOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members set and none into getBindings, since this adapter never
    // provides an instance itself.
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_exceptionUtils);
    injectMembersBindings.add(_pinUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionArticlesOperation object) {
    object._purgeManager = _purgeManager.get();
    object._exceptionUtils = _exceptionUtils.get();
    object._pinUtils = _pinUtils.get();
    // The subclass fields are set first and the inherited Operation fields last, through the
    // binding requested in attach.
    supertype.injectMembers(object);
  }
}
