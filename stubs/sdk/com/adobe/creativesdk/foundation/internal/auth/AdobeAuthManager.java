// Stand-in for the Creative SDK's AdobeAuthManager, which is not available to this build. Nobody
// is ever signed in; logout tells the registered logout observers.
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthUserProfile;

import java.util.ArrayList;
import java.util.List;

public class AdobeAuthManager {

    private static final AdobeAuthManager _sharedInstance = new AdobeAuthManager();

    private final List<IAdobeAuthLogoutObserver> _logoutClients = new ArrayList<IAdobeAuthLogoutObserver>();

    private AdobeAuthManager() { }

    public static AdobeAuthManager sharedAuthManager() {
        return _sharedInstance;
    }

    public boolean isAuthenticated() {
        return false;
    }

    public AdobeAuthUserProfile getUserProfile() {
        return null;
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
     * Calls onSuccess on every registered logout observer.
     */
    public void logout() {
        List<IAdobeAuthLogoutObserver> clients;
        synchronized (this) {
            clients = new ArrayList<IAdobeAuthLogoutObserver>(_logoutClients);
        }
        for (IAdobeAuthLogoutObserver client : clients) {
            client.onSuccess();
        }
    }
}
