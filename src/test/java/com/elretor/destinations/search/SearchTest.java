/*
 * Each test builds a StandInApp over a temporary folder and launches CollectionActivity. It then
 * hands the activity a search intent through the controller's newIntent, as the system would
 * deliver it to a running activity. Outcomes are read from which CollectionFragment has focus.
 * StandInApp.waitFor polls a supplier until it returns non-null while the listing loads. A fixed
 * number of StandInApp.idle rounds is used where the expected outcome is that nothing changes.
 * tearDown stops the app after each test.
 */
package com.elretor.destinations.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;

import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionFragment;
import com.elretor.destinations.collectionview.StandInApp;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.joins.CollectionElement;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The system's search intent, delivered to the running CollectionActivity, opens a listing
 * of the publication's search results from the delivery service.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInApp _app;

    @Before
    public void setUp() throws Exception {
        _app = new StandInApp(_folder.getRoot());
    }

    @After
    public void tearDown() {
        _app.stop();
    }

    @Test
    public void aSearchOpensTheListingOfMatchingArticlesOncePerQuery() throws Exception {
        CollectionActivity activity = _app.launch();
        CollectionFragment home = activity.getFocusCollectionFragment();

        _app.controller.newIntent(search("walks"));

        // Ready only when a different fragment has focus and its collection context is set;
        // returning null keeps waitFor polling.
        CollectionFragment results = StandInApp.waitFor("search listing",
                () -> activity.getFocusCollectionFragment() != home
                        && activity.getFocusCollectionFragment().getCollectionContext() != null
                        ? activity.getFocusCollectionFragment() : null);
        ContentElement<?> listing = results.getCollectionContext().getCollectionElementInFocus().getContentElement();
        assertTrue(((Collection) listing).isSearch());
        assertEquals("walks", ((Collection) listing).getSearchKeyword());
        // The hits load after the listing opens, so the leading chunk's element names are polled
        // until the list is non-empty.
        List<String> names = StandInApp.waitFor("search hits", () -> {
            List<String> found = new ArrayList<>();
            for (CollectionElement element : ((Collection) listing).getLeadingChunk().getElements()) {
                found.add(element.getContentElement().getName());
            }
            return found.isEmpty() ? null : found;
        });
        // Exactly one hit, city-guide, is expected from the delivery service's results for this
        // query.
        assertEquals("[city-guide]", names.toString());

        // The same query submitted again opens nothing new.
        _app.controller.newIntent(search("walks"));
        // Twenty idle rounds give a second listing time to open; the same fragment keeping focus
        // shows the repeat was ignored.
        for (int i = 0; i < 20; i++) {
            StandInApp.idle();
        }
        assertSame(results, activity.getFocusCollectionFragment());
    }

    @Test
    public void aSearchIsIgnoredWhenThePublicationHasSearchOff() throws Exception {
        // The edit replaces an exact substring, so publication.json must contain that text for
        // search to end up off.
        _app.edit("publication.json", "\"searchEnabled\": true", "\"searchEnabled\": false");
        CollectionActivity activity = _app.launch();
        CollectionFragment home = activity.getFocusCollectionFragment();

        _app.controller.newIntent(search("walks"));
        // Fifty idle rounds give any listing time to appear before checking that the home fragment
        // still has focus.
        for (int i = 0; i < 50; i++) {
            StandInApp.idle();
        }

        assertSame(home, activity.getFocusCollectionFragment());
    }

    private static Intent search(String query) {
        // The query travels in SearchManager.QUERY, the extra the system's search intent uses.
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, query);
    }
}
