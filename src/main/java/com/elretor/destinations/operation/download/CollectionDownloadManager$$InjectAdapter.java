/*
 * Dagger members-injection binding for CollectionDownloadManager, which is built by hand and then
 * injects itself. attach asks the linker for bindings for the three injected fields and for the
 * superclass's members binding. getDependencies reports those bindings to the graph. injectMembers
 * copies each binding's value into the target's fields and then runs the superclass injection.
 * attach must run before injectMembers, or the binding fields are still null.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionDownloadManager$$InjectAdapter extends Binding<CollectionDownloadManager> implements MembersInjector<CollectionDownloadManager> {
	private Binding<OperationFactory> _operationFactory;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<BackgroundExecutor> _executor;
	private Binding<AbstractEntityDownloadManager> supertype;

	public CollectionDownloadManager$$InjectAdapter() {
		// A null provide key means this binding only injects members into an existing object and
		// never constructs one, which matches the manager's hand-written constructor.
		super(null, "members/com.elretor.destinations.operation.download.CollectionDownloadManager", false, CollectionDownloadManager.class);
	}

	@Override
	public void attach(Linker linker) {
		_operationFactory = (Binding<OperationFactory>)linker.requestBinding("com.elretor.destinations.operation.OperationFactory",
																				 CollectionDownloadManager.class, getClass().getClassLoader());
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils",
																		 CollectionDownloadManager.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>)linker
			.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", CollectionDownloadManager.class,
							getClass().getClassLoader());
		// The trailing flags allow the superclass binding to resolve even if the superclass
		// declares no injected members of its own.
		supertype = (Binding<AbstractEntityDownloadManager>)linker
			.requestBinding("members/com.elretor.destinations.operation.download.AbstractEntityDownloadManager",
							CollectionDownloadManager.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All four go in the members set because none is needed to construct the object, so the
		// get-bindings set is left empty.
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(CollectionDownloadManager object) {
		object._operationFactory = _operationFactory.get();
		object._threadUtils = _threadUtils.get();
		object._executor = _executor.get();
		// The subclass's own fields are set first, then injection is delegated to the superclass
		// binding so inherited members are filled as well.
		supertype.injectMembers(object);
	}

}
