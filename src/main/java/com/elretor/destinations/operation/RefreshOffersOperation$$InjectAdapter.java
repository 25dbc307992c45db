/*
 * Holds the members-only Dagger binding for RefreshOffersOperation. Dagger calls attach with a
 * Linker to resolve two bindings, getDependencies to report them, and then injectMembers on an
 * instance that was already built elsewhere. The adapter cannot create RefreshOffersOperation
 * itself, because that class takes a ContentElement in its constructor.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<RefreshOffersOperation>} implementation for Dagger:
 * <ul>
 * <li>Injecting RefreshOffersOperation's members.
 * </ul>
 */
public final class RefreshOffersOperation$$InjectAdapter extends Binding<RefreshOffersOperation> implements MembersInjector<RefreshOffersOperation> {
    private Binding<EntitlementService> _entitlementService;
    private Binding<Operation> supertype;

    public RefreshOffersOperation$$InjectAdapter() {
        // A null provide key means this binding has no get(): it can only fill fields on an
        // existing object. The false argument makes it non-singleton.
        super(null, "members/com.elretor.destinations.operation.RefreshOffersOperation", false, RefreshOffersOperation.class);
    }

    public void attach(Linker linker) {
        this._entitlementService = (Binding) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", RefreshOffersOperation.class, getClass().getClassLoader());
        // The false and true arguments let the Operation members binding resolve even when
        // Operation declares no injectable fields of its own.
        this.supertype = (Binding) linker.requestBinding("members/com.elretor.destinations.operation.Operation", RefreshOffersOperation.class, getClass().getClassLoader(), false, true);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._entitlementService);
        injectMembersBindings.add(this.supertype);
    }

    /**
     * This only works after attach; before that, both binding fields are null.
     */
    public void injectMembers(RefreshOffersOperation object) {
        // The subclass field is set first, and then the chain moves up to Operation's own injected
        // members.
        object._entitlementService = this._entitlementService.get();
        this.supertype.injectMembers(object);
    }
}
