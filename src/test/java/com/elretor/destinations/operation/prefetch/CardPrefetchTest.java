/*
 * Signs in, loads the top-level collection from a local content server rooted in a temporary
 * folder, and asks the operation manager for CARD_PREFETCH on two cards. The manager runs the work
 * itself, so the effects are checked by polling the model: the article's manifest becomes
 * downloaded and the archive stops being a shell. Only then is the second page loaded, and a
 * banner card found there must get no prefetch operation at all.
 */
package com.elretor.destinations.operation.prefetch;

import static com.elretor.destinations.configuration.StandInContent.completed;
import static com.elretor.destinations.configuration.StandInContent.element;
import static com.elretor.destinations.configuration.StandInContent.refreshTopLevelView;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.configuration.TestEndpoints;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Card;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationManager;
import com.elretor.destinations.operation.OperationTaskType;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;

import dagger.ObjectGraph;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/**
 * Card prefetch, as a shown card requests it from the app's operation manager, against the
 * stand-in server's sample publication: the card of an article the reader is entitled to gets
 * its manifest, a card of a shell collection gets the collection refreshed, and a banner card gets
 * nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class CardPrefetchTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInServer _server;
    private ObjectGraph _graph;

    @Before
    public void setUp() throws Exception {
        _graph = MainApplication.getApplication().getApplicationGraph();
        // The server serves from the temporary folder and tearDown stops it.
        _server = TestEndpoints.startStandIn(_graph, _folder.getRoot());
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void articleAndShellCollectionCardsArePrefetchedAndBannerCardsAreNot() throws Exception {
        // Prefetch downloads only what the reader is entitled to: the stand-in's reader has the
        // premium report.
        completed(_graph.get(AuthenticationModel.class).signIn("reader@example.com", "reader-password"));
        Collection top = refreshTopLevelView();
        OperationFactory factory = _graph.get(OperationFactory.class);
        OperationManager manager = _graph.get(OperationManager.class);
        final Article premium = (Article) element(top, "premium-report").getContentElement();
        // Refreshed before prefetch, so the reader's entitlement to this article is known when the
        // manifest is fetched.
        completed(premium.refreshEntitlements());
        final Collection archive = (Collection) element(top, "archive").getContentElement();
        // Both start in the opposite state, so the waits below succeed only through prefetch.
        assertFalse(premium.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML));
        assertTrue(archive.isShell());

        for (String name : new String[] {"premium-report", "archive"}) {
            Card card = new Card(element(top, name));
            // The manager decides when the creator's operation runs, so the test has no operation
            // to wait on and polls instead.
            manager.requestOperation(OperationTaskType.CARD_PREFETCH, card, new PrefetchOperationCreator(factory, card), false);
        }
        // Needs both the download flag and a loaded manifest.
        waitFor(() -> premium.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML) && premium.getManifest() != null);
        // The element is looked up again on each poll instead of reusing the earlier archive
        // reference.
        waitFor(() -> !((Collection) element(top, "archive").getContentElement()).isShell());

        // The top view's second page holds its banners.
        Operation<?> more = top.loadMoreElements(top.getLeadingChunk(),
                ISignalingPagedChunk.LoadMoreOption.NEXT);
        // The banner card below is built only after this page has loaded.
        more.waitForCompletion();
        // A banner card yields no operation: create() returns null.
        assertNull(new PrefetchOperationCreator(factory, new Card(element(top, "promo"))).create());
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 polls at 50 ms, about 15 s, then one last check whose result the assertion uses.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
