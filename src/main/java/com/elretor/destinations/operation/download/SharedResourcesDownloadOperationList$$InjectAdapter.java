/*
 * Fills the four injected collaborators of a SharedResourcesDownloadOperationList (the operation
 * factory, purge manager, shared resource utilities and network utilities), then passes the object
 * to the OperationList members binding for inherited fields. attach resolves each dependency
 * through the Linker by its class-name key, so it must run before injectMembers. getDependencies
 * lists all five bindings as members-injection dependencies so the graph can link them.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding to inject members into SharedResourcesDownloadOperationList.
 */
public final class SharedResourcesDownloadOperationList$$InjectAdapter
		extends Binding<SharedResourcesDownloadOperationList>
		implements
		MembersInjector<SharedResourcesDownloadOperationList>
{
	private Binding<OperationFactory> _operationFactory;
	private Binding<PurgeManager> _purgeManager;
	private Binding<SharedResourceUtils> _sharedResourceUtils;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<OperationList> supertype;

	public SharedResourcesDownloadOperationList$$InjectAdapter()
	{
		// Only a members key is given, with a null provide key and no singleton flag, so this
		// binding fills fields of existing objects rather than providing instances.
		super(null, "members/com.elretor.destinations.operation.download.SharedResourcesDownloadOperationList", false, SharedResourcesDownloadOperationList.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.destinations.operation.OperationFactory", SharedResourcesDownloadOperationList.class,
				getClass().getClassLoader());
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.elretor.destinations.operation.purge.PurgeManager", SharedResourcesDownloadOperationList.class, getClass()
				.getClassLoader());
		_sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elretor.destinations.utils.SharedResourceUtils", SharedResourcesDownloadOperationList.class,
				getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.destinations.utils.NetworkUtils", SharedResourcesDownloadOperationList.class, getClass().getClassLoader());
		// The members/ prefix asks for the superclass's field-injection binding rather than for a
		// provider of OperationList instances.
		supertype = (Binding<OperationList>) linker.requestBinding("members/com.elretor.destinations.operation.OperationList", SharedResourcesDownloadOperationList.class, getClass()
				.getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		// All five bindings, including the supertype, are reported as members-injection
		// dependencies; none goes into the get-bindings set, because nothing is constructed here.
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_sharedResourceUtils);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(SharedResourcesDownloadOperationList object)
	{
		// Each get call asks the dependency's binding for a value at injection time. All four
		// fields are set before the superclass injection runs.
		object._operationFactory = _operationFactory.get();
		object._purgeManager = _purgeManager.get();
		object._sharedResourceUtils = _sharedResourceUtils.get();
		object._networkUtils = _networkUtils.get();
		supertype.injectMembers(object);
	}

}
