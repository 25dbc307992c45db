package com.elretor.destinations.collectionview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.pinning.PinView;
import com.elretor.destinations.configuration.TestEndpoints;
import com.elretor.destinations.entitlement.FakeEntitlementServer;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.vo.CollectionDescriptor;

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
import java.util.Arrays;

/**
 * The HUD of CollectionActivity (status bar and app bar) as touches reach it through the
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

    /**
     * From the HUD: a collection the reader may download gets the pin button, and a tap on it
     * starts pinning; a collection the reader is not entitled to gets no pin button.
     */
    @Test
    public void pinButtonPinsAnEntitledCollectionOnly() throws Exception {
        _entitlement.deviceGrants.add("issue1");
        FilteredCollection entitled = collection("c1", "issue1");
        FilteredCollection notEntitled = collection("c2", "issue2");
        entitled.refreshEntitlements().waitForCompletion();
        notEntitled.refreshEntitlements().waitForCompletion();
        EntityFactory factory = MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class);
        FilteredCollection top = collection("top", "issue1");

        _hud.setFocusContent(factory.createCollectionElement(top, notEntitled, 0, 1, "0002", null), notEntitled);
        idle(Duration.ofMillis(100));
        assertFalse(pinItem().isVisible());

        _hud.setFocusContent(factory.createCollectionElement(top, entitled, 0, 0, "0001", null), entitled);
        idle(Duration.ofMillis(100));
        assertTrue(pinItem().isVisible());
        PinView pinView = (PinView) pinItem().getActionView();
        assertEquals(View.GONE, pinView.findViewById(R.id.pin_progress).getVisibility());

        pinView.performClick();
        assertEquals(View.VISIBLE, pinView.findViewById(R.id.pin_progress).getVisibility());
        assertEquals(View.GONE, pinView.findViewById(R.id.pin_icon).getVisibility());
    }

    private MenuItem pinItem() {
        return ((Toolbar) _activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.hud_pin_item);
    }

    private static FilteredCollection collection(String name, String productId) {
        CollectionDescriptor desc = new CollectionDescriptor();
        desc.name = name;
        desc.entityId = "urn:localpub:view:" + name;
        desc.selfHref = "/publication/localpub/view/" + name;
        desc.version = "1";
        desc.allowDownload = true;
        desc.productIds = Arrays.asList(productId);
        return MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class)
                .getOrCreateFilteredCollection(desc);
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
        StandInReader.tap(_activity, decor.getWidth() / 2.0f, decor.getHeight() / 2.0f);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }
}
