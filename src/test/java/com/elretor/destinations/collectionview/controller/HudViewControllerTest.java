package com.elretor.destinations.collectionview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.configuration.TestEndpoints;
import com.elretor.destinations.entitlement.FakeEntitlementServer;

import dagger.ObjectGraph;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * J10: the HUD of CollectionActivity (status bar and app bar) as touches reach it through the
 * activity's gesture detector. The delivery server answers nothing, so no content is shown.
 */
@RunWith(RobolectricTestRunner.class)
public class HudViewControllerTest {

    private FakeEntitlementServer _entitlement;
    private MockWebServer _edge;
    private CollectionActivity _activity;
    private HudViewController _hud;
    private View _appBar;

    @Before
    public void setUp() throws Exception {
        // A device has an ANDROID_ID; analytics sends it with the start-up events.
        Settings.Secure.putString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        _entitlement = new FakeEntitlementServer();
        TestEndpoints.set(graph, "entitlement", _entitlement.endpoint());
        _edge = new MockWebServer();
        _edge.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().setResponseCode(503);
            }
        });
        _edge.start();
        String edge = _edge.url("/").toString();
        TestEndpoints.set(graph, "edge", edge.substring(0, edge.length() - 1));

        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        _activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        idle(Duration.ofMillis(100));
        _hud = _activity.getHudViewController();
        _appBar = _activity.findViewById(R.id.app_bar_layout);
    }

    @After
    public void tearDown() throws Exception {
        _edge.shutdown();
        _entitlement.server.shutdown();
    }

    /**
     * A touch on the content hides the HUD (and the tap that it ends does not bring it straight
     * back); the next tap shows it again.
     */
    @Test
    public void touchHidesTheHudAndTheNextTapShowsIt() {
        assertShown(true);

        tap();
        assertShown(false);

        tap();
        assertShown(true);
    }

    /**
     * While an action mode runs (or the drawer is open) the HUD stays shown; once it ends, a
     * touch hides it again.
     */
    @Test
    public void lockedHudIsNotHiddenUntilUnlocked() {
        _activity.onSupportActionModeStarted(null);
        tap();
        assertShown(true);

        _activity.onSupportActionModeFinished(null);
        tap();
        assertShown(false);
    }

    private void assertShown(boolean shown) {
        idle(Duration.ofSeconds(1));
        assertEquals(shown, _hud.isVisible());
        assertEquals(shown ? View.VISIBLE : View.INVISIBLE, _appBar.getVisibility());
        int systemUi = _activity.getWindow().getDecorView().getSystemUiVisibility();
        assertEquals(!shown, (systemUi & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        assertTrue((systemUi & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);
        assertEquals(shown ? 0.0f : -_appBar.getHeight(), _appBar.getTranslationY(), 0.0f);
    }

    /** A tap in the middle of the screen, away from the drawer's edge and the app bar. */
    private void tap() {
        View decor = _activity.getWindow().getDecorView();
        float x = decor.getWidth() / 2.0f;
        float y = decor.getHeight() / 2.0f;
        long down = SystemClock.uptimeMillis();
        dispatch(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        dispatch(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Past the double-tap timeout the tap is confirmed as a single tap.
        idle(Duration.ofSeconds(1));
    }

    private void dispatch(MotionEvent event) {
        _activity.dispatchTouchEvent(event);
        event.recycle();
        idle(Duration.ofMillis(50));
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
