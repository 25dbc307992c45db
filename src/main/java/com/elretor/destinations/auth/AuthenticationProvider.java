package com.elretor.destinations.auth;

import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;

/**
 * Basic interface that is standard for any authentication source, providing
 * a means of establishing / breaking the session with the external source,
 * and a means of evaluating the status of the session.
 */
public interface AuthenticationProvider {

    /**
     * Method that can be used to authenticate against the provider.
     *
     * @param id        The authentication ID to be used.
     * @param password  The password to be authenticated against the provider
     *                   through the id.
     * @return  Whether or not the login attempt was successful
     */
    boolean authenticate(String id, String password, String token) throws Exception;

    void logout();

    boolean isAuthenticated();

    boolean isAuthenticationEnabled();

    boolean isAuthenticationUsingWebView();

    /**
     * AuthenticationModel listens here for isAuthenticated and isAuthenticationEnabled, and casts
     * isAuthenticated values to Boolean.
     */
    Signal<PropertyChange<AuthenticationProvider>> getChangedSignal();

}
