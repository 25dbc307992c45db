/*
 * Dagger members injector for PinCollectionBrowsePageOperation. attach looks up bindings for
 * DpsSafeKeyGenerator, PurgeManager and the FileListDownloadOperation superclass members.
 * getDependencies reports the three as member-injection dependencies. injectMembers assigns the
 * two @Inject fields, then delegates to the superclass binding. attach must run first, because the
 * binding fields start out null.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.glide.DpsSafeKeyGenerator;
import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger Adapter supporting injection of {@link PinCollectionBrowsePageOperation}.
 */
public final class PinCollectionBrowsePageOperation$$InjectAdapter extends
    Binding<PinCollectionBrowsePageOperation> implements
    MembersInjector<PinCollectionBrowsePageOperation> {
  private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;
  private Binding<PurgeManager> _purgeManager;
  private Binding<FileListDownloadOperation> supertype;

  public PinCollectionBrowsePageOperation$$InjectAdapter() {
    // Registered only under a members/ key with a null provide key, so the graph can inject an
    // existing instance but cannot create one. false marks it as not a singleton.
    super(null, "members/com.elretor.destinations.operation.pinning.PinCollectionBrowsePageOperation", false,
        PinCollectionBrowsePageOperation.class);
  }

  @Override
  public void attach(Linker linker) {
    _safeKeyGenerator =
        (Binding<DpsSafeKeyGenerator>)linker.requestBinding("com.elretor.destinations.glide.DpsSafeKeyGenerator",
            PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
    _purgeManager =
        (Binding<PurgeManager>)linker.requestBinding("com.elretor.destinations.operation.purge.PurgeManager",
            PinCollectionBrowsePageOperation.class, getClass().getClassLoader());
    // The superclass members binding takes two extra flag arguments, false and true. injectMembers
    // relies on it to fill the inherited FileListDownloadOperation fields.
    supertype =
        (Binding<FileListDownloadOperation>)linker.requestBinding(
            "members/com.elretor.destinations.operation.FileListDownloadOperation",
            PinCollectionBrowsePageOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_safeKeyGenerator);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(PinCollectionBrowsePageOperation object) {
    object._safeKeyGenerator = _safeKeyGenerator.get();
    object._purgeManager = _purgeManager.get();
    // This class's own fields are set first, then the superclass fields.
    supertype.injectMembers(object);
  }
}
