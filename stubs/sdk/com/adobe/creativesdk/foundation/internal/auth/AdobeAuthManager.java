// Stand-in for the Creative SDK's AdobeAuthManager, which is not available to this build. It
// holds one local user (below) in place of the sign-in service the machines here lack: a login
// signs that user in, logout signs the user out and tells the registered logout observers.
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.ArrayList;
import java.util.List;

public class AdobeAuthManager {

    // The one local user the stand-in signs in. Its access token is listed among the preflight
    // accessTokens of the stand-in server's sample (stubs/server/content/server.json).
    public static final String LOCAL_ADOBE_ID = "local-user@AdobeID";
    public static final String LOCAL_DISPLAY_NAME = "Local User";
    public static final String LOCAL_EMAIL = "local.user@example.com";
    public static final String LOCAL_ACCESS_TOKEN = "local-user-access-token";

    private static final AdobeAuthManager _sharedInstance = new AdobeAuthManager();

    private final List<IAdobeAuthLogoutObserver> _logoutClients = new ArrayList<IAdobeAuthLogoutObserver>();

    private AdobeAuthUserProfile _userProfile;

    private AdobeAuthManager() { }

    public static AdobeAuthManager sharedAuthManager() {
        return _sharedInstance;
    }

    public synchronized boolean isAuthenticated() {
        return _userProfile != null;
    }

    public synchronized AdobeAuthUserProfile getUserProfile() {
        return _userProfile;
    }

    /** The signed-in user's access token, or null when nobody is signed in. */
    synchronized String getAccessToken() {
        return _userProfile == null ? null : LOCAL_ACCESS_TOKEN;
    }

    /** Signs the local user in. */
    public synchronized void login() {
        _userProfile = new AdobeAuthUserProfile(LOCAL_ADOBE_ID, LOCAL_DISPLAY_NAME, LOCAL_EMAIL);
    }

    public synchronized void registerLogoutClient(IAdobeAuthLogoutObserver client) {
        if (client != null && !_logoutClients.contains(client)) {
            _logoutClients.add(client);
        }
    }

    public synchronized void unregisterLogoutClient(IAdobeAuthLogoutObserver client) {
        _logoutClients.remove(client);
    }

    /**
     * Signs the user out and calls onSuccess on every registered logout observer.
     */
    public void logout() {
        List<IAdobeAuthLogoutObserver> clients;
        synchronized (this) {
            _userProfile = null;
            clients = new ArrayList<IAdobeAuthLogoutObserver>(_logoutClients);
        }
        for (IAdobeAuthLogoutObserver client : clients) {
            client.onSuccess();
        }
    }
}
