// Stand-in for the Creative SDK's AdobeUXAuthManager, which is not available to this build. It
// never signs in: a login attempt is reported as failed to the started session helpers.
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
        AdobeAuthSessionHelper.report(AdobeAuthSessionHelper.AdobeAuthStatus.AdobeAuthLoginAttemptFailed,
                new AdobeAuthException("Sign-in is not available in this build"));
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
