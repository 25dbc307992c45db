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
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.server.StandInServer;

/**
 * J24 in a preflight build: "My Projects" asks the stand-in's permissions service and lists each
 * account with the publications it may preview; a card opens the collection view on that project.
 * The sign-in stand-in has no access token, so the app sends "Bearer null"; the first test lets the
 * stand-in accept that token, the second keeps the stand-in's own refusal.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PreflightBuild.class, instrumentedPackages = PreflightBuild.INSTRUMENTED)
public class PreflightProjectsFragmentTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private Path _content;
    private StandInServer _server;

    @Before
    public void setUp() throws Exception {
        _content = StandInContent.copy(_folder.getRoot());
    }

    @After
    public void tearDown() {
        if (_server != null) {
            _server.stop();
        }
    }

    @Test
    public void myProjectsListsPermittedPublicationsAndACardOpensTheProject() throws Exception {
        ObjectMapper json = new ObjectMapper();
        ObjectNode config = (ObjectNode) json.readTree(_content.resolve("server.json").toFile());
        config.set("preflight", json.readTree(("{'accessTokens': ['null'], 'accounts': ["
                + "{'id': 'a1', 'title': 'Admin', 'permissions': ['master_admin'], 'publicationPermissions': []},"
                + "{'id': 'a2', 'title': 'Producer', 'permissions': [], 'publicationPermissions': ['producer_preview']},"
                + "{'id': 'a3', 'title': 'Reader', 'permissions': [], 'publicationPermissions': ['reader_view']}]}").replace('\'', '"')));
        Files.write(_content.resolve("server.json"), json.writeValueAsBytes(config));
        _server = StandInContent.start(_content);

        PreflightDrawerActivity drawer = Robolectric.buildActivity(PreflightDrawerActivity.class).setup().get();
        shadowOf(drawer).getNextStartedActivity(); // to login: nobody is signed in
        PreflightProjectsFragment fragment = waitForRows(drawer, 5);

        List<MasterAccount> accounts = fragment._preflightModel.getAccounts();
        assertEquals(3, accounts.size());
        assertEquals(1, accounts.get(0).getPublications().size());
        assertEquals(1, accounts.get(1).getPublications().size());
        assertEquals("no producer permission", 0, accounts.get(2).getPublications().size());
        assertTrue(fragment._preflightModel.isPublicationViewPermitted("localpub"));

        RecyclerView list = first(fragment.getView(), RecyclerView.class);
        assertEquals(1, fragment._projectsAdapter.getItemViewType(1));
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent open = shadowOf(drawer).getNextStartedActivity();
        assertEquals(CollectionActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("localpub", open.getStringExtra("PreflightPublication"));
        assertEquals("localpub", fragment._preflightModel._preferencesService.getString("PreflightPublication"));
        assertEquals("localpub", MainApplication.getPublication().getCurrent().getName());
    }

    /**
     * The stand-in refuses the app's token: no accounts, the error row, and the collection view
     * on a saved project takes the access away and sends the user to login.
     */
    @Test
    public void refusedPermissionsShowNoAccountsAndTheCollectionViewRevokesAccess() throws Exception {
        _server = StandInContent.start(_content);
        PreflightDrawerActivity drawer = Robolectric.buildActivity(PreflightDrawerActivity.class).setup().get();
        PreflightProjectsFragment fragment = waitForRows(drawer, 1);
        assertFalse(fragment._preflightModel.isPublicationViewPermitted("localpub"));
        RecyclerView list = first(fragment.getView(), RecyclerView.class);
        TextView error = (TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.error_description);
        assertEquals(drawer.getString(R.string.preflight_error_no_accounts), error.getText().toString());

        fragment._preflightModel._preferencesService.setString("PreflightPublication", "localpub");
        CollectionActivity collection = Robolectric.buildActivity(CollectionActivity.class,
                new Intent().putExtra("PreflightPublication", "localpub")).setup().get();
        idle();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull("access removed prompt", prompt);
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(fragment._preflightModel._preferencesService.getString("PreflightPublication"));
        Intent next = shadowOf(collection).getNextStartedActivity();
        assertEquals(PreflightLoginActivity.class.getName(), next.getComponent().getClassName());
    }

    /** Waits for the rows the fragment shows once the permissions call has ended. */
    private static PreflightProjectsFragment waitForRows(PreflightDrawerActivity drawer, int rows) throws InterruptedException {
        PreflightProjectsFragment fragment = (PreflightProjectsFragment) drawer.getSupportFragmentManager()
                .findFragmentByTag("projects_fragment_tag");
        assertNotNull(fragment);
        PreflightProjectsAdapter before = fragment._projectsAdapter;
        for (int i = 0; i < 250 && fragment._projectsAdapter == before; i++) {
            idle();
        }
        assertEquals(rows, fragment._projectsAdapter.getItemCount());
        idle();
        return fragment;
    }
}
