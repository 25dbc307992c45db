package com.elretor.destinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.view.ArticleView;
import com.elretor.destinations.configuration.TestEndpoints;
import com.elretor.destinations.content.MemoryManager;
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

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * J2: the launcher starts CollectionActivity, whose CollectionFragment resolves the publication's
 * top-level content from the delivery server and shows its elements in the pager.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityLaunchTest {

    private FakeEntitlementServer _entitlement;
    private MockWebServer _edge;
    private volatile boolean _edgeAvailable = true;

    @Before
    public void setUp() throws Exception {
        // A device has an ANDROID_ID; analytics sends it with the launch event.
        Settings.Secure.putString(MainApplication.getAppContext().getContentResolver(),
                Settings.Secure.ANDROID_ID, "test-device");
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        _entitlement = new FakeEntitlementServer();
        TestEndpoints.set(graph, "entitlement", _entitlement.endpoint());

        _edge = new MockWebServer();
        _edge.setDispatcher(new DeliveryServer());
        _edge.start();
        String edge = _edge.url("/").toString();
        TestEndpoints.set(graph, "edge", edge.substring(0, edge.length() - 1));
    }

    @After
    public void tearDown() throws Exception {
        _edge.shutdown();
        _entitlement.server.shutdown();
    }

    /**
     * One scenario, because the application keeps the publication in a static once loaded: the
     * first launch finds the delivery server down and shows no collection; the retry (which
     * invalidates the lifecycle windows) loads the top-level collection and shows its focus
     * element and neighbour in the pager; a swipe then moves the focus to the neighbour.
     */
    @Test
    public void launchShowsTopLevelCollectionAfterRetryWhenDeliveryWasDown() throws Exception {
        _edgeAvailable = false;
        CollectionFragment fragment = launch();
        for (int i = 0; i < 100; i++) {
            idle();
        }
        assertNull(fragment.getCollectionContext());
        assertEquals(0, count((ViewGroup) fragment.getView(), ArticleView.class));

        _edgeAvailable = true;
        MainApplication.getApplication().getApplicationGraph().get(MemoryManager.class)
                .onLifecycleWindowsInvalidated();

        CollectionContext context = waitForContext(fragment);
        assertTrue(context.isTopLevelElement());
        assertEquals("top", context.getDisplayedCollection().getName());
        assertEquals("a1", context.getCollectionElementInFocus().getContentElement().getName());
        assertEquals(2, count((ViewGroup) fragment.getView(), ArticleView.class));

        // A swipe to the left through the activity's gesture handling moves the focus to a2.
        swipeLeft((CollectionActivity) fragment.getActivity(), fragment.getView());
        assertEquals("a2", context.getCollectionElementInFocus().getContentElement().getName());
        assertEquals(1, context.getScrollPositionManager().getScrollPosition().getFocusIndex());
    }

    private static void swipeLeft(CollectionActivity activity, View view) throws InterruptedException {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float y = location[1] + view.getHeight() / 2f;
        float startX = location[0] + view.getWidth() * 0.9f;
        long downTime = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, startX, y, 0));
        for (int step = 1; step <= 10; step++) {
            activity.onTouchEvent(MotionEvent.obtain(downTime, downTime + step * 30, MotionEvent.ACTION_MOVE,
                    startX - step * view.getWidth() * 0.08f, y, 0));
        }
        activity.onTouchEvent(MotionEvent.obtain(downTime, downTime + 330, MotionEvent.ACTION_UP,
                startX - view.getWidth() * 0.8f, y, 0));
        for (int i = 0; i < 20; i++) {
            idle();
        }
    }

    private CollectionFragment launch() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, intent).setup().get();
        CollectionFragment fragment = activity.getFocusCollectionFragment();
        assertNotNull(fragment);
        idle();
        return fragment;
    }

    private static CollectionContext waitForContext(CollectionFragment fragment) throws InterruptedException {
        for (int i = 0; i < 500 && fragment.getCollectionContext() == null; i++) {
            idle();
        }
        assertNotNull("collection context", fragment.getCollectionContext());
        idle();
        return fragment.getCollectionContext();
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    private static int count(ViewGroup group, Class<?> type) {
        int count = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (type.isInstance(child)) {
                count++;
            }
            if (child instanceof ViewGroup) {
                count += count((ViewGroup) child, type);
            }
        }
        return count;
    }

    /**
     * The publication "localpub", its top-level view "top" (layout "grid") and one page with the
     * articles a1, a2.
     */
    private class DeliveryServer extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String path = request.getRequestUrl().encodedPath();
            if (!_edgeAvailable) {
                return new MockResponse().setResponseCode(503);
            }
            if (path.equals("/publication/localpub")) {
                return entity("application/vnd.adobe.publication+json; version=1",
                        "{'entityType':'publication','entityId':'urn:localpub','entityName':'localpub',"
                        + "'publicationId':'localpub','title':'Local','version':'1',"
                        + "'_links':{'self':{'href':'/publication/localpub'},"
                        + "'topLevelContentBrowsePage':{'href':'/publication/localpub/view/top',"
                        + "'entityId':'urn:localpub:view:top','entityName':'top'}}}");
            } else if (path.startsWith("/publication/localpub/view/top") && path.endsWith("/elements")) {
                return entity("application/vnd.adobe.viewelements+json; version=2",
                        "{'entityType':'elements','totalNumberOfItems':2,'elements':["
                        + "{'entityType':'article','entityId':'urn:localpub:article:a1','entityName':'a1',"
                        + "'sortValue':'0001','_links':{'self':{'href':'/publication/localpub/article/a1'},'cardTemplate':{'href':'/publication/localpub/cardtemplate/c1','entityName':'c1'}}},"
                        + "{'entityType':'article','entityId':'urn:localpub:article:a2','entityName':'a2',"
                        + "'sortValue':'0002','_links':{'self':{'href':'/publication/localpub/article/a2'},'cardTemplate':{'href':'/publication/localpub/cardtemplate/c1','entityName':'c1'}}}]}");
            } else if (path.startsWith("/publication/localpub/layout/grid")) {
                return entity("application/vnd.adobe.layout+json; version=1",
                        "{'entityType':'layout','entityId':'urn:localpub:layout:grid','entityName':'grid','version':'1',"
                        + "'cellsPerLine':3,'_links':{'self':{'href':'/publication/localpub/layout/grid;version=1'},"
                        + "'cardTemplates':[]}}");
            } else if (path.startsWith("/publication/localpub/view/top")) {
                return entity("application/vnd.adobe.view+json; version=2",
                        "{'entityType':'view','entityId':'urn:localpub:view:top','entityName':'top','version':'1',"
                        + "'openTo':'contentView','_links':{'self':{'href':'/publication/localpub/view/top;version=1'},"
                        + "'elements':{'href':'/publication/localpub/view/top;version=1/elements'},"
                        + "'layout':{'href':'/publication/localpub/layout/grid;version=1','entityId':'urn:localpub:layout:grid',"
                        + "'entityName':'grid','version':'1'}}}");
            }
            return new MockResponse().setResponseCode(404);
        }

        private MockResponse entity(String mime, String json) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            long now = System.currentTimeMillis();
            return new MockResponse().setResponseCode(200)
                    .setHeader("Content-Type", mime)
                    .setHeader("Date", format.format(new Date(now)))
                    .setHeader("x-dps-edgeauth-token", "edge-token")
                    .setHeader("x-dps-edgeauth-scope", "contents")
                    .setHeader("x-dps-edgeauth-expires-at", String.valueOf(now / 1000 + 3600))
                    .setBody(json.replace('\'', '"'));
        }
    }
}
