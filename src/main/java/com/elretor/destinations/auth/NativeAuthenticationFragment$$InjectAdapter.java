/*
 * Builds NativeAuthenticationFragment instances and fills their nine injected fields for Dagger's
 * runtime graph. The Linker first calls attach, which resolves each dependency key to a Binding
 * held in a field. getDependencies then reports those bindings as members-injection dependencies
 * so the graph can link and validate them. get creates a fragment with its no-argument constructor
 * and hands it to injectMembers, which copies each binding's value into the matching
 * package-private field. attach must run before getDependencies, get or injectMembers, because
 * every binding field is null until then.
 */
package com.elretor.destinations.auth;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.utils.ExternalIntentHandler;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.NetworkUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Generated class to force linking of all required dependencies.
 */
public final class NativeAuthenticationFragment$$InjectAdapter extends Binding<NativeAuthenticationFragment>
        implements
            MembersInjector<NativeAuthenticationFragment>, Provider<NativeAuthenticationFragment> {
    private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
    private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<EntitlementService> _entitlementService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<FontUtils> _fontUtils;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SettingsService> _settingsService;

    public NativeAuthenticationFragment$$InjectAdapter() {
        // Passes the provide key (the plain class name) and the members key (with its members/
        // prefix). The false flag means each get yields a new instance rather than a shared
        // singleton, and the class is the requiring object named in link errors.
        super("com.elretor.destinations.auth.NativeAuthenticationFragment",
                "members/com.elretor.destinations.auth.NativeAuthenticationFragment", false,
                NativeAuthenticationFragment.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each request names its dependency by fully qualified class name, names the fragment
        // class as requester and uses this adapter's class loader for lookup. The cast is
        // unchecked because requestBinding returns a wildcard Binding.
        _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker
                .requestBinding("com.elretor.destinations.auth.AuthenticationHandlerFactory",
                        NativeAuthenticationFragment.class, getClass().getClassLoader());
        _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding(
                "com.elretor.destinations.auth.AuthProgressDialogFactory",
                NativeAuthenticationFragment.class, getClass().getClassLoader());
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding(
                "com.elretor.destinations.utils.NetworkUtils",
                NativeAuthenticationFragment.class, getClass().getClassLoader());
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding(
                "com.elretor.destinations.utils.ExternalIntentHandler",
                NativeAuthenticationFragment.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding(
                "com.elretor.destinations.auth.AuthenticationModel",
                NativeAuthenticationFragment.class, getClass().getClassLoader());
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding(
                "com.elretor.destinations.entitlement.EntitlementService",
                NativeAuthenticationFragment.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.elretor.destinations.configuration.SettingsService", NativeAuthenticationFragment.class,
                getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
                "com.elretor.destinations.chrome.ChromeCustomization", NativeAuthenticationFragment.class,
                getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.elretor.destinations.utils.FontUtils",
                NativeAuthenticationFragment.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only members-injection dependencies are added. getBindings stays untouched because the
        // fragment is created with its plain constructor, not with injected constructor arguments.
        injectMembersBindings.add(_authenticationHandlerFactory);
        injectMembersBindings.add(_authProgressDialogFactory);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);
    }

    @Override
    public NativeAuthenticationFragment get() {
        // Plain construction followed by field injection, so the returned fragment has all nine
        // fields set from the bindings.
        NativeAuthenticationFragment result = new NativeAuthenticationFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(NativeAuthenticationFragment object) {
        // Each get reads from the binding resolved in attach. Calling this before attach fails
        // with a NullPointerException on the first field.
        object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
        object._authProgressDialogFactory = _authProgressDialogFactory.get();
        object._networkUtils = _networkUtils.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._authenticationModel = _authenticationModel.get();
        object._entitlementService = _entitlementService.get();
        object._settingsService = _settingsService.get();
        object._chromeCustomization = _chromeCustomization.get();
        object._fontUtils = _fontUtils.get();
    }
}
