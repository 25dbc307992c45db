/*
 * Wires a PaywallDialogFragment into the Dagger object graph. It looks up four dependency bindings
 * and copies their values into the fragment's package-private fields. The Linker must call attach
 * before get or injectMembers, because both read the binding fields that attach fills.
 * getDependencies reports the same four bindings so the graph can link and check them. get builds
 * a fresh fragment with the no-argument constructor and then injects it.
 */
package com.elretor.destinations.collectionview.paywall;

import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing injections and providers of PaywallDialogFragment.
 */
public final class PaywallDialogFragment$$InjectAdapter extends Binding<PaywallDialogFragment>
        implements MembersInjector<PaywallDialogFragment>, Provider<PaywallDialogFragment> {

    private Binding<ViewFactory> _viewFactory;
    private Binding<AuthenticationModel> _authenticationModel;
    private Binding<EntitlementService> _entitlementService;
    private Binding<DatabaseUtils> _databaseUtils;

    /**
     * The first key names the provides binding and the second the members-injection binding. The
     * false flag marks this binding as not a singleton, so each get call returns a new fragment.
     */
    public PaywallDialogFragment$$InjectAdapter() {
        super("com.elretor.destinations.collectionview.paywall.PaywallDialogFragment", "members/com.elretor.destinations.collectionview.paywall.PaywallDialogFragment", false, PaywallDialogFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each binding is looked up by the fully qualified type name, is requested on behalf of
        // PaywallDialogFragment, and is resolved with this adapter's class loader.
        _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elretor.destinations.utils.factories.ViewFactory", PaywallDialogFragment.class, getClass().getClassLoader());
        _authenticationModel =
                (Binding<AuthenticationModel>) linker.requestBinding("com.elretor.destinations.auth.AuthenticationModel", PaywallDialogFragment.class, getClass().getClassLoader());
        _entitlementService =
                (Binding<EntitlementService>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", PaywallDialogFragment.class, getClass().getClassLoader());
        _databaseUtils =
                (Binding<DatabaseUtils>) linker.requestBinding("com.elretor.destinations.utils.DatabaseUtils", PaywallDialogFragment.class, getClass().getClassLoader());

    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only members-injection dependencies are added. getBindings stays empty because the
        // fragment is built with its no-argument constructor, not through constructor injection.
        injectMembersBindings.add(_viewFactory);
        injectMembersBindings.add(_authenticationModel);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_databaseUtils);
    }

    @Override
    public PaywallDialogFragment get() {
        PaywallDialogFragment result = new PaywallDialogFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PaywallDialogFragment object) {
        // Each value comes from the dependency's own binding, so whether the fragment shares an
        // instance with other classes depends on how that binding is scoped.
        object._viewFactory = _viewFactory.get();
        object._authenticationModel = _authenticationModel.get();
        object._entitlementService = _entitlementService.get();
        object._databaseUtils = _databaseUtils.get();
    }
}
