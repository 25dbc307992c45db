/*
 * Supplies PagedChunk objects and injects their eight instance collaborators through Dagger's
 * binding graph. attach asks the linker for one binding per collaborator, and getDependencies
 * reports all of them as members-injection dependencies so the graph can be checked. get or
 * injectMembers then copies each binding's current value into the matching package-private field
 * of PagedChunk. attach has to run before get or injectMembers, because the binding fields are
 * null until then.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.ExceptionUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for injecting the PagedChunk class
 */
public final class PagedChunk$$InjectAdapter extends Binding<PagedChunk> implements Provider<PagedChunk>, MembersInjector<PagedChunk>
{
    private Binding<ExceptionUtils> _exceptionUtils;
    private Binding<EntityFactory> _entityFactory;
    private Binding<SettingsService> _settingsService;
    private Binding<EntityDeliveryServiceParser> _entityParser;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<EntitlementService> _entitlementService;
    private Binding<EntitlementHelper> _entitlementHelper;

    /**
     * The first key lets the graph provide new PagedChunk instances and the members/ key lets it
     * inject fields into an existing one; false marks the binding as not a singleton, so every get
     * builds a fresh chunk.
     */
    public PagedChunk$$InjectAdapter() {
        super("com.elretor.destinations.model.PagedChunk", "members/com.elretor.destinations.model.PagedChunk", false, PagedChunk.class);
    }

    /**
     * Each request names PagedChunk as the requester, so an unresolvable key is reported against
     * it, and loads the key's type through this adapter's class loader.
     */
    @Override public void attach(Linker linker)
    {
        _exceptionUtils = (Binding<ExceptionUtils>)linker.requestBinding("com.elretor.destinations.utils.ExceptionUtils", PagedChunk.class,
            getClass().getClassLoader());

        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elretor.destinations.model.factory.EntityFactory",
            PagedChunk.class, getClass().getClassLoader());

        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService",
            PagedChunk.class, getClass().getClassLoader());

        _entityParser = (Binding<EntityDeliveryServiceParser>)linker.requestBinding(
            "com.elretor.destinations.utils.EntityDeliveryServiceParser", PagedChunk.class, getClass().getClassLoader());

        _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor",
            PagedChunk.class, getClass().getClassLoader());

        _databaseUtils = (Binding<DatabaseUtils>)linker.requestBinding("com.elretor.destinations.utils.DatabaseUtils", PagedChunk.class,
            getClass().getClassLoader());

        _entitlementService = (Binding<EntitlementService>)linker.requestBinding(
            "com.elretor.destinations.entitlement.EntitlementService", PagedChunk.class, getClass().getClassLoader());

        _entitlementHelper = (Binding<EntitlementHelper>)linker.requestBinding(
            "com.elretor.destinations.entitlement.EntitlementHelper", PagedChunk.class, getClass().getClassLoader());
    }

    /**
     * Every collaborator goes into injectMembersBindings and none into getBindings, since
     * PagedChunk takes them only through fields and its no-argument constructor needs nothing.
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_exceptionUtils);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_entitlementHelper);
    }

    @Override public PagedChunk get()
    {
        // The no-argument constructor marks the chunk as already persisted and leaves its elements
        // unloaded, so a chunk built here behaves like one read from the database until init is
        // called.
        PagedChunk result = new PagedChunk();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(PagedChunk object)
    {
        // Fields are written directly, which works only because this adapter shares PagedChunk's
        // package and the fields are not private.
        object._exceptionUtils = _exceptionUtils.get();
        object._entityFactory = _entityFactory.get();
        object._settingsService = _settingsService.get();
        object._entityParser = _entityParser.get();
        object._executor = _executor.get();
        object._databaseUtils = _databaseUtils.get();
        object._entitlementService = _entitlementService.get();
        object._entitlementHelper = _entitlementHelper.get();
    }
}
