/*
 * Logs the user out through the injected AuthenticationProvider when the operation runs.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.auth.AuthenticationProvider;

import javax.inject.Inject;

public class SignOutOperation extends Operation<Void>
{
    @Inject
    AuthenticationProvider _authenticationProvider;

    protected SignOutOperation()
    {
        // Nothing is stored here; the work depends only on the injected provider.
        super(true);
    }

    @Override
    protected void doWork() throws Throwable
    {
        _authenticationProvider.logout();
    }
}
