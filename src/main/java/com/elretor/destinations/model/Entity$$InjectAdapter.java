/*
 * Dagger binding that creates Entity objects and fills their four injected fields. attach asks the
 * Linker for one binding per dependency and stores it in a field, getDependencies reports those
 * bindings to the graph, and get builds an Entity and hands it to injectMembers. attach must run
 * before get or injectMembers, because the binding fields stay null until then.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link Entity} instances.
 */
public final class Entity$$InjectAdapter extends Binding<Entity> implements MembersInjector<Entity>,
        Provider<Entity> {


    /**
     * Each field holds the resolved binding for one dependency, not the dependency itself; values
     * are fetched per injection.
     */
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<OperationFactory> _operationFactory;
    private Binding<EntityFactory> _entityFactory;

    public Entity$$InjectAdapter() {
        // The false flag marks this binding as not a singleton, so each get() builds a new Entity.
        super("com.elretor.destinations.model.Entity<T>", "members/com.elretor.destinations.model.Entity", false,
              Entity.class);
    }

    @Override
    public void attach(Linker linker) {
        // The keys are fully qualified type names and must match the keys under which the
        // providing module registers these types.
        _signalFactory = (Binding<SignalFactory>) linker
            .requestBinding("com.elretor.destinations.signal.SignalFactory", Entity.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", Entity.class,
                                          getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker
            .requestBinding("com.elretor.destinations.operation.OperationFactory", Entity.class,
                            getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elretor.destinations.model.factory.EntityFactory", Entity.class,
                                               getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four are reported as members-injection dependencies, since they are set on fields
        // after construction rather than passed to a constructor.
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_entityFactory);
    }

    @Override
    public Entity get() {
        // The no-arg constructor marks the entity as already persisted and not sideloaded.
        Entity result = new Entity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(Entity object) {
        // Direct field assignment works because these fields are package-private and this adapter
        // is in the same package.
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._operationFactory = _operationFactory.get();
        object._entityFactory = _entityFactory.get();
    }
}
