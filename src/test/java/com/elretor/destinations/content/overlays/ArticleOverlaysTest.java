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
 * J6: the launcher opens the stand-in's "overlays-demo" article (placed first in the top-level
 * view, opening to its content), whose controller builds the overlays of overlays.xml; a tap on
 * the hyperlink overlay runs its open-link binding.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleOverlaysTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInApp _app;

    @Before
    public void setUp() throws Exception {
        _app = new StandInApp(_folder.getRoot());
        _app.edit("views/top.json", "\"openTo\": \"browsePage\"", "\"openTo\": \"contentView\"");
        _app.edit("views/top.json", "{\"type\": \"article\", \"name\": \"welcome\", \"cardTemplate\": \"hero\"},",
                "{\"type\": \"article\", \"name\": \"overlays-demo\", \"cardTemplate\": \"hero\"},");
    }

    @After
    public void tearDown() {
        _app.stop();
    }

    @Test
    public void overlaysAreBuiltAndTheHyperlinkNavigatesToItsArticle() throws Exception {
        CollectionActivity activity = _app.launch();
        CollectionContext context = activity.getFocusCollectionFragment().getCollectionContext();
        assertEquals("overlays-demo", context.getCollectionElementInFocus().getContentElement().getName());
        View root = activity.getFocusCollectionFragment().getView();

        ButtonOverlayView link = StandInApp.waitFor("hyperlink overlay", () -> first(StandInApp.find(root, ButtonOverlayView.class)));
        assertEquals("navto://city-guide", link.getContentDescription().toString());
        assertTrue(first(StandInApp.find(root, ImageOverlayView.class)) != null);
        assertTrue(first(StandInApp.find(root, AudioOverlayView.class)) != null);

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
        _app.edit(overlays, "url=\"navto://city-guide\"", "url=\"https://example.com/guide\"");
        _app.edit(overlays, "openInApplication=\"true\"", "openInApplication=\"false\"");
        _app.edit(overlays, "requestNavigationConfirmation=\"false\"", "requestNavigationConfirmation=\"true\"");
        CollectionActivity activity = _app.launch();
        View root = activity.getFocusCollectionFragment().getView();
        ButtonOverlayView link = StandInApp.waitFor("hyperlink overlay", () -> first(StandInApp.find(root, ButtonOverlayView.class)));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.com/guide")), browser);
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the launch started
        }

        tap(link);
        AlertDialog dialog = (AlertDialog) StandInApp.waitFor("confirmation", () -> ShadowDialog.getLatestDialog());
        assertEquals(activity.getString(R.string.openExternalLinkDialogTitle), shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        StandInApp.idle();
        assertNull(shadowOf(activity).getNextStartedActivity());

        tap(link);
        AlertDialog declined = dialog;
        dialog = (AlertDialog) StandInApp.waitFor("second confirmation", () ->
                ShadowDialog.getLatestDialog() != declined ? ShadowDialog.getLatestDialog() : null);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInApp.idle();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.com/guide", opened.getDataString());
    }

    static <T> T first(List<T> list) {
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * A tap on the overlay as the activity's DpsGestureListener hands it to the view under the
     * finger: down, up, then the confirmed single tap. (A touch on the activity does not reach
     * them here: raster overlays stay hidden until their bitmaps load, and Robolectric's legacy
     * graphics decode into a reused bitmap by returning a new one, which the app drops.)
     */
    static void tap(View view) throws InterruptedException {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0);
        OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
        listener.onDown(e);
        listener.onSingleTapUp(e);
        listener.onUp(e);
        ((HasOnDoubleTapListener) view).getOnDoubleTapListener().onSingleTapConfirmed(e);
        StandInApp.idle();
    }
}
