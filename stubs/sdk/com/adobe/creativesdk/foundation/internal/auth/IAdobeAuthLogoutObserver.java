// Stand-in for the Creative SDK's IAdobeAuthLogoutObserver, which is not available to this build.
package com.adobe.creativesdk.foundation.internal.auth;

import com.adobe.creativesdk.foundation.auth.AdobeAuthException;

public interface IAdobeAuthLogoutObserver {
    void onSuccess();

    void onError(AdobeAuthException exception);
}
