package com.elretor.destinations.preflightview;

import com.elretor.destinations.MainApplication;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;

/**
 * Test-only: makes the app a preflight build (R.bool.isPreflight is false in this build). Use with
 * {@code @Config(shadows = PreflightBuild.class, instrumentedPackages = PreflightBuild.INSTRUMENTED)}.
 * It extends ShadowApplication because it becomes the application's shadow.
 */
@Implements(MainApplication.class)
public class PreflightBuild extends ShadowApplication {
    /** A package prefix that instruments MainApplication only. */
    public static final String INSTRUMENTED = "com.elretor.destinations.MainApplication";

    @Implementation
    protected static boolean isPreflight() {
        return true;
    }
}
