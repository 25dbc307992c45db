/*
 * Fills the injected fields of a StorageLocation that already exists and never creates one. Each
 * StorageLocation constructor calls inject on the application graph with itself, and that call
 * arrives at injectMembers here. attach must run first, or both binding fields are still null.
 */
package com.elretor.destinations.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for {@link StorageLocation}.
 */
public final class StorageLocation$$InjectAdapter extends Binding<StorageLocation>
        implements MembersInjector<StorageLocation> {
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;

    public StorageLocation$$InjectAdapter() {
        // With a null provide key and only a members key, this binding can inject into instances
        // but cannot supply them.
        super(null, "members/com.elretor.destinations.utils.StorageLocation", false, StorageLocation.class);
    }

    @Override
    public void attach(Linker linker) {
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.elretor.destinations.utils.StorageUtils", StorageLocation.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.destinations.utils.FileUtils", StorageLocation.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings go into the members set because they are used only to fill fields.
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
    }

    @Override
    public void injectMembers(StorageLocation storageLocation) {
        storageLocation._storageUtils = _storageUtils.get();
        storageLocation._fileUtils = _fileUtils.get();
    }
}
