/*
 * Gives Dagger both ways to obtain a SignOutOperation. get() builds a new instance with the
 * no-argument constructor and then injects it. injectMembers fills an existing object. Both paths
 * set _authenticationProvider first and then delegate to the Operation members binding. attach
 * must come before either call.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.auth.AuthenticationProvider;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<SignOutOperation>} implementation for Dagger:
 * <ul>
 * <li>Injecting SignOutOperation's members.
 * <li>Providing new SignOutOperation instances.
 * </ul>
 */
public final class SignOutOperation$$InjectAdapter extends Binding<SignOutOperation> implements MembersInjector<SignOutOperation>, Provider<SignOutOperation> {
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<Operation> supertype;

    public SignOutOperation$$InjectAdapter() {
        // The non-null provide key, unlike the sign-in and refresh adapters, lets the graph ask
        // this binding for new instances.
        super("com.elretor.destinations.operation.SignOutOperation", "members/com.elretor.destinations.operation.SignOutOperation", false, SignOutOperation.class);
    }

    public void attach(Linker linker) {
        this._authenticationProvider = (Binding) linker.requestBinding("com.elretor.destinations.auth.AuthenticationProvider", SignOutOperation.class, getClass().getClassLoader());
        this.supertype = (Binding) linker.requestBinding("members/com.elretor.destinations.operation.Operation", SignOutOperation.class, getClass().getClassLoader(), false, true);
    }

    /**
     * The getBindings set is left empty, because construction needs no injected arguments.
     */
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._authenticationProvider);
        injectMembersBindings.add(this.supertype);
    }

    /**
     * Each call returns a new, fully injected operation, since the false singleton flag means no
     * instance is reused.
     */
    public SignOutOperation get() {
        SignOutOperation result = new SignOutOperation();
        injectMembers(result);
        return result;
    }

    /**
     * The supertype step runs after the subclass field, so Operation's injected members are filled
     * last.
     */
    public void injectMembers(SignOutOperation object) {
        object._authenticationProvider = this._authenticationProvider.get();
        this.supertype.injectMembers(object);
    }
}
