package com.elretor.destinations.collectionview.controller;

import static com.elretor.destinations.collectionview.StandInApp.find;
import static com.elretor.destinations.collectionview.controller.StandInReader.focusName;
import static com.elretor.destinations.collectionview.controller.StandInReader.swipeLeft;
import static com.elretor.destinations.collectionview.controller.StandInReader.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.elretor.destinations.InAppBrowserActivity;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.CollectionFragment;
import com.elretor.destinations.collectionview.view.ArticleView;
import com.elretor.destinations.content.CrossfadeView;
import com.elretor.destinations.content.PdfAssetView;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ArticleScrollPosition;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The launcher opens the top-level view on its first article; each article is downloaded from
 * the stand-in delivery server and shown by the content controller its kind calls for, and a
 * swipe moves on to the next article.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleReadingTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInReader _reader;

    @Before
    public void setUp() throws Exception {
        _reader = new StandInReader(_folder.getRoot().toPath(), "welcome", "map-pdf", "map-wide");
        _reader.addArticle("map-wide", "map-pdf", "isFitToScreen", "false");
        // Pages narrower than the screen, so fitting the page and fitting its width differ.
        for (String article : new String[] {"map-pdf", "map-wide"}) {
            Path xml = _reader.content.resolve("articles/" + article + "/contents/article.xml");
            String text = new String(Files.readAllBytes(xml), StandardCharsets.UTF_8);
            Files.write(xml, text.replace("width=\"612\"", "width=\"306\"").getBytes(StandardCharsets.UTF_8));
        }
    }

    @After
    public void tearDown() {
        _reader.stop();
    }

    @Test
    public void htmlArticleThenFitToScreenPdfThenFitWidthPdfWhileSwipingThroughTheArticles() throws Exception {
        CollectionFragment fragment = _reader.launch();
        CollectionContext context = fragment.getCollectionContext();
        CollectionActivity activity = (CollectionActivity) fragment.getActivity();

        // HTML: the downloaded article's page is loaded in its web view.
        assertEquals("welcome", focusName(context));
        Article welcome = (Article) context.getCollectionElementInFocus().getContentElement();
        String index = Uri.fromFile(new File(welcome.getRoot(), "index.html")).toString();
        waitFor("welcome's page loaded", () -> find(focusView(context, fragment), WebView.class).stream()
                .anyMatch(web -> index.equals(shadowOf(web).getLastLoadedUrl())));

        // Fit to screen: the whole PDF page is in view.
        swipeLeft(activity, fragment.getView());
        assertEquals("map-pdf", focusName(context));
        View page = shownPdfPage(context, fragment);
        ArticleView view = focusView(context, fragment);
        assertTrue(page.getWidth() + "x" + page.getHeight(), page.getHeight() <= view.getHeight()
                && page.getHeight() > view.getHeight() * 9 / 10 && page.getWidth() < view.getWidth());

        // Past its last page the swipe leaves the article for the next one.
        for (int i = 0; i < 3 && "map-pdf".equals(focusName(context)); i++) {
            swipeLeft(activity, fragment.getView());
        }
        assertEquals("map-wide", focusName(context));
        // Fit width: the page, a zoomable PDF page view, is as wide as the screen and taller.
        page = shownPdfPage(context, fragment);
        view = focusView(context, fragment);
        assertEquals(view.getWidth(), page.getWidth());
        assertTrue(page.getWidth() + "x" + page.getHeight(), page.getHeight() > view.getHeight());
        assertTrue(find(page, PdfAssetView.class).size() == 1);
    }

    /**
     * map-wide's first page (shown whole, not fit to screen) links to a web page at page units
     * (96,356)-(296,378) and to its second page at (96,386)-(296,408).
     */
    @Test
    public void theLinksOfAWholePdfPageOpenTheWebPageAndGoToThePage() throws Exception {
        CollectionFragment fragment = _reader.launch();
        CollectionContext context = fragment.getCollectionContext();
        CollectionActivity activity = (CollectionActivity) fragment.getActivity();
        activity.navigateTo(Uri.parse("navto://map-wide"));
        waitFor("map-wide in focus", () -> "map-wide".equals(focusName(context)));
        PdfAssetView page = find(shownPdfPage(context, fragment), PdfAssetView.class).get(0);

        // Its links are read as its first bitmap arrives.
        waitFor("map-wide's page rendered", () -> page.getLifecycleDelegate().getReadyState() == IContentLifecycle.ReadyState.FULL);
        tap(activity, page, 196, 367);
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started for the web link", browser);
        assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("https://example.org/", browser.getStringExtra("url"));

        tap(activity, page, 196, 397);
        waitFor("map-wide on its second page", () -> context.getCollectionElementInFocus().getScrollPosition()
                instanceof ArticleScrollPosition && ((ArticleScrollPosition) context.getCollectionElementInFocus()
                .getScrollPosition()).getFocusIndex() == 1);
    }

    /** A tap on the screen at a point of the page (page units, setUp's width of 306). */
    private static void tap(CollectionActivity activity, View page, float x, float y) {
        int[] origin = new int[2];
        page.getLocationOnScreen(origin);
        float scale = page.getWidth() / 306f;
        StandInReader.tap(activity, origin[0] + x * scale, origin[1] + y * scale);
    }

    /** The first page of the focused article once it is displayed. */
    private static View shownPdfPage(CollectionContext context, CollectionFragment fragment) throws InterruptedException {
        waitFor(focusName(context) + " displayed", () -> context.getCollectionElementInFocus().isReady()
                && !find(focusView(context, fragment), CrossfadeView.class).isEmpty());
        View first = null;
        for (CrossfadeView page : find(focusView(context, fragment), CrossfadeView.class)) {
            if (first == null || page.getLeft() + page.getTop() < first.getLeft() + first.getTop()) {
                first = page;
            }
        }
        return first;
    }

    private static ArticleView focusView(CollectionContext context, CollectionFragment fragment) {
        int focus = context.getScrollPositionManager().getScrollPosition().getFocusIndex();
        for (ArticleView view : find(fragment.getView(), ArticleView.class)) {
            if (view.getLeft() == focus * view.getWidth()) {
                return view;
            }
        }
        throw new AssertionError("No view for element " + focus);
    }
}
