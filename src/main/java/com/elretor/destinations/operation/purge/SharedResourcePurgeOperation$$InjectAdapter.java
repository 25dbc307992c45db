/*
 * Injects SharedResourcePurgeOperation's FileUtils field through Dagger members injection. attach
 * obtains the needed bindings from the Linker, getDependencies reports them, and injectMembers
 * assigns the FileUtils instance and then runs the superclass injection on the same object. The
 * binding fields are null until attach has run.
 */
package com.elretor.destinations.operation.purge;

import com.elretor.destinations.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection Adapter for SharedResourcePurgeOperation class
 */
public final class SharedResourcePurgeOperation$$InjectAdapter extends Binding<SharedResourcePurgeOperation>
    implements MembersInjector<SharedResourcePurgeOperation> {

    private Binding<FileUtils> _fileUtils;
    private Binding<AbstractPurgeOperation> supertype;

    public SharedResourcePurgeOperation$$InjectAdapter() {
        super(null, "members/com.elretor.destinations.operation.purge.SharedResourcePurgeOperation",
            false, SharedResourcePurgeOperation.class);
    }

    @Override
    public void attach(Linker linker) {
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.destinations.utils.FileUtils",
            SharedResourcePurgeOperation.class, getClass().getClassLoader());
        supertype = (Binding<AbstractPurgeOperation>) linker.requestBinding(
            "members/com.elretor.destinations.operation.purge.AbstractPurgeOperation",
            SharedResourcePurgeOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both entries go into injectMembersBindings because this adapter only injects fields; the
        // getBindings set is left unchanged.
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(SharedResourcePurgeOperation object) {
        object._fileUtils = _fileUtils.get();
        // Runs after the subclass field is set, so any members declared for AbstractPurgeOperation
        // are injected on the same object too.
        supertype.injectMembers(object);
    }

}
