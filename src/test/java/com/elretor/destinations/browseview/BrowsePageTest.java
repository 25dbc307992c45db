package com.elretor.destinations.browseview;

import static com.elretor.destinations.configuration.StandInContent.element;
import static org.junit.Assert.assertEquals;

import com.elretor.destinations.browseview.view.BrowseView;
import com.elretor.destinations.browseview.view.CardView;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.StandInApp;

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

/**
 * The sample publication's "archive" view (it opens to its browse page) from the stand-in
 * server, here served two elements a page and with a banner added: its cards, the paging in of
 * its later elements as the end of the list comes into view, and a card tap.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowsePageTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInApp _app;

    @Before
    public void setUp() throws Exception {
        _app = new StandInApp(_folder.getRoot());
        _app.edit("views/archive.json", "\"layout\": \"grid\",", "\"layout\": \"grid\", \"pageSize\": 2,");
        _app.edit("views/archive.json", "{\"type\": \"article\", \"name\": \"welcome\", \"cardTemplate\": \"tile\"}",
                "{\"type\": \"article\", \"name\": \"welcome\", \"cardTemplate\": \"tile\"},"
                + " {\"type\": \"banner\", \"name\": \"promo\", \"cardTemplate\": \"wide\"}");
    }

    @After
    public void tearDown() {
        _app.stop();
    }

    @Test
    public void browsePageShowsCardsPagesInTheRestAndOpensATappedCard() throws Exception {
        final CollectionActivity activity = _app.launch();
        final CollectionContext top = activity.getFocusCollectionFragment().getCollectionContext();
        BrowseView browseView = showArchive(activity);
        assertEquals(Arrays.asList("map-pdf", "overlays-demo", "welcome", "promo"), names(browseView));

        card(browseView, "overlays-demo").performClick();
        waitForFocus(activity, top, "overlays-demo");
        assertEquals("archive", activity.getFocusCollectionFragment().getCollectionContext().getDisplayedCollection().getName());
    }

    /** Shows the archive's browse page and waits until both of its pages are shown as cards. */
    private static BrowseView showArchive(final CollectionActivity activity) throws InterruptedException {
        CollectionContext top = activity.getFocusCollectionFragment().getCollectionContext();
        top.getNavigationController().navTo(element(top.getDisplayedCollection(), "archive"), false);
        final BrowseView browseView = StandInApp.waitFor("browse view", () -> {
            List<BrowseView> views = StandInApp.find(activity.getWindow().getDecorView(), BrowseView.class);
            return views.isEmpty() ? null : views.get(0);
        });
        // Two pages of two elements: the second is paged in as the end of the list comes into view.
        StandInApp.waitFor("all cards", () -> names(browseView).size() == 4 ? true : null);
        return browseView;
    }

    private static void waitForFocus(final CollectionActivity activity, final CollectionContext other, final String name)
            throws InterruptedException {
        StandInApp.waitFor(name + " in focus", () -> {
            CollectionContext context = activity.getFocusCollectionFragment().getCollectionContext();
            return context != null && context != other
                    && name.equals(context.getCollectionElementInFocus().getContentElement().getName()) ? true : null;
        });
    }

    private static List<String> names(BrowseView browseView) {
        List<String> names = new ArrayList<>();
        for (CardView card : StandInApp.find(browseView, CardView.class)) {
            if (card.getCard() != null) {
                names.add(card.getCard().getContentElement().getName());
            }
        }
        return names;
    }

    private static CardView card(BrowseView browseView, String name) {
        for (CardView card : StandInApp.find(browseView, CardView.class)) {
            if (card.getCard() != null && name.equals(card.getCard().getContentElement().getName())) {
                return card;
            }
        }
        throw new AssertionError("No card " + name);
    }
}
