/*
 * Supplies AuthProgressDialogFactory instances to the dependency graph by calling the class's
 * no-argument constructor; no dependencies are requested, so no attach or injectMembers step is
 * needed.
 */
package com.elretor.destinations.auth;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for {@code AuthProgressDialogFactory}'s
 *  implicit zero-arguments constructor
 */
public final class AuthProgressDialogFactory$$InjectAdapter extends Binding<AuthProgressDialogFactory>
        implements Provider<AuthProgressDialogFactory>
{

    public AuthProgressDialogFactory$$InjectAdapter()
    {
        // The true flag marks the binding as singleton, so the graph keeps one factory instance.
        super("com.elretor.destinations.auth.AuthProgressDialogFactory", "members/com.elretor.destinations.auth.AuthProgressDialogFactory", true, AuthProgressDialogFactory.class);
    }

    @Override
    public AuthProgressDialogFactory get()
    {
        AuthProgressDialogFactory result = new AuthProgressDialogFactory();
        return result;
    }

}
