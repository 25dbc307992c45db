/*
 * Injects the ThreadUtils and AuthenticationModel fields of an AuthenticationHandler that already
 * exists. The graph first calls attach to resolve both bindings and reads them through
 * getDependencies; only after that can injectMembers call get on them. Before attach, both binding
 * fields are still null.
 */
package com.elretor.destinations.auth;

import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code AuthenticationHandler}'s members
 */
public final class AuthenticationHandler$$InjectAdapter extends Binding<AuthenticationHandler>
        implements MembersInjector<AuthenticationHandler>
{
    private Binding<ThreadUtils> _threadUtils;
    private Binding<AuthenticationModel> _authenticationModel;

    public AuthenticationHandler$$InjectAdapter()
    {
        // The null provide key means the graph can inject this type's members but never constructs
        // one. AuthenticationHandlerFactory builds each handler with its fragment and then injects
        // it, and the false flag keeps handlers unscoped.
        super(null, "members/com.elretor.destinations.auth.AuthenticationHandler", false, AuthenticationHandler.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", AuthenticationHandler.class, getClass().getClassLoader());
        _authenticationModel = (Binding<AuthenticationModel>) linker.requestBinding("com.elretor.destinations.auth.AuthenticationModel", AuthenticationHandler.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_authenticationModel);
    }

    @Override
    public void injectMembers(AuthenticationHandler object)
    {
        // Each field is read from the graph at injection time, so the handler must be injected
        // before handleAuthentication or attach touch the model.
        object._threadUtils = _threadUtils.get();
        object._authenticationModel = _authenticationModel.get();
    }

}
