// Stand-in for the analytics SDK's Visitor (com.adobe.mobile), which is not available to this
// build.
package com.adobe.mobile;

public final class Visitor {

    private Visitor() { }

    /**
     * No marketing cloud id exists without the SDK's servers; callers fall back.
     */
    public static String getMarketingCloudId() {
        return null;
    }
}
