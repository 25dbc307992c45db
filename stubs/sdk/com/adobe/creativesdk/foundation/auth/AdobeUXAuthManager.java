// Stand-in for the Creative SDK's AdobeUXAuthManager, which is not available to this build. A
// login signs in the stand-in's one local user (AdobeAuthManager) and reports it to the started
// session helpers.
package com.adobe.creativesdk.foundation.auth;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;

public class AdobeUXAuthManager {

    private static final AdobeUXAuthManager _sharedInstance = new AdobeUXAuthManager();

    private AdobeUXAuthManager() { }

    public static AdobeUXAuthManager getSharedAuthManager() {
        return _sharedInstance;
    }

    public boolean isAuthenticated() {
        return AdobeAuthManager.sharedAuthManager().isAuthenticated();
    }

    public AdobeAuthUserProfile getUserProfile() {
        return AdobeAuthManager.sharedAuthManager().getUserProfile();
    }

    public void login(AdobeAuthSessionLauncher launcher) {
        AdobeAuthManager.sharedAuthManager().login();
        AdobeAuthSessionHelper.report(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedIn, null);
    }

    /**
     * Tells the registered logout observers and the started session helpers that the user is
     * signed out.
     */
    public void logout() {
        AdobeAuthManager.sharedAuthManager().logout();
        AdobeAuthSessionHelper.report(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoggedOut, null);
    }
}
