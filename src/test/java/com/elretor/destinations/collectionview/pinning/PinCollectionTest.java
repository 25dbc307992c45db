/*
 * A Robolectric test drives CollectionActivity on a StandInApp built over a temporary folder,
 * pinning and then unpinning the "archive" collection. setUp edits the archive view's JSON so the
 * archive belongs to a product and signs the reader in, because only an entitled collection can be
 * pinned. The test navigates to the archive, waits for its browse view and the visible pin button,
 * and taps the button. It then checks that every article in the leading chunk has its manifest
 * downloaded and that the welcome article's index.html matches the served file. A second tap
 * raises an unpin prompt, whose positive button returns the pin state to NONE.
 */
package com.elretor.destinations.collectionview.pinning;

import static com.elretor.destinations.configuration.StandInContent.element;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.browseview.view.BrowseView;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.StandInApp;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationState;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The pin button of the "archive" browse page, served by the stand-in server, saves the
 * collection with its articles for offline reading; a second tap asks to unpin and unpins it.
 */
@RunWith(RobolectricTestRunner.class)
public class PinCollectionTest {

    /**
     * Each test gets a fresh folder, so the edited content and any downloads do not carry over
     * between runs.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInApp _app;

    @Before
    public void setUp() throws Exception {
        _app = new StandInApp(_folder.getRoot());
        // Only a collection the reader is entitled to can be pinned: the archive is made part of
        // the product the stand-in's reader has, and the reader signs in.
        _app.edit("views/archive.json", "\"isIssue\": true,", "\"isIssue\": true, \"productIds\": [\"com.elretor.destinations.premium\"],");
        Operation<?> signIn = MainApplication.getApplication().getApplicationGraph().get(AuthenticationModel.class)
                .signIn("reader@example.com", "reader-password");
        signIn.waitForCompletion();
        // Asserting the state here makes a failed sign-in show up at this point rather than later
        // as a pin button that never appears.
        assertEquals(OperationState.COMPLETED, signIn.getState());
    }

    @After
    public void tearDown() {
        _app.stop();
    }

    @Test
    public void pinButtonSavesTheCollectionWithItsArticlesAndUnpinsItOnConfirmation() throws Exception {
        final CollectionActivity activity = _app.launch();
        CollectionContext top = activity.getFocusCollectionFragment().getCollectionContext();
        // element throws an AssertionError if the top-level collection has no element named
        // "archive".
        final CollectionElement archiveElement = element(top.getDisplayedCollection(), "archive");
        top.getNavigationController().navTo(archiveElement, false);
        // waitFor keeps polling until the lambda returns non-null, which here means the first
        // BrowseView exists and already has its adapter.
        StandInApp.waitFor("browse view", () -> {
            List<BrowseView> views = StandInApp.find(activity.getWindow().getDecorView(), BrowseView.class);
            return views.isEmpty() || views.get(0).getAdapter() == null ? null : views.get(0);
        });
        final MenuItem pinItem = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.hud_pin_item);
        StandInApp.waitFor("pin button", () -> pinItem.isVisible() ? true : null);
        // The archive element's content is expected to be a FilteredCollection, the type that
        // holds the pin state.
        final FilteredCollection archive = (FilteredCollection) archiveElement.getContentElement();

        // The pin control is an action view, so the tap goes to that view rather than to the menu
        // item.
        pinItem.getActionView().performClick();
        StandInApp.waitFor("pinned", () -> archive.isPinStateSet(FilteredCollection.PinState.PINNED) ? true : null);
        for (CollectionElement element : archive.getLeadingChunk().getElements()) {
            Article article = (Article) element.getContentElement();
            // The article name is the assertion message, so a failure names the article that was
            // not downloaded.
            assertTrue(article.getName(), article.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML));
        }
        Article welcome = (Article) element(archive, "welcome").getContentElement();
        assertArrayEquals(Files.readAllBytes(_app.content.resolve("articles/welcome/contents/index.html")),
                Files.readAllBytes(new File(welcome.getRoot(), "index.html").toPath()));

        pinItem.getActionView().performClick();
        // The main looper is idled so the unpin dialog is showing before it is looked up.
        StandInApp.idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("the unpin prompt", dialog);
        // The expected text is built with the same string resource and collection title, passed
        // through Html.fromHtml so markup is compared as plain text.
        assertEquals(Html.fromHtml(String.format(activity.getString(R.string.unpin_pinned_collection), archive.getTitle())).toString(),
                shadowOf(dialog).getMessage().toString());
        // The positive button confirms the unpin; without it the collection stays pinned.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInApp.waitFor("unpinned", () -> archive.isPinStateSet(FilteredCollection.PinState.NONE) ? true : null);
    }
}
