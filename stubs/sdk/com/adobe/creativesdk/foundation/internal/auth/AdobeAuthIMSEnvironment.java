// Stand-in for the Creative SDK's AdobeAuthIMSEnvironment, which is not available to this build.
package com.adobe.creativesdk.foundation.internal.auth;

public enum AdobeAuthIMSEnvironment {
    AdobeAuthIMSEnvironmentProductionUS,
    AdobeAuthIMSEnvironmentStageUS
}
