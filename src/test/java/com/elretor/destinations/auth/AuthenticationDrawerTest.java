package com.elretor.destinations.auth;

import static com.elretor.destinations.collectionview.StandInApp.clickDrawerRow;
import static com.elretor.destinations.collectionview.StandInApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.controller.LoadAt;
import com.elretor.destinations.configuration.StandInFixture;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.Operation;

import dagger.ObjectGraph;

import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Native sign-in, web sign-in and sign out, started from the drawer's sign-in
 * row of the launcher activity, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthenticationDrawerTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * Set only once a test has started the server, so it stays null if a test fails before that.
     */
    private StandInFixture _standIn;
    /**
     * Application-wide graph, from which the tests read the AuthenticationModel they assert on.
     */
    private ObjectGraph _graph;

    @Before
    public void setUp() {
        _graph = MainApplication.getApplication().getApplicationGraph();
    }

    @After
    public void tearDown() {
        // Skips stopping when the test never got as far as starting a server.
        if (_standIn != null) {
            _standIn.stop();
        }
    }

    @Test
    public void nativeSignInFromTheDrawerWithAWrongPasswordShowsTheError() throws Exception {
        // Default configuration, in which authenticationUsingWebView is false, so the sign-in row
        // opens the native form that the cast below expects.
        _standIn = StandInFixture.start(_folder.getRoot().toPath());
        CollectionActivity activity = StandInFixture.launch();
        clickDrawerRow(activity, R.string.menu_sign_in);
        // Commits the dialog fragment the click queued, so findFragmentByTag can see it.
        activity.getFragmentManager().executePendingTransactions();
        // The form lives in the dialog's own window, so its views are looked up from that window's
        // decor view, not the activity's.
        View form = ((NativeAuthenticationFragment) activity.getFragmentManager().findFragmentByTag("AuthDialog"))
                .getDialog().getWindow().getDecorView();
        ((TextView) form.findViewById(R.id.auth_edit_id)).setText("reader@example.com");
        ((TextView) form.findViewById(R.id.auth_edit_password)).setText("wrong");
        form.findViewById(R.id.auth_button_positive).performClick();

        TextView error = (TextView) form.findViewById(R.id.auth_error_text);
        String expected = activity.getString(R.string.authenticationFailedNotTemporary);
        // If 300 rounds pass without a match, the loop just ends and the assertEquals below
        // reports the text actually shown, so the test fails rather than hangs.
        for (int i = 0; i < 300 && !expected.contentEquals(error.getText()); i++) {
            idle();
        }
        assertEquals(expected, error.getText().toString());
        assertTrue("the error is shown", error.isShown());
        // A failed attempt must leave the model signed out.
        assertFalse(_graph.get(AuthenticationModel.class).isSignedIn());
    }

    @Test
    public void webSignInFromTheDrawerEndsAtTheRedirectSignedIn() throws Exception {
        // Rewrites server.json so the flag reads true; the assertion below checks the model picked
        // up web sign-in.
        _standIn = StandInFixture.start(_folder.getRoot().toPath(),
                "server.json", "\"authenticationUsingWebView\": false", "\"authenticationUsingWebView\": true");
        CollectionActivity activity = StandInFixture.launch();
        AuthenticationModel model = _graph.get(AuthenticationModel.class);
        assertTrue(model.isAuthenticationUsingWebView());

        clickDrawerRow(activity, R.string.menu_sign_in);
        WebViewAuthenticationFragment dialog = dialog(activity);
        assertNotNull("the web sign-in dialog opens", dialog);
        // The shadow records the last URL the fragment asked the WebView to load; its path and
        // query parameters are checked here.
        String page = shadowOf(dialog._webViewAuth).getLastLoadedUrl();
        HttpUrl url = HttpUrl.parse(page);
        assertEquals("/entitlement/webauth", url.encodedPath());
        // The redirect template the app sends, which the page must redirect back to.
        assertEquals("aemm://auth{?errorCode,errorMessage,requestId}", url.queryParameter("redirectUrl"));
        assertEquals(activity.getPackageName(), url.queryParameter("bundleId"));

        // The user signs in on the publisher's page, which redirects to the app's URL.
        String redirect = submitWebForm(url, "reader@example.com", "reader-password");
        // The redirect itself is the failure message, so a failure shows where the page sent the
        // user.
        assertTrue(redirect, redirect.startsWith("aemm://auth"));
        // Posting the form alone does not sign in; nothing changes until the app's WebView client
        // sees the redirect.
        assertFalse(model.isSignedIn());
        // Hands the redirect to the client as the WebView would, and expects false; the sign-in
        // awaited below follows this call.
        assertFalse("the app's URL is not loaded", shadowOf(dialog._webViewAuth).getWebViewClient()
                .shouldOverrideUrlLoading(dialog._webViewAuth, redirect));

        // Polls until the model reports signed in, for at most 300 rounds.
        for (int i = 0; i < 300 && !model.isSignedIn(); i++) {
            idle();
        }
        assertTrue("signed in with the web page's sign-in", model.isSignedIn());
        // dialog() returns null once the fragment has been removed.
        assertNull("the dialog is closed", dialog(activity));
    }

    @Test
    public void webSignInErrorsShowAnAlertButACancelDoesNot() throws Exception {
        _standIn = StandInFixture.start(_folder.getRoot().toPath(),
                "server.json", "\"authenticationUsingWebView\": false", "\"authenticationUsingWebView\": true");
        CollectionActivity activity = StandInFixture.launch();
        AuthenticationModel model = _graph.get(AuthenticationModel.class);

        clickDrawerRow(activity, R.string.menu_sign_in);
        WebViewAuthenticationFragment dialog = dialog(activity);
        WebView web = dialog._webViewAuth;
        HttpUrl url = HttpUrl.parse(shadowOf(web).getLastLoadedUrl());
        // With a wrong password the server answers with something other than a 302, so
        // submitWebForm returns null.
        assertNull("a wrong password stays on the page", submitWebForm(url, "reader@example.com", "wrong"));
        // Kept so that a newly shown alert can be told apart by identity.
        Dialog before = ShadowDialog.getLatestDialog();
        // A redirect whose errorCode is user_cancelled.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "aemm://auth?errorCode=user_cancelled&errorMessage=Cancelled");
        idle();
        assertNull(dialog(activity));
        // Same instance as before, so the cancel showed no new dialog.
        assertTrue("no alert on cancel", ShadowDialog.getLatestDialog() == before);

        // Reopens the sign-in dialog, because the cancel closed it.
        clickDrawerRow(activity, R.string.menu_sign_in);
        dialog = dialog(activity);
        before = ShadowDialog.getLatestDialog();
        // Any other errorCode, here error with a request id, is expected to raise an alert.
        shadowOf(dialog._webViewAuth).getWebViewClient().shouldOverrideUrlLoading(dialog._webViewAuth,
                "aemm://auth?errorCode=error&errorMessage=Broken&requestId=r1");
        idle();
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue("an error shows an alert", alert != null && alert != before && alert.isShowing());
        // text() joins the text of every TextView in the alert, so the check does not depend on
        // which view holds the message.
        assertTrue(text(alert.getWindow().getDecorView()).contains(activity.getString(R.string.authenticationWebError)));
        assertFalse(model.isSignedIn());
    }

    @Test
    public void signOutFromTheDrawerEndsTheSessionAndRestartsAtTheTopLevelContent() throws Exception {
        _standIn = StandInFixture.start(_folder.getRoot().toPath());
        CollectionActivity activity = StandInFixture.launch();
        AuthenticationModel model = _graph.get(AuthenticationModel.class);
        // Signs in through the model rather than the drawer and blocks until the operation
        // completes.
        Operation<?> signIn = model.signIn("reader@example.com", "reader-password");
        signIn.waitForCompletion();
        assertTrue(model.isSignedIn());
        // Lets queued main-thread work run after sign-in before the top-level content is read.
        idle();
        // Captured while still signed in, so the premium article checked at the end is the one
        // loaded with the session.
        CollectionElement topLevel = StandInFixture.context(activity).getPublication().getCurrent().getTopLevelContent();
        // Drops activity starts recorded so far, so the first intent found after sign-out is the
        // restart.
        shadowOf(MainApplication.getApplication()).clearNextStartedActivities();

        clickDrawerRow(activity, R.string.menu_sign_out);
        Intent restart = null;
        // getNextStartedActivity returns null until some activity is started.
        for (int i = 0; i < 300 && restart == null; i++) {
            idle();
            restart = shadowOf(MainApplication.getApplication()).getNextStartedActivity();
        }

        assertFalse(model.isSignedIn());
        assertNotNull("the launcher activity is restarted", restart);
        assertEquals(CollectionActivity.class.getName(), restart.getComponent().getClassName());
        // Flags are compared exactly, so the intent carries these two and no others.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
        // The load_at extra is a serializable LoadAt whose type asks for the top-level content.
        assertEquals(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, ((LoadAt) restart.getSerializableExtra("load_at")).getType());
        assertNotNull(topLevel);
        // The server no longer knows the session: the user's premium article is not entitled.
        Article premium = (Article) find(topLevel, "premium-report");
        // Waits for the refresh, so isEntitled reflects the server's answer for the ended session.
        Operation<?> refresh = premium.refreshEntitlements();
        refresh.waitForCompletion();
        assertFalse(premium.isEntitled());
    }

    // --------------------------------------------------------------------------------------------

    private static WebViewAuthenticationFragment dialog(CollectionActivity activity) {
        // Runs pending transactions first, so a dialog just added or removed is seen; returns null
        // when no fragment has that tag.
        activity.getFragmentManager().executePendingTransactions();
        return (WebViewAuthenticationFragment) activity.getFragmentManager().findFragmentByTag("WebViewAuthenticationFragment");
    }

    /**
     * Searches only the leading chunk of the top-level collection, matching by content name, and
     * throws AssertionError when nothing matches.
     */
    private static Object find(CollectionElement topLevel, String name) {
        for (CollectionElement element : ((com.elretor.destinations.model.Collection) topLevel.getContentElement()).getLeadingChunk().getElements()) {
            if (element.getContentElement().getName().equals(name)) {
                return element.getContentElement();
            }
        }
        throw new AssertionError("No element " + name);
    }

    /**
     * Posts the sign-in form of the page the dialog opened, as its browser would.
     *
     * @return the redirect's location, or null when the page is shown again
     */
    private static String submitWebForm(HttpUrl page, String username, String password) throws Exception {
        // Redirects are not followed, so a 302 and its Location come back as they are instead of
        // the client trying to fetch the app's URL.
        OkHttpClient client = new OkHttpClient.Builder().followRedirects(false).build();
        // Echoes the page's uuid and redirectUrl query parameters back along with the credentials.
        FormBody form = new FormBody.Builder().add("uuid", page.queryParameter("uuid"))
                .add("redirectUrl", page.queryParameter("redirectUrl"))
                .add("username", username).add("password", password).build();
        // Posts to the page's URL with its whole query removed; try-with-resources closes the
        // response.
        try (Response response = client.newCall(new Request.Builder().url(page.newBuilder().query(null).build()).post(form).build()).execute()) {
            // Only 302 counts as a redirect; any other code, including other redirect codes, gives
            // null.
            return response.code() == 302 ? response.header("Location") : null;
        }
    }

    /**
     * Depth-first walk that appends each TextView's text followed by a '|', recursing into every
     * ViewGroup child.
     */
    private static String text(View view) {
        StringBuilder text = new StringBuilder();
        if (view instanceof TextView) {
            text.append(((TextView) view).getText()).append('|');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(text(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }
}
