/*
 * Lets Dagger fill Operation's three injected fields. attach resolves each dependency by its fully
 * qualified class-name key; getDependencies reports all three as member-injection dependencies
 * only, because Operation is never constructed through this binding; injectMembers copies the
 * resolved instances into the fields. attach must run before injectMembers, since the bindings
 * stay null until then.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<Operation>} implementation for Dagger:
 * <ul>
 * <li>Injecting Operation's members.
 * </ul>
 */
public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation> {
    private Binding<OperationManager> _operationManager;
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public Operation$$InjectAdapter() {
        // Operation is abstract: a members-only binding that subclass adapters request as their
        // supertype.
        super(null, "members/com.elretor.destinations.operation.Operation", false, Operation.class);
    }

    public void attach(Linker linker) {
        this._operationManager = (Binding) linker.requestBinding("com.elretor.destinations.operation.OperationManager", Operation.class, getClass().getClassLoader());
        this._signalFactory = (Binding) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", Operation.class, getClass().getClassLoader());
        this._backgroundExecutor = (Binding) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", Operation.class, getClass().getClassLoader());
    }

    /**
     * getBindings gets nothing because there is no injectable constructor; all three bindings are
     * needed only for member injection.
     */
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._operationManager);
        injectMembersBindings.add(this._signalFactory);
        injectMembersBindings.add(this._backgroundExecutor);
    }

    /**
     * Writes straight into Operation's non-private fields, which works because this class is in
     * the same package.
     */
    public void injectMembers(Operation object) {
        object._operationManager = this._operationManager.get();
        object._signalFactory = this._signalFactory.get();
        object._backgroundExecutor = this._backgroundExecutor.get();
    }
}
