package com.elretor.destinations.collectionview.controller;

import static com.elretor.destinations.configuration.StandInContent.element;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.elretor.destinations.R;
import com.elretor.destinations.browseview.view.BrowseView;
import com.elretor.destinations.browseview.view.CardView;
import com.elretor.destinations.browseview.view.UpdatePill;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.StandInApp;
import com.elretor.destinations.collectionview.view.DpsSwipeRefreshView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * The "archive" browse page is changed on the stand-in server; the action bar's refresh button
 * finds the new version and offers it with the update pill, and a tap on the pill shows it; a
 * pull to refresh shows it at once.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionUpdateTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInApp _app;

    @Before
    public void setUp() throws Exception {
        _app = new StandInApp(_folder.getRoot());
    }

    @After
    public void tearDown() {
        // Destroys the activity if one was launched, then stops the server.
        _app.stop();
    }

    @Test
    public void refreshButtonOffersTheNewVersionAndThePillAppliesIt() throws Exception {
        final CollectionActivity activity = _app.launch();
        final BrowseView browseView = showArchive(activity);
        addCityGuideOnServer();

        // Refresh must report the item as handled; RoboMenuItem carries only the id.
        assertTrue(activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh_button)));
        // Only a VISIBLE pill counts, since the decor tree is searched for every UpdatePill.
        // waitFor gives up and fails after about 3000 idle passes.
        final UpdatePill pill = StandInApp.waitFor("update pill", () -> {
            for (UpdatePill p : StandInApp.find(activity.getWindow().getDecorView(), UpdatePill.class)) {
                if (p.getVisibility() == View.VISIBLE) {
                    return p;
                }
            }
            return null;
        });
        assertEquals(activity.getString(R.string.update_pill_text), ((TextView) pill.findViewById(R.id.pill_text)).getText().toString());
        // Offered, not yet applied.
        assertEquals(Arrays.asList("map-pdf", "overlays-demo", "welcome"), names(browseView));

        // Tapping the pill applies the offered version; afterwards the pill is gone rather than
        // just invisible.
        pill.performClick();
        waitForCityGuide(activity);
        assertEquals(View.GONE, pill.getVisibility());
    }

    /** A pull to refresh applies a new version it finds at once, without offering it. */
    @Test
    public void pullToRefreshAppliesTheNewVersionAtOnce() throws Exception {
        final CollectionActivity activity = _app.launch();
        BrowseView browseView = showArchive(activity);
        addCityGuideOnServer();

        // Reads the private _listener field by reflection, so renaming it throws
        // NoSuchFieldException. get fails unless the BrowseView's parent is a DpsSwipeRefreshView.
        Field listener = DpsSwipeRefreshView.class.getDeclaredField("_listener");
        listener.setAccessible(true);
        ((DpsSwipeRefreshView.OnDpsRefreshListener) listener.get(browseView.getParent())).onRefresh();
        waitForCityGuide(activity);
    }

    private static BrowseView showArchive(final CollectionActivity activity) throws InterruptedException {
        CollectionContext top = activity.getFocusCollectionFragment().getCollectionContext();
        // Navigates the top-level collection to its "archive" element; StandInContent.element
        // looks it up by name.
        top.getNavigationController().navTo(element(top.getDisplayedCollection(), "archive"), false);
        final BrowseView browseView = StandInApp.waitFor("browse view", () -> {
            List<BrowseView> views = StandInApp.find(activity.getWindow().getDecorView(), BrowseView.class);
            return views.isEmpty() ? null : views.get(0);
        });
        // Three cards that have content, the sample archive's articles, mark the old version as
        // fully shown.
        StandInApp.waitFor("cards", () -> names(browseView).size() == 3 ? true : null);
        return browseView;
    }

    private void addCityGuideOnServer() throws Exception {
        // Replaces the welcome entry with itself followed by a city-guide entry. edit throws
        // AssertionError if this exact text, spacing included, is not in archive.json.
        _app.edit("views/archive.json", "{\"type\": \"article\", \"name\": \"welcome\", \"cardTemplate\": \"tile\"}",
                "{\"type\": \"article\", \"name\": \"welcome\", \"cardTemplate\": \"tile\"},"
                + " {\"type\": \"article\", \"name\": \"city-guide\", \"cardTemplate\": \"tile\"}");
    }

    private static void waitForCityGuide(final CollectionActivity activity) throws InterruptedException {
        // Looks the BrowseView up again on each pass rather than reusing the one found in
        // showArchive.
        StandInApp.waitFor("new version shown", () -> {
            List<BrowseView> views = StandInApp.find(activity.getWindow().getDecorView(), BrowseView.class);
            return !views.isEmpty() && names(views.get(0)).contains("city-guide") ? true : null;
        });
    }

    /**
     * Collects content names in find's depth-first order and skips CardViews that hold no card.
     */
    private static List<String> names(BrowseView browseView) {
        List<String> names = new ArrayList<>();
        for (CardView card : StandInApp.find(browseView, CardView.class)) {
            if (card.getCard() != null) {
                names.add(card.getCard().getContentElement().getName());
            }
        }
        return names;
    }
}
