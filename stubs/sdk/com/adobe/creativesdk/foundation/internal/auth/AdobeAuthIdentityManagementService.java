// Stand-in for the Creative SDK's AdobeAuthIdentityManagementService, which is not available to
// this build. It keeps the environment it is given and answers the access token of the user the
// sign-in stand-in (AdobeAuthManager) has signed in; with nobody signed in there is none.
package com.adobe.creativesdk.foundation.internal.auth;

public class AdobeAuthIdentityManagementService {

    private static final AdobeAuthIdentityManagementService _sharedInstance = new AdobeAuthIdentityManagementService();

    private AdobeAuthIMSEnvironment _environment = AdobeAuthIMSEnvironment.AdobeAuthIMSEnvironmentProductionUS;

    private AdobeAuthIdentityManagementService() { }

    public static AdobeAuthIdentityManagementService getSharedInstance() {
        return _sharedInstance;
    }

    public synchronized void setEnvironment(AdobeAuthIMSEnvironment environment) {
        _environment = environment;
    }

    public String getAccessToken() {
        return AdobeAuthManager.sharedAuthManager().getAccessToken();
    }
}
