/*
 * Builds the singleton AuthenticationHandlerFactory and fills in its _applicationGraph field.
 * attach resolves the ObjectGraph binding by its key, and getDependencies lists it as a members
 * dependency. get constructs the object with the no-argument constructor and then injects the
 * field.
 */
package com.elretor.destinations.auth;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code AuthenticationHandlerFactory}'s implicit zero-arguments
 *  constructor and members
 */
public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory>
        implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory>
{
    private Binding<ObjectGraph> _applicationGraph;

    public AuthenticationHandlerFactory$$InjectAdapter()
    {
        super("com.elretor.destinations.auth.AuthenticationHandlerFactory", "members/com.elretor.destinations.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", AuthenticationHandlerFactory.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_applicationGraph);
    }

    @Override
    public AuthenticationHandlerFactory get()
    {
        AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
        // The constructor leaves _applicationGraph unset, so without this step
        // createAuthenticationHandler would call inject on null.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AuthenticationHandlerFactory object)
    {
        object._applicationGraph = _applicationGraph.get();
    }

}
