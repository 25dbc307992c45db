package com.elretor.destinations.preflightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/**
 * J23 in a preflight build: without a session "My Projects" sends the user to the login screen;
 * the sign-in stand-in never signs in, so signing in leaves the user there. A sign-out reported
 * to the login screen drops the saved project and accounts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreflightBuild.class, instrumentedPackages = PreflightBuild.INSTRUMENTED)
public class PreflightLoginActivityTest {

    @Test
    public void withoutASessionMyProjectsGoesToLoginAndAFailedSignInStaysThere() {
        assertTrue(MainApplication.isPreflight());
        PreflightDrawerActivity drawer = Robolectric.buildActivity(PreflightDrawerActivity.class).setup().get();
        Intent toLogin = shadowOf(drawer).getNextStartedActivity();
        assertNotNull(toLogin);
        assertEquals(PreflightLoginActivity.class.getName(), toLogin.getComponent().getClassName());
        assertTrue(drawer.isFinishing());

        PreflightLoginActivity login = Robolectric.buildActivity(PreflightLoginActivity.class, toLogin).setup().get();
        login.findViewById(R.id.button_sign_in).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(login.isFinishing());
    }

    @Test
    public void signOutReportedToTheLoginScreenDropsTheSavedProjectAndAccounts() {
        ActivityController<PreflightLoginActivity> controller = Robolectric.buildActivity(PreflightLoginActivity.class).setup();
        PreflightLoginActivity login = controller.get();
        login._preferenceService.setString("PreflightPublication", "localpub");

        AdobeUXAuthManager.getSharedAuthManager().logout();
        assertNull(login._preferenceService.getString("PreflightPublication"));
        assertNull(login._preflightModel.getAccounts());

        // A stopped login screen no longer hears sign-outs.
        controller.pause().stop();
        login._preferenceService.setString("PreflightPublication", "localpub");
        AdobeUXAuthManager.getSharedAuthManager().logout();
        assertEquals("localpub", login._preferenceService.getString("PreflightPublication"));
    }
}
