/*
 * Injects the OperationFactory into a SharedResourcesDownloadOperationBucket through Dagger's
 * linker-based bindings, then passes the same object to the OperationBucket members binding so
 * inherited fields are filled too. attach fills both binding fields, so it must run before
 * injectMembers, and getDependencies reports both as members-injection dependencies.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.operation.OperationBucket;
import com.elretor.destinations.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject members into SharedResourcesDownloadOperationBucket.
 */
public final class SharedResourcesDownloadOperationBucket$$InjectAdapter
		extends Binding<SharedResourcesDownloadOperationBucket>
		implements
		MembersInjector<SharedResourcesDownloadOperationBucket>
{
	private Binding<OperationFactory> _operationFactory;
	private Binding<OperationBucket> supertype;

	public SharedResourcesDownloadOperationBucket$$InjectAdapter()
	{
		// Only a members key is given, with a null provide key and no singleton flag, so this
		// binding fills fields of existing objects rather than creating them.
		super(null, "members/com.elretor.destinations.operation.download.SharedResourcesDownloadOperationBucket", false, SharedResourcesDownloadOperationBucket.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.destinations.operation.OperationFactory", SharedResourcesDownloadOperationBucket.class, getClass().getClassLoader());
		supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.elretor.destinations.operation.OperationBucket", SharedResourcesDownloadOperationBucket.class, getClass()
				.getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(SharedResourcesDownloadOperationBucket object)
	{
		object._operationFactory = _operationFactory.get();
		// Superclass members are injected after this class's own field, using the OperationBucket
		// members binding obtained in attach.
		supertype.injectMembers(object);
	}

}
