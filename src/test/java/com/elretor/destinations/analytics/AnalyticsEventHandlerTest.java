/*
 * Each test sends events through the application's own AnalyticsTracker, drains the
 * AnalyticsEventHandler thread's looper, and then checks the SDK's recorded calls and the privacy
 * status held by Config. setUp drains the events queued at app start and then clears the recorder,
 * so each test counts only its own calls. The helpers drain that thread, filter recorded calls by
 * method name, and build a one-entry metrics map.
 */
package com.elretor.destinations.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.adobe.mobile.Config;
import com.adobe.mobile.MobilePrivacyStatus;
import com.adobe.mobile.Recorder;
import com.elretor.destinations.MainApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * App events sent through the app's AnalyticsTracker reach the analytics SDK (its stand-in records
 * them) from the AnalyticsEventHandler thread, as the user's privacy choice allows.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsEventHandlerTest {

    private AnalyticsTracker _tracker;
    private Context _context;

    @Before
    public void setUp() {
        _context = MainApplication.getAppContext();
        // The tracker comes from the graph the app itself uses, so events go through the app's
        // existing handler thread.
        _tracker = MainApplication.getApplication().getApplicationGraph().get(AnalyticsAppEvents.class)._tracker;
        // Let the app's own launch event through before starting from a clean SDK state.
        idleAnalytics();
        // The reset comes after draining, because resetting first would let events still queued
        // from app start be recorded during the test.
        Recorder.reset();
    }

    private static void idleAnalytics() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            // Loopers are matched by thread name, and a dead thread's looper is skipped because it
            // can no longer run queued work; the main looper is left untouched.
            if (looper.getThread().isAlive() && "AnalyticsEventHandler".equals(looper.getThread().getName())) {
                shadowOf(looper).idle();
            }
        }
    }

    /**
     * Calls keep their recorded order, so index 0 is the first matching call.
     */
    private static List<Recorder.Call> calls(String method) {
        List<Recorder.Call> calls = new ArrayList<>();
        for (Recorder.Call call : Recorder.calls()) {
            if (call.method.equals(method)) {
                calls.add(call);
            }
        }
        return calls;
    }

    private static Map<String, Object> metrics(String key, Object value) {
        Map<String, Object> metrics = new HashMap<>();
        metrics.put(key, value);
        return metrics;
    }

    @Test
    public void appEventsBecomeTrackedStatesAndActions() {
        _tracker.trackApplicationLaunched(_context);
        _tracker.trackState("CollectionView", "Home page", metrics("dps.collection.name", "Home"));
        _tracker.trackAction("ArticleShare", metrics("dps.article.name", "Story"));
        // Events are only queued on the handler thread, so without this drain nothing would be
        // recorded yet.
        idleAnalytics();

        // A launch with no stored choice leaves the status unknown, yet states and actions are
        // still recorded.
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_UNKNOWN, Config.getPrivacyStatus());
        List<Recorder.Call> states = calls("Analytics.trackState");
        assertEquals(1, states.size());
        // The first argument of trackState is the page name. The second is the data map, which
        // holds the state name under dps.state, the caller's metrics and a network entry added by
        // the tracker.
        assertEquals("Home page", states.get(0).args.get(0));
        Map<?, ?> stateData = (Map<?, ?>) states.get(0).args.get(1);
        assertEquals("CollectionView", stateData.get("dps.state"));
        assertEquals("Home", stateData.get("dps.collection.name"));
        assertNotNull(stateData.get("dps.app.network"));

        List<Recorder.Call> actions = calls("Analytics.trackAction");
        assertEquals(1, actions.size());
        assertEquals("ArticleShare", actions.get(0).args.get(0));
        assertEquals("Story", ((Map<?, ?>) actions.get(0).args.get(1)).get("dps.article.name"));
    }

    @Test
    public void optingOutStopsTrackingAndOptingInResumesIt() {
        _tracker.trackApplicationLaunched(_context);
        // The opt-out comes before the action is queued, so that action must be dropped.
        _tracker.setPrivacyStatus(false);
        _tracker.trackAction("Hidden", metrics("dps.article.name", "Story"));
        idleAnalytics();
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
        assertTrue(calls("Analytics.trackAction").isEmpty());

        _tracker.setPrivacyStatus(true);
        // A later launch keeps the user's choice instead of resetting it to unknown.
        _tracker.trackApplicationLaunched(_context);
        _tracker.trackAction("Shown", metrics("dps.article.name", "Story"));
        idleAnalytics();
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());
        // Exactly one action is recorded because "Hidden" was dropped while the user was opted
        // out.
        List<Recorder.Call> actions = calls("Analytics.trackAction");
        assertEquals(1, actions.size());
        assertEquals("Shown", actions.get(0).args.get(0));
    }

    @Test
    public void anOptOutKeptFromAnEarlierRunKeepsALaunchFromTracking() {
        // The opt-out is put into the SDK before the launch, the way a status kept from an earlier
        // run would be.
        Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
        _tracker.trackApplicationLaunched(_context);
        _tracker.trackState("CollectionView", "Home page", metrics("dps.collection.name", "Home"));
        idleAnalytics();

        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT, Config.getPrivacyStatus());
        // The launch did not reset the status to unknown, and the state event that followed it was
        // not recorded.
        assertTrue(calls("Analytics.trackState").isEmpty());
    }
}
