/*
 * The test opens the launcher's navigation drawer through its toolbar button, checks that its rows
 * show the expected labels in order, and clicks the Archive row. It then waits until archive is
 * the focused element and the drawer adapter marks that row as selected. Because Robolectric does
 * not draw, the drawer slide is advanced by hand and the RecyclerView is measured and laid out
 * before its rows are read. The main looper's clock is advanced explicitly wherever the app posts
 * work.
 */
package com.elretor.destinations.collectionview.drawer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elretor.destinations.R;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.StandInApp;

import java.time.Duration;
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
 * The launcher's navigation drawer lists the publication's top-level elements from the
 * stand-in server; picking one moves the content there and marks its row.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawerNavigationTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInApp _app;

    @Before
    public void setUp() throws Exception {
        // StandInApp runs the server on a copy of the content in the temporary folder; tearDown
        // stops it after each test.
        _app = new StandInApp(_folder.getRoot());
    }

    @After
    public void tearDown() {
        _app.stop();
    }

    @Test
    public void drawerRowMovesToTheTopLevelElementAndMarksIt() throws Exception {
        final CollectionActivity activity = _app.launch();
        // The toolbar's drawer button opens the drawer (the slide is stepped as drawing would).
        String open = activity.getString(R.string.openDrawer);
        // The button is found by its content description matching the openDrawer string; the test
        // fails with an AssertionError if no toolbar button carries it.
        StandInApp.find(activity.findViewById(R.id.toolbar), ImageButton.class).stream()
                .filter(button -> open.contentEquals(button.getContentDescription())).findFirst()
                .orElseThrow(() -> new AssertionError("No drawer button")).performClick();
        DrawerLayout drawer = StandInApp.first(activity.getWindow().getDecorView(), DrawerLayout.class);
        // At most 100 steps of 50 ms of looper time, so up to 5 seconds; computeScroll advances
        // the slide each step, as a draw pass would.
        for (int i = 0; i < 100 && !drawer.isDrawerOpen(Gravity.LEFT); i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        assertTrue("the drawer is open", drawer.isDrawerOpen(Gravity.LEFT));
        final RecyclerView list = (RecyclerView) activity.findViewById(R.id.drawer_list);
        // The supplier yields true or null rather than true or false, the form StandInApp.waitFor
        // takes; the test waits for the Archive row because it is the last expected element row.
        StandInApp.waitFor("drawer rows", () -> labels(list).contains("Archive") ? true : null);
        List<String> labels = labels(list);
        // The settings entry comes after the elements, so its label is read from resources to
        // match the running locale.
        List<String> expected = Arrays.asList("Welcome", "City guide", "Premium report", "Archive",
                activity.getString(R.string.menu_settings));
        // retainAll keeps only the expected labels, in their shown order, so extra rows are
        // ignored. Missing, reordered or duplicated expected rows make the lists differ, and the
        // message prints every row.
        List<String> shown = new ArrayList<>(labels);
        shown.retainAll(expected);
        assertEquals(labels.toString(), expected, shown);

        // labels was captured before the click; the later index check relies on the rows keeping
        // their order.
        row(list, "Archive").performClick();
        // The move is posted to follow the drawer's closing, so the clock is let run.
        for (int i = 0; i < 1000 && !"archive".equals(focusName(activity)); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertEquals("archive", focusName(activity));
        DrawerAdapter adapter = (DrawerAdapter) list.getAdapter();
        // The selected index is compared with the child position of the Archive row, which matches
        // the adapter position only while the list shows its rows from the first one.
        StandInApp.waitFor("archive row selected", () -> adapter.getSelectedIndex() == labels.indexOf("Archive") ? true : null);
    }

    private static String focusName(CollectionActivity activity) {
        CollectionContext context = activity.getFocusCollectionFragment().getCollectionContext();
        return context.getCollectionElementInFocus().getContentElement().getName();
    }

    /**
     * The list is laid out before each read, so the children reflect the adapter's current data.
     */
    private static List<String> labels(RecyclerView list) {
        layout(list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Rows that are not a TextView are recorded as "-", so that each index still matches
            // its child position.
            labels.add(row instanceof TextView ? ((TextView) row).getText().toString() : "-");
        }
        return labels;
    }

    private static View row(RecyclerView list, String label) {
        layout(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TextView && label.contentEquals(((TextView) row).getText())) {
                return row;
            }
        }
        // Reaching here means no laid-out row has that exact text.
        throw new AssertionError("No drawer row " + label);
    }

    /**
     * A fixed 400 by 2000 pixel size lets the RecyclerView create its rows without a window; the
     * tall height leaves room for more than a handful of rows.
     */
    private static void layout(View list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 2000);
    }
}
