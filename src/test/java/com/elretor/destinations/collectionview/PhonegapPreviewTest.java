package com.elretor.destinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elretor.destinations.collectionview.StandInApp.idle;

import android.content.Intent;

import com.elretor.destinations.configuration.StandInContent;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.joins.CollectionElement;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/**
 * CollectionActivity started for a PhoneGap dev server shows the articles listed by the
 * server's articles.json in a collection of their own (the publication itself comes from the
 * stand-in).
 */
@RunWith(RobolectricTestRunner.class)
public class PhonegapPreviewTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInServer _server;
    private MockWebServer _phonegap;

    @Before
    public void setUp() throws Exception {
        _server = StandInContent.start(StandInContent.copy(_folder.getRoot()));
        // Started in setUp because launch reads its host name and port into the intent extra.
        _phonegap = new MockWebServer();
        _phonegap.start();
    }

    @After
    public void tearDown() throws Exception {
        _phonegap.shutdown();
        _server.stop();
    }

    @Test
    public void articlesListedByThePhonegapServerAreShownInASideloadedCollection() throws Exception {
        // Each article's rootPath points into this folder; the per-article subfolders are not
        // created here.
        String root = _folder.newFolder("dev").getAbsolutePath();
        // The JSON is written with single quotes and then every ' is turned into ", so no value,
        // including the temporary folder's path, may hold an apostrophe. The second test sends no
        // Content-Type header.
        _phonegap.enqueue(new MockResponse().setHeader("Content-Type", "application/json").setBody(("["
                + "{'id': 'urn:dev:article:intro', 'type': 'article', 'rootPath': '" + root + "/intro',"
                + " 'metadata': {'entityName': 'intro', 'title': 'Intro'}},"
                + "{'id': 'urn:dev:article:next', 'type': 'article', 'rootPath': '" + root + "/next',"
                + " 'metadata': {'entityName': 'next', 'title': 'Next'}}]").replace('\'', '"')));

        CollectionFragment fragment = launch();
        CollectionContext context = null;
        // Up to 500 passes of StandInApp.idle, each of which runs the main looper and sleeps 20 ms
        // (about 10 s at least). The assignment inside the condition keeps the last context read.
        for (int i = 0; i < 500 && (context = fragment.getCollectionContext()) == null; i++) {
            idle();
        }
        assertNotNull("collection context", context);
        // takeRequest returns the first request the dev server recorded, and that must be the
        // article list.
        assertEquals("/articles.json", _phonegap.takeRequest().getPath());
        Collection shown = context.getDisplayedCollection();
        // The shown collection must be the sideloaded one built from the dev server's list, not
        // the publication's own view.
        assertTrue(shown.isSideloaded());
        List<String> names = new ArrayList<>();
        // The leading chunk must hold the articles in the JSON array's order, named by
        // metadata.entityName: intro, then next.
        for (CollectionElement element : shown.getLeadingChunk().getElements()) {
            names.add(element.getContentElement().getName());
        }
        assertEquals(java.util.Arrays.asList("intro", "next"), names);
    }

    /**
     * Checks that the first entry's 'links' field, whose value is a nested object, is read without
     * losing or cutting short the second entry.
     */
    @Test
    public void anArticleFieldHoldingAnObjectLeavesTheNextArticleWhole() throws Exception {
        String root = _folder.newFolder("dev").getAbsolutePath();
        // Neither entry has a 'type' or a 'title', and the response carries no Content-Type, yet
        // both articles are expected to be listed.
        _phonegap.enqueue(new MockResponse().setBody(("["
                + "{'id': 'urn:dev:article:a', 'links': {'x': {'href': 'y'}}, 'rootPath': '" + root + "/a',"
                + " 'metadata': {'entityName': 'a'}},"
                + "{'id': 'urn:dev:article:b', 'rootPath': '" + root + "/b', 'metadata': {'entityName': 'b'}}]")
                .replace('\'', '"')));
        CollectionFragment fragment = launch();
        CollectionContext context = null;
        for (int i = 0; i < 500 && (context = fragment.getCollectionContext()) == null; i++) {
            idle();
        }
        assertNotNull("collection context", context);
        List<String> names = new ArrayList<>();
        for (CollectionElement element : context.getDisplayedCollection().getLeadingChunk().getElements()) {
            names.add(element.getContentElement().getName());
        }
        assertEquals(java.util.Arrays.asList("a", "b"), names);
    }

    @Test
    public void nothingIsShownWhenThePhonegapServerHasNoArticles() throws Exception {
        // A 404 for the article list, so there are no articles to show.
        _phonegap.enqueue(new MockResponse().setResponseCode(404));
        CollectionFragment fragment = launch();
        for (int i = 0; i < 100; i++) {
            idle();
        }
        // Exactly one request in about 100 idle passes (at least 2 s), so the failed list is not
        // fetched again in that time.
        assertEquals(1, _phonegap.getRequestCount());
        assertNull(fragment.getCollectionContext());
    }

    private CollectionFragment launch() throws InterruptedException {
        // The extra is "host:port" with no scheme, and the intent has no launcher action or
        // category.
        Intent intent = new Intent().putExtra("phonegapServer", _phonegap.getHostName() + ":" + _phonegap.getPort());
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        CollectionFragment fragment = activity.getFocusCollectionFragment();
        assertNotNull(fragment);
        // One idle pass lets work posted during setup run before the tests start polling.
        idle();
        return fragment;
    }
}
