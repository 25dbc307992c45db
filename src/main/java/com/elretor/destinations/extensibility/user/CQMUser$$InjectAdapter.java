/*
 * Builds and fills CQMUser instances for the dependency graph. attach runs first and looks up
 * bindings for the entitlement service, the authentication model, the network utilities and the
 * members binding of the CQMCordovaPlugin superclass. getDependencies reports those four to the
 * linker so they get resolved. get creates an instance and hands it to injectMembers, which copies
 * each binding's value into the plugin's package-private fields and then lets the superclass
 * binding inject its own fields. These fields stay null until attach has run, so get and
 * injectMembers depend on that order.
 */
package com.elretor.destinations.extensibility.user;

import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.extensibility.CQMCordovaPlugin;
import com.elretor.destinations.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A dagger injection adapter for CQMUser
 */
public final class CQMUser$$InjectAdapter extends Binding<CQMUser> implements
                                                                   MembersInjector<CQMUser>, Provider<CQMUser> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<CQMCordovaPlugin> supertype;

    public CQMUser$$InjectAdapter() {
        // The first key lets the graph provide CQMUser itself, and the members/ key lets it inject
        // an instance that already exists; false marks the binding as not a singleton, so each get
        // builds a new plugin.
        super("com.elretor.destinations.extensibility.user.CQMUser",
                "members/com.elretor.destinations.extensibility.user.CQMUser",
                false, CQMUser.class);
    }

    @Override
    public void attach(Linker linker) {
        _entitlementService
                = (Binding<EntitlementService>) linker.requestBinding(
                "com.elretor.destinations.entitlement.EntitlementService",
                CQMUser.class, getClass()
                        .getClassLoader());
        _authenticationModel
                = (Binding<AuthenticationModel>) linker.requestBinding(
                "com.elretor.destinations.auth.AuthenticationModel",
                CQMUser.class,
                getClass()
                        .getClassLoader());
        _networkUtils
                = (Binding<NetworkUtils>) linker.requestBinding(
                "com.elretor.destinations.utils.NetworkUtils",
                CQMUser.class, getClass()
                        .getClassLoader());
        // The members/ key asks only for field injection of the superclass, not for construction
        // of a CQMCordovaPlugin.
        supertype
                = (Binding<CQMCordovaPlugin>) linker.requestBinding(
                "members/com.elretor.destinations.extensibility.CQMCordovaPlugin",
                CQMUser.class,
                getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public CQMUser get() {
        CQMUser result = new CQMUser();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(CQMUser object) {
        object._entitlementService = _entitlementService.get();
        object._authenticationModel = _authenticationModel.get();
        object._networkUtils = _networkUtils.get();
        supertype.injectMembers(object);
    }
}
