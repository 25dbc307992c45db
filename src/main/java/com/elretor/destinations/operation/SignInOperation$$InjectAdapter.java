/*
 * Fills the single injected field of a SignInOperation that was already built, then passes the
 * object up to the Operation members binding. There is no provider key, because SignInOperation
 * needs a username and password to be constructed. attach must run before injectMembers, since
 * attach is what sets both binding fields.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<SignInOperation>} implementation for Dagger:
 * <ul>
 * <li>Injecting SignInOperation's members.
 * </ul>
 */
public final class SignInOperation$$InjectAdapter extends Binding<SignInOperation> implements MembersInjector<SignInOperation> {
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<Operation> supertype;

    public SignInOperation$$InjectAdapter() {
        super(null, "members/com.elretor.destinations.operation.SignInOperation", false, SignInOperation.class);
    }

    public void attach(Linker linker) {
        // The AuthenticationProvider is requested by its plain type key. Whatever binding the
        // graph holds for that key is what get() returns during injection.
        this._authenticationProvider = (Binding) linker.requestBinding("com.elretor.destinations.auth.AuthenticationProvider", SignInOperation.class, getClass().getClassLoader());
        this.supertype = (Binding) linker.requestBinding("members/com.elretor.destinations.operation.Operation", SignInOperation.class, getClass().getClassLoader(), false, true);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both bindings go in the members set, because neither is needed to construct the object.
        injectMembersBindings.add(this._authenticationProvider);
        injectMembersBindings.add(this.supertype);
    }

    /**
     * The provider is fetched on each injection. Whether two operations share one instance depends
     * on how that binding is scoped.
     */
    public void injectMembers(SignInOperation object) {
        object._authenticationProvider = this._authenticationProvider.get();
        this.supertype.injectMembers(object);
    }
}
