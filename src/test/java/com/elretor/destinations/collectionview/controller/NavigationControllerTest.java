package com.elretor.destinations.collectionview.controller;

import static com.elretor.destinations.collectionview.controller.StandInReader.focusName;
import static com.elretor.destinations.collectionview.controller.StandInReader.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.CollectionFragment;
import com.elretor.destinations.model.ArticleScrollPosition;
import com.elretor.destinations.model.joins.CollectionElement;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * navto:// and goto:// links, handed to the launcher activity as a pin notification or
 * deep link does, move the reader between the articles of the publication served by the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationControllerTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInReader _reader;
    private CollectionFragment _fragment;
    private CollectionContext _context;

    @Before
    public void setUp() throws Exception {
        // The order of the names is the element order of the top view, which is why relative Next
        // from map-pdf lands on city-guide; "view:archive" becomes a view element named archive.
        _reader = new StandInReader(_folder.getRoot().toPath(), "welcome", "map-pdf", "city-guide", "view:archive");
        _fragment = _reader.launch();
        _context = _fragment.getCollectionContext();
        // Precondition for every test: the first listed element, welcome, is in focus right after
        // launch.
        assertEquals("welcome", focusName(_context));
    }

    @After
    public void tearDown() {
        _reader.stop();
    }

    @Test
    public void navToArticlePageThenLastViewThenRelativeNext() throws Exception {
        CollectionActivity activity = (CollectionActivity) _fragment.getActivity();

        // The "#1" fragment selects page index 1, the second page, which the wait at the following
        // lines checks through getFocusIndex.
        activity.navigateTo(Uri.parse("navto://article/map-pdf#1"));
        waitFor("map-pdf in focus", () -> "map-pdf".equals(focusName(_context)));
        // The element is taken once, so that the wait polls the scroll position of map-pdf itself
        // rather than whatever is in focus later.
        CollectionElement map = _context.getCollectionElementInFocus();
        // The instanceof test guards the cast while the position is of another type.
        waitFor("map-pdf on its second page", () -> map.getScrollPosition() instanceof ArticleScrollPosition
                && ((ArticleScrollPosition) map.getScrollPosition()).getFocusIndex() == 1);

        activity.navigateTo(Uri.parse("navto://relative/Next"));
        waitFor("city-guide in focus", () -> "city-guide".equals(focusName(_context)));

        // Each lastview steps back one visit: city-guide goes to map-pdf, and the second call goes
        // to welcome.
        _context.getNavigationController().handleGoToUri(Uri.parse("goto://FolioNavigation/lastview"));
        waitFor("back on map-pdf", () -> "map-pdf".equals(focusName(_context)));
        // It needs its own wait first, so that this step starts from map-pdf.
        _context.getNavigationController().handleGoToUri(Uri.parse("goto://FolioNavigation/lastview"));
        waitFor("back on welcome", () -> "welcome".equals(focusName(_context)));

        // Everything after "url=" is the address, which goes to an app that can view it.
        Uri page = Uri.parse("https://example.com/a?b=1&c=2");
        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "org.example.viewer.ViewActivity";
        // A viewer is registered for an intent with exactly this action and address, so that a
        // lookup for an app able to view the page finds one.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, page), viewer);
        _context.getNavigationController().handleGoToUri(Uri.parse("goto://DeviceBrowser?url=https://example.com/a?b=1&c=2"));
        // The next started activity is the intent the goto link produced; if nothing was started
        // it is null and the asserts below fail.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(page, view.getData());
    }

    /** A target inside another collection is resolved by a new collection fragment opened on it. */
    @Test
    public void navToArticleInAnotherCollectionOpensThatCollectionAtTheArticle() throws Exception {
        CollectionActivity activity = (CollectionActivity) _fragment.getActivity();

        // archive is the view listed in the top view, and overlays-demo is an article inside it.
        activity.navigateTo(Uri.parse("navto://collection/archive/article/overlays-demo"));
        // Both conditions are needed: the focus fragment must differ from the one opened at
        // launch, and its context must no longer be null before it can be read.
        waitFor("a new fragment with its context", () -> activity.getFocusCollectionFragment() != _fragment
                && activity.getFocusCollectionFragment().getCollectionContext() != null);
        CollectionContext archive = activity.getFocusCollectionFragment().getCollectionContext();
        // Confirms that the new fragment displays the archive collection rather than the top view.
        assertEquals("archive", archive.getDisplayedCollection().getName());
        waitFor("overlays-demo in focus", () -> "overlays-demo".equals(focusName(archive)));
    }
}
