package com.elretor.destinations.preflightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.adobe.creativesdk.foundation.auth.AdobeUXAuthManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * In the preflight build (mvn -Ppreflight): a sign-out reported to the login screen drops the
 * saved project and accounts. Signing in is walked in PreflightProjectsFragmentTest.
 */
@RunWith(RobolectricTestRunner.class)
public class PreflightLoginActivityTest {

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
