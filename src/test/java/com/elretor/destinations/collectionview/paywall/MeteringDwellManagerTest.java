/*
 * These tests check preview metering in the launcher activity against a server whose metering
 * allows one preview. The fixture turns on metering with a threshold of 1 and marks welcome and
 * city-guide as metered. setUp also writes a short dwell into the app's settings map before any
 * activity starts. Each test reports the page finish of the shown WebView by hand and then idles
 * the app until the preview count has changed, reading the result from the file where the server
 * records its state and from Article.canPreview. The first test shows that a counted article stays
 * readable while the next metered one gets the paywall; the second shows that only the article
 * read for the full dwell is counted.
 */
package com.elretor.destinations.collectionview.paywall;

import static com.elretor.destinations.configuration.StandInContent.element;
import static com.elretor.destinations.collectionview.StandInApp.find;
import static com.elretor.destinations.collectionview.StandInApp.first;
import static com.elretor.destinations.collectionview.StandInApp.idle;
import static com.elretor.destinations.collectionview.controller.StandInReader.swipeLeft;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.configuration.StandInFixture;
import com.elretor.destinations.model.Article;

import dagger.ObjectGraph;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * A metered article shown in the launcher activity is counted as a preview once the reader
 * has dwelt on it, against the stand-in server's metering; with no previews left, the next metered
 * article shows the paywall.
 */
@RunWith(RobolectricTestRunner.class)
public class MeteringDwellManagerTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInFixture _standIn;
    private ObjectGraph _graph;
    private Map<String, Object> _settings;

    @Before
    public void setUp() throws Exception {
        _graph = MainApplication.getApplication().getApplicationGraph();
        // The arguments after the folder come in threes: a file of the copied content, text found
        // in it, and its replacement. The top view opens to the content view, metering is enabled
        // with threshold 1, and the two articles become metered.
        _standIn = StandInFixture.start(_folder.getRoot().toPath(),
                "views/top.json", "\"openTo\": \"browsePage\"", "\"openTo\": \"contentView\"",
                "server.json", "\"metering\": {\"enabled\": false, \"threshold\": 3}", "\"metering\": {\"enabled\": true, \"threshold\": 1}",
                "articles/welcome/article.json", "\"accessState\": \"free\"", "\"accessState\": \"metered\"",
                "articles/city-guide/article.json", "\"accessState\": \"free\"", "\"accessState\": \"metered\"");
        // The dwell is read from the app's settings (MeteringDwell/Phone, 15 s when absent).
        Field settings = SettingsService.class.getDeclaredField("_settings");
        settings.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> values = (Map<String, Object>) settings.get(_graph.get(SettingsService.class));
        _settings = values;
        // A dwell of "1" replaces the 15 s default, keeping the wait short.
        _settings.put("MeteringDwell/Phone", "1");
    }

    @After
    public void tearDown() {
        _standIn.stop();
    }

    @Test
    public void dwellingOnAMeteredArticleCountsAPreviewAndTheNextThenShowsThePaywall() throws Exception {
        CollectionActivity activity = StandInFixture.launch();
        CollectionContext context = StandInFixture.context(activity);
        Article welcome = (Article) context.getCollectionElementInFocus().getContentElement();
        assertEquals("welcome", welcome.getName());
        Article cityGuide = (Article) element(context.getDisplayedCollection(), "city-guide").getContentElement();
        assertTrue(welcome.canPreview());
        assertTrue(cityGuide.canPreview());

        // The shown article's page finishes loading, as the platform's WebView reports it.
        WebView page = null;
        // Up to 300 idle rounds, until the focus fragment holds a WebView that has been given a
        // URL; the view is looked up again each round because it may be created late.
        for (int i = 0; i < 300 && (page == null || shadowOf(page).getLastLoadedUrl() == null); i++) {
            idle();
            page = first(activity.getFocusCollectionFragment().getView(), WebView.class);
        }
        // Robolectric's WebView does not load pages, so the test calls the client's onPageFinished
        // with the last URL itself.
        shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());

        Path state = _standIn.content.resolve("server-state.json");
        // city-guide losing its preview is the sign that welcome used the single preview allowed
        // by threshold 1.
        for (int i = 0; i < 300 && cityGuide.canPreview(); i++) {
            idle();
        }
        // The depleted signal reaches the article controllers through the main thread.
        for (int i = 0; i < 5; i++) {
            idle();
        }

        assertFalse("the last preview is used", cityGuide.canPreview());
        // The file must exist and name welcome's entity id, which shows that the server recorded
        // the preview.
        assertTrue("the server counted the preview", Files.exists(state) && read(state).contains(welcome.getEntityId()));
        assertTrue("a counted article stays readable", welcome.canPreview());
        // The expected toast is the metering string formatted with the app's label.
        assertEquals(String.format(activity.getString(R.string.paywall_metering_toast), activity.getApplicationInfo().loadLabel(activity.getPackageManager())),
                ShadowToast.getTextOfLatestToast());
        // Only the dwelt-on article is recorded; city-guide was never shown.
        assertFalse(read(state).contains(cityGuide.getEntityId()));

        // The next article, with no previews left, shows the paywall.
        View pager = activity.getFocusCollectionFragment().getView();
        // Before the swipe exactly one paywall is in the pager, as the message states.
        assertEquals("only the protected article's", 1, find(pager, PaywallView.class).size());
        // swipeLeft drags across 80% of the pager's width from right to left and then idles 20
        // rounds.
        swipeLeft(activity, pager);
        // Up to 300 rounds, until a second paywall, city-guide's, has been added.
        for (int i = 0; i < 300 && find(pager, PaywallView.class).size() < 2; i++) {
            idle();
        }
        assertEquals("city-guide", context.getCollectionElementInFocus().getContentElement().getName());
        assertEquals(2, find(pager, PaywallView.class).size());
    }

    @Test
    public void anArticleLeftBeforeTheDwellEndsIsNotCounted() throws Exception {
        // A dwell of "3" is longer than the time welcome stays shown before the swipe below.
        _settings.put("MeteringDwell/Phone", "3");
        CollectionActivity activity = StandInFixture.launch();
        CollectionContext context = StandInFixture.context(activity);
        Article welcome = (Article) context.getCollectionElementInFocus().getContentElement();
        Article cityGuide = (Article) element(context.getDisplayedCollection(), "city-guide").getContentElement();
        View pager = activity.getFocusCollectionFragment().getView();
        WebView welcomePage = null;
        for (int i = 0; i < 300 && (welcomePage == null || shadowOf(welcomePage).getLastLoadedUrl() == null); i++) {
            idle();
            welcomePage = first(pager, WebView.class);
        }
        shadowOf(welcomePage).getWebViewClient().onPageFinished(welcomePage, shadowOf(welcomePage).getLastLoadedUrl());
        // A single idle round passes, so welcome's dwell cannot end before the reader leaves.
        idle();

        // The reader moves on at once and reads the next article to the end of the dwell.
        swipeLeft(activity, pager);
        assertEquals("city-guide", context.getCollectionElementInFocus().getContentElement().getName());
        // Every other WebView that has a URL gets its finish reported, city-guide's among them;
        // welcome's is skipped so that its dwell is not restarted.
        for (WebView page : find(pager, WebView.class)) {
            if (page != welcomePage && shadowOf(page).getLastLoadedUrl() != null) {
                shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
            }
        }
        // welcome losing its preview shows that city-guide's count used the one preview; this
        // waits up to 500 rounds.
        for (int i = 0; i < 500 && welcome.canPreview(); i++) {
            idle();
        }

        Path state = _standIn.content.resolve("server-state.json");
        assertTrue("the article read to the end is counted", Files.exists(state) && read(state).contains(cityGuide.getEntityId()));
        assertFalse("the article left early is not", read(state).contains(welcome.getEntityId()));
        assertTrue(cityGuide.canPreview());
        // welcome was left before being counted, so once the last preview is gone it can no longer
        // be previewed.
        assertFalse("and is not kept readable once no previews are left", welcome.canPreview());
    }

    /**
     * The server's state file is read whole as UTF-8 text; the asserts search it for entity ids.
     */
    private static String read(Path file) throws Exception {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }
}
