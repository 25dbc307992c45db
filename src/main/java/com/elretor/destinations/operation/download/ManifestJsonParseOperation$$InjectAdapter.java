/*
 * Dagger members-injection binding for ManifestJsonParseOperation. attach asks the linker for six
 * collaborator bindings plus the Operation members binding. getDependencies hands all seven to the
 * linker so the graph can link them. injectMembers fills the six package-visible @Inject fields
 * and then delegates to the Operation binding for inherited members. attach has to run before
 * injectMembers, because every binding field is null until then.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection adapter.
 */

public final class ManifestJsonParseOperation$$InjectAdapter extends Binding<ManifestJsonParseOperation> implements MembersInjector<ManifestJsonParseOperation> {

    private Binding<EntitlementHelper>               _entitlementHelper;
    private Binding<EntityFactory>                   _entityFactory;
    private Binding<NetworkUtils>                    _networkUtils;
    private Binding<PurgeManager>                    _purgeManager;
    private Binding<SettingsService>                 _settingsService;
    private Binding<SharedResourceUtils>             _sharedResourceUtils;
    /**
     * Uses the "members/" key, so this is the superclass's field-injection binding and not a
     * provider of Operation instances.
     */
    private Binding<Operation>                       supertype;


    public ManifestJsonParseOperation$$InjectAdapter() {
        // A null provide key with a members key makes this a members-only binding, and false marks
        // it as not a singleton.
        super(null, "members/com.elretor.destinations.operation.download.ManifestJsonParseOperation", false, ManifestJsonParseOperation.class);
    }


    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified type names. The operation class is passed as requiredBy so that
        // linker errors name the class that needed the dependency.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService",
                ManifestJsonParseOperation.class, getClass().getClassLoader());
        _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.elretor.destinations.model.factory.EntityFactory",
                ManifestJsonParseOperation.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.elretor.destinations.operation.purge.PurgeManager",
                ManifestJsonParseOperation.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elretor.destinations.utils.SharedResourceUtils",
                ManifestJsonParseOperation.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.destinations.utils.NetworkUtils",
                ManifestJsonParseOperation.class, getClass().getClassLoader());
        _entitlementHelper = (Binding<EntitlementHelper>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementHelper",
                ManifestJsonParseOperation.class, getClass().getClassLoader());
        // The false and true flags let Operation have no injectable members, and let this binding
        // go unused by any entry point without a linker error.
        supertype = (Binding<Operation>) linker.requestBinding("members/com.elretor.destinations.operation.Operation", ManifestJsonParseOperation.class,
                getClass().getClassLoader(), false, true);
    }


    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These go in injectMembersBindings rather than getBindings because they feed field
        // injection, not constructor arguments.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_entityFactory);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_entitlementHelper);
        injectMembersBindings.add(supertype);
    }


    @Override
    public void injectMembers(ManifestJsonParseOperation object) {
        // Each get() returns an instance from its linked binding. A missing link surfaces at
        // attach time, not here.
        object._settingsService = _settingsService.get();
        object._entityFactory = _entityFactory.get();
        object._purgeManager = _purgeManager.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        object._networkUtils = _networkUtils.get();
        object._entitlementHelper = _entitlementHelper.get();
        // Runs last, so the subclass fields are already set when the superclass's fields are
        // injected.
        supertype.injectMembers(object);
    }

}
