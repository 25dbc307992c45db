package com.elretor.destinations.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory that exists to provide a DialogFragment that can be injected with
 *  dependencies.
 */
@Singleton
public class AuthProgressDialogFactory
{
    @Inject
    public AuthProgressDialogFactory()
    {
    }

    /**
     * Returns a new dialog on every call; the singleton factory keeps no reference to it.
     */
    public AuthProgressDialog createAuthProgressDialog()
    {
        return new AuthProgressDialog();
    }
}
