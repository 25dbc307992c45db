/*
 * Runs real download and entitlement operations from OperationFactory against a local server
 * started through TestEndpoints. It then polls that server's JSON state file until the expected
 * client event appears. Events are matched by code and entity id, then checked for fields such as
 * account id, client id, description and data message. Each operation starts on the graph's
 * BackgroundExecutor, and finish blocks until it ends before any event is looked for.
 */
package com.elretor.destinations.logging;

import static com.elretor.destinations.configuration.StandInContent.element;
import static com.elretor.destinations.configuration.StandInContent.refreshTopLevelView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.configuration.TestEndpoints;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import dagger.ObjectGraph;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/**
 * Download and entitlement paths report client events to the logging service named by the
 * configuration service (here the stand-in, which records them in its state file).
 */
@RunWith(RobolectricTestRunner.class)
public class LoggingServiceTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private Path _content;
    private StandInServer _server;
    /**
     * Application graph shared by setUp, both tests and the helpers; operations, the executor and
     * the endpoint settings all come from it.
     */
    private ObjectGraph _graph;

    @Before
    public void setUp() throws Exception {
        _graph = MainApplication.getApplication().getApplicationGraph();
        _server = TestEndpoints.startStandIn(_graph, _folder.getRoot());
        // The server writes its recorded events to server-state.json in this directory under the
        // same temporary root.
        _content = _folder.getRoot().toPath().resolve("content");
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void articleDownloadReportsItsStartAndCompletion() throws Exception {
        // The "welcome" article downloads successfully, while "premium-report" in the next test is
        // refused.
        CollectionElement element = element(refreshTopLevelView(), "welcome");
        Article article = (Article) element.getContentElement();

        Operation<?> download = _graph.get(OperationFactory.class)
                .createDynamicContentDownloadAndParseOperationBucket(article, element, false);
        download.start(_graph.get(BackgroundExecutor.class));
        assertEquals(OperationState.COMPLETED, finish(download));

        Map<String, Object> started = event("ArticleDownloadStarted", article.getId());
        assertEquals("localpub", started.get("accountId"));
        // Only a non-empty client id is required, since its value is not fixed.
        assertTrue(String.valueOf(started.get("clientId")).length() > 0);
        assertEquals("message=Started download and parse for Article: " + article.getId(), started.get("data"));
        // The completion event only has to exist: event throws if it never appears.
        event("ArticleDownloadCompleted", article.getId());
    }

    @Test
    public void refusedDownloadAndFailedEntitlementRefreshAreReported() throws Exception {
        CollectionElement element = element(refreshTopLevelView(), "premium-report");
        Article article = (Article) element.getContentElement();

        Operation<?> download = _graph.get(OperationFactory.class)
                .createDynamicContentDownloadAndParseOperationBucket(article, element, false);
        download.start(_graph.get(BackgroundExecutor.class));
        // The server refuses this article with status 403. The failure is reported as a
        // DownloadError carrying that code in its data, and as an ArticleDownloadError.
        assertEquals(OperationState.FAILED, finish(download));
        Map<String, Object> refused = event("DownloadError", article.getId());
        assertEquals("errorType=failureResponse", refused.get("description"));
        String data = (String) refused.get("data");
        assertTrue(data, data.startsWith("underlayingReason=RequestFailed message=") && data.contains("ResponseCode: 403"));
        event("ArticleDownloadError", article.getId());

        // The entitlement endpoint is pointed at an address the refresh cannot reach, so it
        // finishes FAILED and reports EntitlementUpdateError.
        TestEndpoints.set(_graph, "entitlement", "http://localhost:1/entitlement");
        assertEquals(OperationState.FAILED, finish(article.refreshEntitlements()));
        assertEquals("message=Error updating entitlements", event("EntitlementUpdateError", article.getId()).get("data"));
    }

    // --------------------------------------------------------------------------------------------

    /** Waits for the stand-in to have recorded the event with this code for this entity. */
    @SuppressWarnings("unchecked")
    private Map<String, Object> event(String code, String entityId) throws Exception {
        Path state = _content.resolve("server-state.json");
        Object seen = null;
        // Up to 250 attempts 20 ms apart, about 5 seconds, before giving up.
        for (int i = 0; i < 250; i++) {
            if (Files.isRegularFile(state)) {
                Map<String, Object> map;
                try {
                    map = new ObjectMapper().readValue(state.toFile(), Map.class);
                } catch (IOException beingReplaced) {
                    map = null;
                }
                if (map != null && map.get("events") != null) {
                    seen = map.get("events");
                    for (Map<String, Object> event : (List<Map<String, Object>>) map.get("events")) {
                        if (code.equals(event.get("code")) && entityId.equals(event.get("entityId"))) {
                            return event;
                        }
                    }
                }
            }
            Thread.sleep(20);
        }
        // The message includes the last events list seen, so a failure shows what was recorded
        // instead.
        throw new AssertionError("No " + code + " event for " + entityId + " in " + seen);
    }

    private static OperationState finish(Operation<?> operation) throws Exception {
        // Blocks until the operation ends, so getState returns its final state.
        operation.waitForCompletion();
        return operation.getState();
    }
}
