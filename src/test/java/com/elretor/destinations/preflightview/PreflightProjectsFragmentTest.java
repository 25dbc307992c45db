/*
 * Walks the preflight build against a StandInServer whose content is copied into the test's
 * temporary folder and, in the first test, given three accounts with different permissions in
 * server.json. Activities are not started by Robolectric on their own: nextStarted takes each
 * started intent off the application's queue and the test builds the activity from it, following
 * launch, login, drawer, collection view and profile. waitForRows idles the main looper until the
 * projects fragment replaces its adapter, the sign that the permissions call has ended. tearDown
 * signs out of the shared auth manager and stops the server, so each test starts signed out.
 */
package com.elretor.destinations.preflightview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elretor.destinations.collectionview.StandInApp.first;
import static com.elretor.destinations.collectionview.StandInApp.idle;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.adobe.creativesdk.foundation.internal.auth.AdobeAuthManager;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.configuration.StandInContent;
import com.elretor.destinations.model.preflight.MasterAccount;
import com.elretor.destinations.model.preflight.PreflightPublication;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServer;

/**
 * In the preflight build (mvn -Ppreflight), started from its launcher: sign in, "My Projects"
 * asks the stand-in's permissions service with the signed-in user's token and lists each account
 * with the publications it may preview, a card opens the collection view on that project, the
 * drawer's profile row shows the user and signing out returns to login.
 */
@RunWith(RobolectricTestRunner.class)
public class PreflightProjectsFragmentTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private Path _content;
    private StandInServer _server;

    @Before
    public void setUp() throws Exception {
        // Copying keeps the edits to server.json inside this test's folder.
        _content = StandInContent.copy(_folder.getRoot());
    }

    @After
    public void tearDown() {
        // The auth manager is shared across tests; signing out here keeps the second test's
        // refused permissions from depending on test order.
        if (AdobeAuthManager.sharedAuthManager().isAuthenticated()) {
            AdobeAuthManager.sharedAuthManager().logout();
        }
        // Null when a test fails before starting the server.
        if (_server != null) {
            _server.stop();
        }
    }

    @Test
    public void signInListsPermittedPublicationsACardOpensTheProjectAndSignOutReturnsToLogin() throws Exception {
        ObjectMapper json = new ObjectMapper();
        // Reads server.json and replaces its preflight accounts before the server starts.
        ObjectNode config = (ObjectNode) json.readTree(_content.resolve("server.json").toFile());
        ((ObjectNode) config.get("preflight")).set("accounts", json.readTree(("["
                + "{'id': 'a1', 'title': 'Admin', 'permissions': ['master_admin'], 'publicationPermissions': []},"
                + "{'id': 'a2', 'title': 'Producer', 'permissions': [], 'publicationPermissions': ['producer_preview']},"
                + "{'id': 'a3', 'title': 'Reader', 'permissions': [], 'publicationPermissions': ['reader_view']}]").replace('\'', '"')));
        // Written before start so the server reads the edited accounts.
        Files.write(_content.resolve("server.json"), json.writeValueAsBytes(config));
        _server = StandInContent.start(_content);

        // Only create and start: the drawer with nobody signed in starts the login screen.
        launch().create().start();
        Intent toLogin = nextStarted(PreflightLoginActivity.class);
        PreflightLoginActivity login = Robolectric.buildActivity(PreflightLoginActivity.class, toLogin).setup().get();
        login.findViewById(R.id.button_sign_in).performClick();
        // Signing in finishes the login screen and starts the drawer.
        assertTrue(login.isFinishing());
        ActivityController<PreflightDrawerActivity> controller =
                Robolectric.buildActivity(PreflightDrawerActivity.class, nextStarted(PreflightDrawerActivity.class)).setup();
        PreflightDrawerActivity drawer = controller.get();
        // The permissions call runs off the main thread, so the rows are waited for rather than
        // read at once.
        PreflightProjectsFragment fragment = waitForRows(drawer, 5);

        List<MasterAccount> accounts = fragment._preflightModel.getAccounts();
        assertEquals(3, accounts.size());
        assertEquals(1, accounts.get(0).getPublications().size());
        assertEquals(1, accounts.get(1).getPublications().size());
        // reader_view alone yields no publication for a3.
        assertEquals("no producer permission", 0, accounts.get(2).getPublications().size());
        assertTrue(fragment._preflightModel.isPublicationViewPermitted("localpub"));

        RecyclerView list = first(fragment.getView(), RecyclerView.class);
        // View type 1 at position 1 is the project card clicked next.
        assertEquals(1, fragment._projectsAdapter.getItemViewType(1));
        // One click starts the collection view, saves the project in preferences and makes it the
        // current publication, each checked below.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = nextStarted(CollectionActivity.class);
        assertEquals("localpub", open.getStringExtra("PreflightPublication"));
        assertEquals("localpub", fragment._preflightModel._preferencesService.getString("PreflightPublication"));
        assertEquals("localpub", MainApplication.getPublication().getCurrent().getName());

        RecyclerView drawerList = (RecyclerView) drawer.findViewById(R.id.left_drawer);
        // Position 0 of the drawer list is the profile row.
        View profileRow = drawerList.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Local User", ((TextView) profileRow.findViewById(R.id.drawer_profile_name)).getText().toString());
        assertEquals("local.user@example.com", ((TextView) profileRow.findViewById(R.id.drawer_profile_email)).getText().toString());
        profileRow.performClick();
        // The drawer is paused and stopped while the profile screen is in front, and started again
        // once it has finished.
        controller.pause().stop();
        PreflightProfileActivity profile = Robolectric.buildActivity(PreflightProfileActivity.class,
                nextStarted(PreflightProfileActivity.class)).setup().get();
        assertEquals("Local User", ((TextView) profile.findViewById(R.id.profile_name_text_view)).getText().toString());
        profile.findViewById(R.id.sign_out).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the sign-out run before the profile screen is checked.
        idle();
        assertTrue(profile.isFinishing());

        // Back on the drawer, which sends the signed-out user to login (after the saved project).
        controller.start();
        nextStarted(PreflightLoginActivity.class);
    }

    /**
     * Nobody is signed in, so the stand-in refuses the app's token: no accounts, the error row,
     * and the collection view on a saved project takes the access away and sends the user to login.
     */
    @Test
    public void refusedPermissionsShowNoAccountsAndTheCollectionViewRevokesAccess() throws Exception {
        // server.json is left unedited and nobody signs in.
        _server = StandInContent.start(_content);
        // setup runs the whole lifecycle, so the login intent is already queued.
        PreflightDrawerActivity drawer = launch().setup().get();
        nextStarted(PreflightLoginActivity.class);
        // A single row, the error row, once the refused call ends.
        PreflightProjectsFragment fragment = waitForRows(drawer, 1);
        assertFalse(fragment._preflightModel.isPublicationViewPermitted("localpub"));
        RecyclerView list = first(fragment.getView(), RecyclerView.class);
        TextView error = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.error_description);
        assertEquals(drawer.getString(R.string.preflight_error_no_accounts), error.getText().toString());

        // Saves the project as if it had been chosen earlier, which the collection view then
        // checks against the refused permissions.
        fragment._preflightModel._preferencesService.setString("PreflightPublication", "localpub");
        Robolectric.buildActivity(CollectionActivity.class, new Intent().putExtra("PreflightPublication", "localpub")).setup();
        idle();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("access removed prompt", prompt);
        // Confirming clears the saved project and starts login.
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(fragment._preflightModel._preferencesService.getString("PreflightPublication"));
        nextStarted(PreflightLoginActivity.class);
    }

    /** The preflight build's launcher: the drawer. */
    private static ActivityController<PreflightDrawerActivity> launch() {
        Context app = MainApplication.getAppContext();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Fails unless the package's launch intent names the drawer, as it should in the preflight
        // build.
        assertEquals(PreflightDrawerActivity.class.getName(), launch.getComponent().getClassName());
        return Robolectric.buildActivity(PreflightDrawerActivity.class, launch);
    }

    /** The next activity started of the class, skipping others started before it. */
    private static Intent nextStarted(Class<?> activity) {
        Intent next;
        do {
            // Each call takes one intent off the queue, so intents for other classes are dropped;
            // a null means the queue ran out and fails with the class name.
            next = shadowOf(MainApplication.getApplication()).getNextStartedActivity();
            assertNotNull("started " + activity.getSimpleName(), next);
        } while (!activity.getName().equals(next.getComponent().getClassName()));
        return next;
    }

    /** Waits for the rows the fragment shows once the permissions call has ended. */
    private static PreflightProjectsFragment waitForRows(PreflightDrawerActivity drawer, int rows) throws InterruptedException {
        PreflightProjectsFragment fragment = (PreflightProjectsFragment) drawer.getSupportFragmentManager()
                .findFragmentByTag("projects_fragment_tag");
        assertNotNull(fragment);
        // The fragment swaps in a new adapter when the call ends, so the loop compares by
        // identity.
        PreflightProjectsAdapter before = fragment._projectsAdapter;
        // Up to 250 idle rounds, after which the row-count check below fails if the adapter never
        // changed.
        for (int i = 0; i < 250 && fragment._projectsAdapter == before; i++) {
            idle();
        }
        assertEquals(rows, fragment._projectsAdapter.getItemCount());
        // One more idle before the caller reads view holders by position.
        idle();
        return fragment;
    }
}
