// Stand-in for the Creative SDK's AdobeAuthException, which is not available to this build.
package com.adobe.creativesdk.foundation.auth;

public class AdobeAuthException extends Exception {
    private static final long serialVersionUID = 1L;

    public AdobeAuthException(String message) {
        super(message);
    }
}
