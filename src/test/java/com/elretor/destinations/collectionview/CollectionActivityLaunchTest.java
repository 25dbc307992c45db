package com.elretor.destinations.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.elretor.destinations.collectionview.StandInApp.idle;

import android.content.Intent;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.view.ArticleView;
import com.elretor.destinations.configuration.TestEndpoints;
import com.elretor.destinations.content.MemoryManager;

import dagger.ObjectGraph;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/**
 * The launcher starts CollectionActivity, whose CollectionFragment resolves the publication's
 * top-level content from the delivery stand-in (stubs/server) and shows its elements in the pager.
 */
@RunWith(RobolectricTestRunner.class)
public class CollectionActivityLaunchTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInServer _server;
    private ObjectGraph _graph;

    @Before
    public void setUp() throws Exception {
        _graph = MainApplication.getApplication().getApplicationGraph();
        _server = TestEndpoints.startStandIn(_graph, _folder.getRoot());
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    /**
     * One scenario, because the application keeps the publication in a static once loaded: the
     * first launch finds no delivery server and shows no collection; the retry (which invalidates
     * the lifecycle windows) loads the top-level view "top" and shows its first element in focus
     * with the neighbours beside it.
     */
    @Test
    public void launchShowsTopLevelCollectionAfterRetryWhenDeliveryWasDown() throws Exception {
        TestEndpoints.set(_graph, "edge", "http://localhost:1");
        CollectionFragment fragment = launch();
        for (int i = 0; i < 100; i++) {
            idle();
        }
        assertNull(fragment.getCollectionContext());
        assertEquals(0, StandInApp.find(fragment.getView(), ArticleView.class).size());

        TestEndpoints.useStandIn(_graph, _server);
        _graph.get(MemoryManager.class).onLifecycleWindowsInvalidated();

        CollectionContext context = waitForContext(fragment);
        assertTrue(context.isTopLevelElement());
        assertEquals("top", context.getDisplayedCollection().getName());
        assertEquals("welcome", context.getCollectionElementInFocus().getContentElement().getName());
        assertEquals(3, StandInApp.find(fragment.getView(), ArticleView.class).size());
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
}
