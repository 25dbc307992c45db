package com.elretor.destinations.auth;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory used to create dialog handlers through standard Dagger mechanisms.
 * This is done because the Dialog fragments leveraged for our in-app login
 *  dialogs are automatically created by the Android Operating system, at least
 *  so far as any scenarios we may be concerned with at the moment - and as such,
 *  there needs to be a means by which we can be injected into dependencies - see
 *  especially {@link NativeAuthenticationFragment} and its inheritance chain -
 *  with zero-argument constructors - which of these this injectable factory class
 *  is part.
 */
@Singleton
public class AuthenticationHandlerFactory
{
    // Dependencies to be injected -

    @Inject
    ObjectGraph _applicationGraph;

    @Inject
    public AuthenticationHandlerFactory()
    {
    }

    /**
     * The handler's constructor takes the fragment, so it is built here and its fields filled from
     * the application graph afterwards. A null fragment throws before any injection.
     */
    public AuthenticationHandler createAuthenticationHandler(NativeAuthenticationFragment authFragment)
    {
        AuthenticationHandler returnHandler = new AuthenticationHandler(authFragment);
        _applicationGraph.inject(returnHandler);
        return returnHandler;
    }
}
