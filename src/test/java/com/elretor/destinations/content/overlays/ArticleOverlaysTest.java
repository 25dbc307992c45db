package com.elretor.destinations.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elretor.destinations.R;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.StandInApp;
import com.elretor.destinations.collectionview.gesture.HasOnDoubleTapListener;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.content.ScrollView2D;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The launcher opens the stand-in's "overlays-demo" article (placed first in the top-level
 * view, opening to its content), whose controller builds its pages and the overlays of
 * overlays.xml; a tap on the hyperlink overlay runs its open-link binding.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleOverlaysTest {

    /**
     * A new root for each test keeps one test's content edits out of the next.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInApp _app;

    @Before
    public void setUp() throws Exception {
        _app = new StandInApp(_folder.getRoot());
        // Switching openTo from browsePage to contentView makes launch land on article content
        // rather than the browse page.
        _app.edit("views/top.json", "\"openTo\": \"browsePage\"", "\"openTo\": \"contentView\"");
        // The welcome entry, matched with its trailing comma, becomes overlays-demo, so that
        // article is in focus at launch.
        _app.edit("views/top.json", "{\"type\": \"article\", \"name\": \"welcome\", \"cardTemplate\": \"hero\"},",
                "{\"type\": \"article\", \"name\": \"overlays-demo\", \"cardTemplate\": \"hero\"},");
    }

    @After
    public void tearDown() {
        // Every test launches the app, so every test stops it here.
        _app.stop();
    }

    @Test
    public void overlaysAreBuiltAndTheHyperlinkNavigatesToItsArticle() throws Exception {
        CollectionActivity activity = _app.launch();
        CollectionContext context = activity.getFocusCollectionFragment().getCollectionContext();
        // Confirms the setUp edits took effect before any overlay is looked for.
        assertEquals("overlays-demo", context.getCollectionElementInFocus().getContentElement().getName());
        View root = activity.getFocusCollectionFragment().getView();

        // Scrolled down (in steps, as a drag), the article shows its second page, a raster page.
        String page = "Overlays, " + activity.getString(R.string.accessibilityPage) + " ";
        // The view described as page 1 sits two levels below the ScrollView2D that holds the
        // pages.
        ScrollView2D pages = (ScrollView2D) StandInApp.waitFor("page 1", () -> described(root, page + "1")).getParent().getParent();
        pages.scrollToScaledPosition(0, 1, false, true);
        pages.scrollToScaledPosition(0, Integer.MAX_VALUE, false, true);
        StandInApp.waitFor("page 2", () -> described(root, page + "2"));
        // Returns to the top before the overlay lookups below.
        pages.scrollToScaledPosition(0, 0, false, true);

        // waitFor gets suppliers that return null until the view or condition exists. The first
        // button overlay is the hyperlink, and its content description is its URL.
        ButtonOverlayView link = StandInApp.waitFor("hyperlink overlay", () -> first(StandInApp.find(root, ButtonOverlayView.class)));
        assertEquals("navto://city-guide", link.getContentDescription().toString());
        assertTrue(first(StandInApp.find(root, ImageOverlayView.class)) != null);
        assertTrue(first(StandInApp.find(root, AudioOverlayView.class)) != null);

        // The tap runs the open-link binding, and focus is then polled until city-guide is the
        // element shown.
        tap(link);
        StandInApp.waitFor("focus on city-guide", () ->
                "city-guide".equals(context.getCollectionElementInFocus().getContentElement().getName()) ? true : null);
    }

    /**
     * A web link to be opened outside the app that asks first opens in the device's browser only
     * after "yes".
     */
    @Test
    public void externalLinkAskingForConfirmationOpensOnlyOnYes() throws Exception {
        String overlays = "articles/overlays-demo/contents/overlays.xml";
        // These three edits turn the hyperlink into an https link opened outside the app that asks
        // first. Each edit must match the attribute text exactly.
        _app.edit(overlays, "url=\"navto://city-guide\"", "url=\"https://example.com/guide\"");
        _app.edit(overlays, "openInApplication=\"true\"", "openInApplication=\"false\"");
        _app.edit(overlays, "requestNavigationConfirmation=\"false\"", "requestNavigationConfirmation=\"true\"");
        CollectionActivity activity = _app.launch();
        View root = activity.getFocusCollectionFragment().getView();
        ButtonOverlayView link = StandInApp.waitFor("hyperlink overlay", () -> first(StandInApp.find(root, ButtonOverlayView.class)));
        // Registers a browser activity for ACTION_VIEW on that URL so the package manager has a
        // handler to resolve it to.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/guide")), browser);
        // Drains the started-activity queue so the checks below see only what the link starts.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the launch started
        }

        tap(link);
        AlertDialog dialog = (AlertDialog) StandInApp.waitFor("confirmation", () -> ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.openExternalLinkDialogTitle), shadowOf(dialog).getTitle().toString());
        // Choosing "no" and letting posted work run must start nothing.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandInApp.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap(link);
        // getLatestDialog would still return the declined dialog, so the wait below holds out for
        // a different one.
        AlertDialog declined = dialog;
        dialog = (AlertDialog) StandInApp.waitFor("second confirmation", () ->
                ShadowDialog.getLatestDialog() != declined ? ShadowDialog.getLatestDialog() : null);
        // Choosing "yes" must start a VIEW intent for the edited URL.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInApp.idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/guide", opened.getDataString());
    }

    /**
     * A container's states, a scrollable frame holding a 360, and an image pan are built from
     * overlays.xml; a button's click action shows another state of the container.
     */
    @Test
    public void buttonActionChangesTheStateOfAMultiStateOverlay() throws Exception {
        // Shared tail for the two 64x64 raster frames of the 360.
        String frame = "type=\"raster\" width=\"64\" height=\"64\"/>";
        // Inserts, before the closing tag, container ms with state a (an image) and an empty state
        // b, defaulting to a. It also adds button go, whose click changes ms to b; a scrollable
        // frame whose 64x128 content scrolls vertically and holds the 360; and an imagepan showing
        // 200x100 of a 400x300 image.
        _app.edit("articles/overlays-demo/contents/overlays.xml", "</overlays>",
                "<overlay id=\"ms\" type=\"container\" x=\"480\" y=\"380\" width=\"400\" height=\"300\">"
                + "<data defaultState=\"a\"/><state id=\"a\">"
                + "<overlay id=\"ma\" type=\"image\" x=\"0\" y=\"0\" width=\"400\" height=\"300\">"
                + "<asset role=\"content\" href=\"media/photo.png\" type=\"raster\" width=\"400\" height=\"300\"/></overlay>"
                + "</state><state id=\"b\"/></overlay>"
                + "<overlay id=\"go\" type=\"button\" x=\"480\" y=\"700\" width=\"200\" height=\"50\" accessibilityText=\"Show b\">"
                + "<asset role=\"normal\" href=\"media/button_up.png\" type=\"raster\" width=\"200\" height=\"50\"/>"
                + "<action event=\"click\" type=\"changeState\" target=\"ms\" state=\"b\"/></overlay>"
                + "<overlay id=\"frame\" type=\"scrollable frame\" x=\"140\" y=\"460\" width=\"64\" height=\"64\" accessibilityText=\"Frame\">"
                + "<data allowVerticalScroll=\"true\"/><content x=\"0\" y=\"0\" width=\"64\" height=\"128\"/>"
                + "<overlay id=\"spin\" type=\"360\" x=\"0\" y=\"0\" width=\"64\" height=\"64\">"
                + "<asset role=\"frame\" href=\"media/play.png\" " + frame + "<asset role=\"frame\" href=\"media/pause.png\" " + frame
                + "</overlay></overlay>"
                + "<overlay id=\"pan\" type=\"imagepan\" x=\"140\" y=\"620\" width=\"200\" height=\"100\" accessibilityText=\"Pan\">"
                + "<asset role=\"content\" href=\"media/photo.png\" type=\"raster\" width=\"400\" height=\"300\"/></overlay>"
                + "</overlays>");
        CollectionActivity activity = _app.launch();
        View root = activity.getFocusCollectionFragment().getView();

        MultiStateOverlayView multiState = StandInApp.waitFor("multi-state overlay", () -> StandInApp.first(root, MultiStateOverlayView.class));
        // Index 0 is state a, the first declared and the default.
        StandInApp.waitFor("the default state", () -> multiState.getCurrentStateIndex() == 0 ? true : null);
        // The 360 is the frame's child; the pan shows through its scroll view.
        assertTrue(StandInApp.first(described(root, "Frame"), ImageSequenceOverlayView.class) != null);
        // The pan is found by its accessibility text, and the view carrying it is its scroll view.
        assertTrue(described(root, "Pan") instanceof ScrollView2D);

        tap(described(root, "Show b"));
        // Index 1 is state b, the second state declared.
        StandInApp.waitFor("state b", () -> multiState.getCurrentStateIndex() == 1 ? true : null);
    }

    /**
     * Walks every view under root and returns the first whose content description equals the text.
     * A null description counts as empty, so an empty text would match an undescribed view;
     * returns null when nothing matches.
     */
    private static View described(View root, String description) {
        for (View view : StandInApp.find(root, View.class)) {
            if (description.contentEquals(view.getContentDescription() == null ? "" : view.getContentDescription())) {
                return view;
            }
        }
        return null;
    }

    static <T> T first(List<T> list) {
        // Returning null for an empty list lets waitFor suppliers keep polling until a view
        // appears.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A tap on the overlay as the activity's DpsGestureListener hands it to the view under the
     * finger: down, up, then the confirmed single tap. (A touch on the activity does not reach
     * them here: raster overlays stay hidden until their bitmaps load, and Robolectric's legacy
     * graphics decode into a reused bitmap by returning a new one, which the app drops.)
     */
    static void tap(View view) throws InterruptedException {
        // One ACTION_UP event at the view's centre serves every callback.
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        // The view must provide both a gesture listener and a double-tap listener, or these casts
        // fail.
        OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
        listener.onDown(e);
        listener.onSingleTapUp(e);
        listener.onUp(e);
        ((HasOnDoubleTapListener) view).getOnDoubleTapListener().onSingleTapConfirmed(e);
        // Lets the work the tap posted run before the caller checks its effects.
        StandInApp.idle();
    }
}
