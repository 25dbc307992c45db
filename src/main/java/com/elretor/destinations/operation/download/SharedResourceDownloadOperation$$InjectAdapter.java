/*
 * Lets the object graph fill in a SharedResourceDownloadOperation's injected fields. attach looks
 * up a binding for PurgeManager and a members binding for FileListDownloadOperation,
 * getDependencies reports both so the linker can resolve them, and injectMembers sets the purge
 * manager field and then hands the object to the parent-class binding for inherited members.
 * attach must run before injectMembers, since both binding fields stay null until it does.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject members into SharedResourceDownloadOperation and its super-class.
 */
public final class SharedResourceDownloadOperation$$InjectAdapter
	extends Binding < SharedResourceDownloadOperation >
	implements MembersInjector < SharedResourceDownloadOperation > {
	private Binding < PurgeManager > _purgeManager;
	private Binding < FileListDownloadOperation > fileListDownloadOperationBinding;

	public SharedResourceDownloadOperation$$InjectAdapter() {
		// The null provide key and the "members/" key make this a members-only binding for the
		// class; false marks it as not a singleton.
		super( null,
			"members/com.elretor.destinations.operation.download.SharedResourceDownloadOperation", false,
			SharedResourceDownloadOperation.class );
	}

	@Override
	@SuppressWarnings( "unchecked" )
	public void attach( Linker linker ) {
		_purgeManager = (
			Binding< PurgeManager > )linker.requestBinding(
				"com.elretor.destinations.operation.purge.PurgeManager",
				SharedResourceDownloadOperation.class, getClass().getClassLoader());
		// The "members/" key asks only for the parent class's field injector, not for a provider
		// of FileListDownloadOperation instances.
		fileListDownloadOperationBinding = (
			Binding< FileListDownloadOperation > )linker.requestBinding(
				"members/com.elretor.destinations.operation.FileListDownloadOperation",
				SharedResourceDownloadOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies( Set< Binding< ? > > getBindings,
	                             Set< Binding< ? > > injectMembersBindings ) {
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(fileListDownloadOperationBinding);
	}

	@Override
	public void injectMembers( SharedResourceDownloadOperation object ) {
		object._purgeManager = _purgeManager.get();
		// Inherited fields declared in FileListDownloadOperation are set by that class's own
		// members binding, not by this adapter.
		fileListDownloadOperationBinding.injectMembers( object );
	}
}
