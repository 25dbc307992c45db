/*
 * Dagger members-injection binding for FileListDownloadOperation: attach asks the linker for
 * bindings of PurgeManager, FileUtils and Operation's own members binding, getDependencies reports
 * those three, and injectMembers fills the two fields and then lets the Operation binding inject
 * the inherited members. attach must run before injectMembers, or the binding fields are still
 * null.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A Dagger inject helper that facilitates the dependency injection.
 * 
 */
public final class FileListDownloadOperation$$InjectAdapter extends Binding<FileListDownloadOperation>
    implements MembersInjector<FileListDownloadOperation>
{
    private Binding<PurgeManager> _purgeManager;
    private Binding<FileUtils> _fileUtils;
    private Binding<Operation> supertype;

    public FileListDownloadOperation$$InjectAdapter()
    {
        // A null provide key makes this a members-only binding: it fills fields on an existing
        // object and never constructs the abstract class.
        super(null, "members/com.elretor.destinations.operation.FileListDownloadOperation", false, FileListDownloadOperation.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.elretor.destinations.operation.purge.PurgeManager", FileListDownloadOperation.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.destinations.utils.FileUtils",
                FileListDownloadOperation.class, getClass().getClassLoader());
        // The members/ key injects Operation's fields into the same object instead of providing a
        // new one; the false flag allows Operation to have no injectable members.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.elretor.destinations.operation.Operation", FileListDownloadOperation.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All three go in the members set because this binding provides no instance.
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FileListDownloadOperation object)
    {
        object._purgeManager = _purgeManager.get();
        object._fileUtils = _fileUtils.get();
        // Subclass fields are set first, then the supertype binding handles fields declared on
        // Operation.
        supertype.injectMembers(object);
    }
}
