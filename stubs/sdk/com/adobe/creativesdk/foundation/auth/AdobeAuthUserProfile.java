// Stand-in for the Creative SDK's AdobeAuthUserProfile, which is not available to this build.
// The sign-in stand-in never signs in, so it never creates one.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthUserProfile {
    private final String _adobeID;
    private final String _displayName;
    private final String _email;

    public AdobeAuthUserProfile(String adobeID, String displayName, String email) {
        _adobeID = adobeID;
        _displayName = displayName;
        _email = email;
    }

    public String getAdobeID() {
        return _adobeID;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public String getEmail() {
        return _email;
    }
}
