/*
 * Authenticates a stored username and password through the injected AuthenticationProvider when
 * the operation runs. The provider must be injected before doWork runs.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.auth.AuthenticationProvider;

import javax.inject.Inject;

public class SignInOperation extends Operation<Void>
{
    @Inject
    AuthenticationProvider _authenticationProvider;

    private final String _username;
    private final String _password;

    /**
     * The constructor is protected, so only code in this package or a subclass can create the
     * operation.
     */
    protected SignInOperation(String username, String password)
    {
        super(true);

        _username = username;
        _password = password;
        // This is set after super(true), so it overrides whatever default Operation gives the
        // flag.
        _isCancelable = true;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Any exception from authenticate propagates out of doWork.
        _authenticationProvider.authenticate(_username, _password, null);
    }
}
