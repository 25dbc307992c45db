/*
 * Robolectric tests build a paywall for a protected article through the app's shared object graph
 * and check its offer list, title, sign-in row and touch handling against a FakeEntitlementServer.
 * setUp points the graph's "entitlement" endpoint at the fake server before EntitlementService
 * loads its project info, then creates the article through EntityFactory and starts a bare
 * Activity. Each test builds a paywall with createPaywall and waits in waitForOfferRow for the
 * asynchronously loaded offer row. tearDown shuts the fake server down.
 */
package com.elretor.destinations.collectionview.paywall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.configuration.TestEndpoints;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.entitlement.FakeEntitlementServer;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.vo.ArticleDescriptor;

import dagger.ObjectGraph;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The paywall over a protected article, built by the app's ViewFactory as
 * AbstractEntityViewController.showPaywall builds it, against a local entitlement server.
 */
@RunWith(RobolectricTestRunner.class)
public class PaywallViewTest {

    /**
     * A new fake server is created for each test and shut down in tearDown.
     */
    private FakeEntitlementServer _server;
    private ObjectGraph _graph;
    private Activity _activity;
    private Article _article;

    @Before
    public void setUp() throws Exception {
        // A device has an ANDROID_ID; analytics sends it with the start-up events.
        Settings.Secure.putString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID, "device-1");
        _server = new FakeEntitlementServer();
        // The graph belongs to the application, so endpoint and project settings made here apply
        // to every object it supplies.
        _graph = MainApplication.getApplication().getApplicationGraph();
        // This must come before refreshProjectInfo, or the service would load project info from
        // its configured endpoint instead of the fake server.
        TestEndpoints.set(_graph, "entitlement", _server.endpoint());
        EntitlementService entitlementService = _graph.get(EntitlementService.class);
        // The project id matches the "testproject" segment of the article's entityId and selfHref.
        entitlementService.setProjectId("testproject");
        entitlementService.refreshProjectInfo();

        ArticleDescriptor desc = new ArticleDescriptor();
        desc.name = "a2";
        desc.entityId = "urn:testproject:article:a2";
        desc.selfHref = "/publication/testproject/article/a2";
        // A protected article with product "issue2" is what makes the paywall list the offer that
        // the first test expects as "Issue issue2".
        desc.accessState = "protected";
        desc.productIds = Arrays.asList("issue2");
        _article = _graph.get(EntityFactory.class).getOrCreateArticle(desc);

        // setup() takes the activity through create, start and resume, so views added later are
        // attached to a live window.
        _activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        _server.server.shutdown();
    }

    /**
     * The paywall lists the store's offer for the article and offers sign-in until the reader has
     * signed in.
     */
    @Test
    public void paywallShowsTheOffersAndSignInUntilSignedIn() throws Exception {
        FrameLayout entityView = new FrameLayout(_activity);
        _activity.setContentView(entityView);
        PaywallView paywall = createPaywall(entityView);
        paywall.setTitle("Protected story");
        entityView.addView(paywall);
        // No reader is signed in yet, so this pass must leave the sign-in row visible.
        paywall.updateAuthenticationState();

        View offer = waitForOfferRow(paywall);
        assertEquals("Issue issue2", ((TextView) offer.findViewById(R.id.offers_item_title)).getText().toString());
        assertEquals("$1.99", ((TextView) offer.findViewById(R.id.offers_item_price)).getText().toString());
        assertEquals("Protected story", ((TextView) paywall.findViewById(R.id.paywall_title)).getText().toString());
        assertEquals(View.VISIBLE, paywall.findViewById(R.id.paywall_sign_in).getVisibility());

        // The sign-in operation is awaited but its state is not asserted, and the paywall is asked
        // again so that it reflects the new authentication state.
        _graph.get(AuthenticationModel.class).signIn("reader", "secret").waitForCompletion();
        paywall.updateAuthenticationState();
        assertEquals(View.GONE, paywall.findViewById(R.id.paywall_sign_in).getVisibility());
    }

    /**
     * Over an article the offer rows leave touches to the app's gesture detector (which turns a
     * tap into a click); in PaywallDialogFragment's dialog, which that detector never sees, they
     * take touches themselves.
     */
    @Test
    public void offerRowsTakePlainTouchesOnlyInADialog() throws Exception {
        FrameLayout entityView = new FrameLayout(_activity);
        _activity.setContentView(entityView);
        PaywallView overArticle = createPaywall(entityView);
        entityView.addView(overArticle);
        // False means the row did not consume the down event, so it passes on to the views around
        // it.
        assertFalse(waitForOfferRow(overArticle).onTouchEvent(down()));

        Dialog dialog = new Dialog(_activity, android.R.style.Theme_Translucent_NoTitleBar);
        // A null root builds the paywall with no entity view beneath it, as it is when shown in a
        // dialog.
        PaywallView inDialog = createPaywall(null);
        dialog.setContentView(inDialog);
        dialog.show();
        // True means the row consumed the down event itself.
        assertTrue(waitForOfferRow(inDialog).onTouchEvent(down()));
    }

    /**
     * Builds a paywall through the injected ViewFactory, over root when one is given and
     * free-standing when root is null, and binds it to the test article.
     */
    private PaywallView createPaywall(FrameLayout root) {
        // The graph hands ViewFactory to the classes it injects, e.g. the paywall's dialog.
        PaywallDialogFragment injected = new PaywallDialogFragment();
        // Injection fills the fragment's _viewFactory field; the fragment itself is never shown.
        _graph.inject(injected);
        PaywallView paywall = injected._viewFactory.createPaywallView(_activity, root, null, _article);
        paywall.setContentElement(_article);
        return paywall;
    }

    /**
     * Polls at most 200 times, idling the main looper so posted adapter updates run and then
     * sleeping 20 ms, which gives the offers roughly four seconds to arrive; it then requires
     * exactly one row.
     */
    private static View waitForOfferRow(PaywallView paywall) throws InterruptedException {
        RecyclerView offers = (RecyclerView) paywall.findViewById(R.id.paywall_offers);
        for (int i = 0; i < 200 && offers.getChildCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(1, offers.getChildCount());
        return offers.getChildAt(0);
    }

    /**
     * A down event at (10, 10) with no meta state, whose down time and event time are both now.
     */
    private static MotionEvent down() {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0);
    }
}
