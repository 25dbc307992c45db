/*
 * Runs the app under Robolectric and follows where links end up by taking started intents from the
 * application shadow. The first test launches a reader on a temporary folder and waits for the
 * article's web view to expose the native bridge. It then follows a link into the in-app browser
 * and on to an external app. The second test calls UriUtils and the ExternalIntentHandler
 * directly. An intent resolves to an app only after canBeViewedBy has registered an activity for
 * it.
 */
package com.elretor.destinations.utils;

import static com.elretor.destinations.collectionview.StandInApp.find;
import static com.elretor.destinations.collectionview.controller.StandInReader.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.WebView;

import com.elretor.destinations.InAppBrowserActivity;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.CollectionFragment;
import com.elretor.destinations.collectionview.controller.StandInReader;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.webview.DpsWebViewJavascriptInterface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/**
 * Web links from content open in the in-app browser; other links, and links not to be
 * opened in the app, go to another app through an external intent.
 */
@RunWith(RobolectricTestRunner.class)
public class UriUtilsTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void webLinkFromAnHtmlArticleOpensInTheInAppBrowserAndMailtoThereGoesToAnotherApp() throws Exception {
        StandInReader reader = new StandInReader(_folder.getRoot().toPath(), "welcome");
        try {
            CollectionFragment fragment = reader.launch();
            CollectionContext context = fragment.getCollectionContext();
            Article article = (Article) context.getCollectionElementInFocus().getContentElement();
            // The web view and its bridge appear asynchronously, so the test polls until bridge
            // returns non-null.
            waitFor("the article's web view", () -> bridge(fragment) != null);

            // The page's script hands a link to open in a new window to the native bridge.
            bridge(fragment).openInNewWindow("https://example.com/more.html");
            Intent started = application().getNextStartedActivity();
            assertNotNull("in-app browser started", started);
            assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
            assertEquals("https://example.com/more.html", started.getStringExtra("url"));
            // The browser is tied to the article the link came from and to its one shared
            // resource, whose id must resolve to a SharedResource entity.
            assertEquals(article.getId(), started.getStringExtra("articleId"));
            String[] shared = started.getStringArrayExtra("sharedResourceIds");
            assertEquals(1, shared.length);
            assertTrue(Entity.queryForId(shared[0], "SharedResource") instanceof SharedResource);

            // Building the browser from the very intent that was started checks that its extras
            // are enough for it to load the page.
            InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, started).setup().get();
            WebView page = find(browser.getWindow().getDecorView(), WebView.class).get(0);
            assertEquals("https://example.com/more.html", shadowOf(page).getLastLoadedUrl());

            Uri mail = Uri.parse("mailto:editor@example.com");
            // Registering a viewer first lets the mail link resolve. The in-app browser then
            // overrides the load and hands the link to that app.
            canBeViewedBy(new Intent(Intent.ACTION_VIEW, mail));
            assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, mail.toString()));
            Intent mailIntent = application().getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, mailIntent.getAction());
            assertEquals(mail, mailIntent.getData());
        } finally {
            // Runs even when an assertion fails, so a failing test does not leave the reader
            // running.
            reader.stop();
        }
    }

    /**
     * A PDF link is not for the in-app browser even when asked for, and goes out only when an
     * app can view it; a local HTML file goes to a browser app as a content URI it may read, the
     * stock browser when Chrome is not there; a missing file is not handed on.
     */
    @Test
    public void externalLinksGoToAnAppThatCanViewThemAndLocalFilesAsReadableContentUris() throws Exception {
        Robolectric.buildActivity(InAppBrowserActivity.class, new Intent().putExtra("url", "about:blank")).setup();
        // Takes whatever the activity's setup started, so the intents checked below come only from
        // the calls under test.
        application().getNextStartedActivity();

        Uri pdf = Uri.parse("https://example.com/report.pdf");
        // Nothing is registered yet to view the PDF, so nothing starts, not even the in-app
        // browser.
        UriUtils.handleUri(null, null, pdf, true);
        assertNull("no app views it", application().getNextStartedActivity());
        canBeViewedBy(new Intent(Intent.ACTION_VIEW, pdf));
        UriUtils.handleUri(null, null, pdf, true);
        Intent viewPdf = application().getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewPdf.getAction());
        assertEquals(pdf, viewPdf.getData());

        // The directory name has a space in it, which checks that the file still maps to the
        // content URI the expected intent uses.
        File html = new File(MainApplication.getAppContext().getFilesDir(), "content/a b/page.html");
        html.getParentFile().mkdirs();
        Files.write(html.toPath(), "<p>local</p>".getBytes("UTF-8"));
        // Only the stock browser is registered for this content URI and type, so the handler has
        // to pick it.
        Intent stockBrowser = new Intent(Intent.ACTION_VIEW).setClassName("com.android.browser", "com.android.browser.BrowserActivity")
                .setDataAndType(FileProvider.getUriForFile(MainApplication.getAppContext(), "com.elretor.destinations.provider", html), "text/html");
        canBeViewedBy(stockBrowser);
        ExternalIntentHandler handler = MainApplication.getApplication().getApplicationGraph().get(ExternalIntentHandler.class);
        assertTrue(handler.handleUri(Uri.fromFile(html)));
        Intent browser = application().getNextStartedActivity();
        // filterEquals compares action, data, type, class and categories but not flags, so the
        // read grant is checked separately.
        assertTrue(browser.filterEquals(stockBrowser));
        assertTrue((browser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        assertFalse(handler.handleUri(Uri.fromFile(new File(html.getParentFile(), "missing.html"))));
        assertNull(application().getNextStartedActivity());
    }

    /**
     * Returns the JavaScript interface registered under that name on the first web view in the
     * fragment that has one. It returns null while none is registered yet, and that is what
     * waitFor polls on.
     */
    private static DpsWebViewJavascriptInterface bridge(CollectionFragment fragment) {
        List<WebView> views = find(fragment.getView(), WebView.class);
        for (WebView view : views) {
            Object bridge = shadowOf(view).getJavascriptInterface("_adobedps_native_overlay");
            if (bridge != null) {
                return (DpsWebViewJavascriptInterface) bridge;
            }
        }
        return null;
    }

    /**
     * Makes the package manager shadow resolve this exact intent to a viewer activity. Without
     * this, the code under test finds no app for the intent.
     */
    private static void canBeViewedBy(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "org.example.viewer";
        info.activityInfo.name = "org.example.viewer.ViewActivity";
        shadowOf(MainApplication.getAppContext().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Each getNextStartedActivity call on this shadow removes the next started intent, or returns
     * null when none is left.
     */
    private static org.robolectric.shadows.ShadowApplication application() {
        return shadowOf((Application) MainApplication.getAppContext());
    }
}
