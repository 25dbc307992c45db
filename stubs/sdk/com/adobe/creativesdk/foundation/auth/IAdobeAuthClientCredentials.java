// Stand-in for the Creative SDK's IAdobeAuthClientCredentials, which is not available to this
// build. The application supplies its client credentials through it.
package com.adobe.creativesdk.foundation.auth;

public interface IAdobeAuthClientCredentials {
    String getClientID();

    String getClientSecret();

    String[] getAdditionalScopesList();

    String getRedirectURI();
}
