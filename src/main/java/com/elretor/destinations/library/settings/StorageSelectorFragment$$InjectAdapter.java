/*
 * Lets the injection framework create a StorageSelectorFragment and fill its four injected fields.
 * attach resolves a binding for each dependency by class name, and getDependencies reports them so
 * the linker can check the graph. get builds a fragment and then calls injectMembers, which copies
 * each binding's value into the fragment's package-private fields. attach must run before the
 * other methods, since they read the binding fields it sets.
 */
package com.elretor.destinations.library.settings;

import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.StorageUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding help class for injection.
 */
public final class StorageSelectorFragment$$InjectAdapter extends Binding<StorageSelectorFragment>
        implements MembersInjector<StorageSelectorFragment>, Provider<StorageSelectorFragment> {
    /**
     * Each binding is null until attach runs, and each one supplies the value for the fragment
     * field of the same name.
     */
    private Binding<BackgroundExecutor> _executor;
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<PreferencesService> _preferencesService;

    public StorageSelectorFragment$$InjectAdapter() {
        // The first key provides the fragment itself and the second its members; false marks the
        // binding as not a singleton, so each get builds a new fragment.
        super("com.elretor.destinations.library.settings.StorageSelectorFragment", "members/com.elretor.destinations.library.settings.StorageSelectorFragment", false, StorageSelectorFragment.class);
    }

    /**
     * Used internally to link bindings/providers together
     */
    @Override
    public void attach(Linker linker) {
        // Each request names the fragment class as the requester and resolves the key with this
        // adapter's class loader.
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", StorageSelectorFragment.class, getClass().getClassLoader());
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.elretor.destinations.utils.StorageUtils", StorageSelectorFragment.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.destinations.utils.FileUtils", StorageSelectorFragment.class, getClass().getClassLoader());
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", StorageSelectorFragment.class, getClass().getClassLoader());
    }

    /**
     * Used internally to get dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go only into the members set because the fragment is built with a no-argument
        // constructor, so getBindings stays untouched.
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_preferencesService);
    }

    /**
     * Used internally to provide a value.
     */
    @Override
    public StorageSelectorFragment get() {
        // The fragment is fully constructed first; injectMembers then assigns the four fields from
        // the bindings.
        StorageSelectorFragment result = new StorageSelectorFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Used internally to inject fields.
     */
    @Override
    public void injectMembers(StorageSelectorFragment object) {
        // Each get asks the binding for its value at this moment, so injectMembers must not run
        // before attach has set the bindings.
        object._executor = _executor.get();
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
        object._preferencesService = _preferencesService.get();
    }
}
