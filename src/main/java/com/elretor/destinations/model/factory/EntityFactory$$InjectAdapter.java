/*
 * Lets a Dagger object graph build an EntityFactory and fill its fields. attach must run first: it
 * asks the Linker for the bindings of the object graph, OperationFactory, SettingsService and
 * HttpUtils. getDependencies reports those four as members-injection dependencies. get constructs
 * the factory with its no-argument constructor and passes it to injectMembers, which copies one
 * instance from each binding into the matching package-private field.
 */
package com.elretor.destinations.model.factory;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.utils.HttpUtils;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Binding for injecting the {@literal @}Inject annotated members of
 * {@link EntityFactory}.
 */
public final class EntityFactory$$InjectAdapter extends Binding<EntityFactory>
implements MembersInjector<EntityFactory>, Provider<EntityFactory> {

    /**
     * These stay null until attach runs; injectMembers reads all four, so calling it or get before
     * attach ends in a NullPointerException.
     */
    private Binding<ObjectGraph> _applicationGraph;
    private Binding<OperationFactory> _operationFactory;
    private Binding<SettingsService> _settingsService;
    private Binding<HttpUtils> _httpUtils;

    public EntityFactory$$InjectAdapter() {
        // The first key is the provide key and the second the members-injection key, so one
        // adapter answers both kinds of request for EntityFactory.
        super("com.elretor.destinations.model.factory.EntityFactory", "members/com.elretor.destinations.model.factory.EntityFactory", true, EntityFactory.class);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void attach(Linker linker) {
        // Each request is keyed by the fully qualified type name and names EntityFactory as the
        // requester.
        _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", EntityFactory.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.destinations.operation.OperationFactory", EntityFactory.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", EntityFactory.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elretor.destinations.utils.HttpUtils", EntityFactory.class, getClass().getClassLoader());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_applicationGraph);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_httpUtils);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EntityFactory get() {
        EntityFactory result = new EntityFactory();
        injectMembers(result);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void injectMembers(EntityFactory object) {
        // Each get on a binding supplies the value for one field; the field names match those
        // declared on EntityFactory.
        object._applicationGraph = _applicationGraph.get();
        object._operationFactory = _operationFactory.get();
        object._settingsService = _settingsService.get();
        object._httpUtils = _httpUtils.get();
    }

}
