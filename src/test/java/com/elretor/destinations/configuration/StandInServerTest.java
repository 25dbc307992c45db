/*
 * Runs the app's own refresh, download and sign-in code against a StandInServer serving a copy of
 * the sample publication in a temporary folder, with endpoints taken from its configuration
 * service. One test refreshes the publication, its top-level view and an article, and checks their
 * data. Another downloads an article and compares every file byte for byte with the source, then
 * checks that a shared resource's update check reports no change until its file becomes newer. A
 * third shows a protected article refused with 403 until the right user signs in and its
 * entitlements are refreshed. The download and updateCheck helpers start operations on the graph's
 * BackgroundExecutor and return at once; callers wait with completed or finish.
 */
package com.elretor.destinations.configuration;

import static com.elretor.destinations.configuration.StandInContent.completed;
import static com.elretor.destinations.configuration.StandInContent.element;
import static com.elretor.destinations.configuration.StandInContent.refreshTopLevelView;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.entitlement.EntitlementException;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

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
 * The app against the stand-in server (stubs/server) serving a copy of the sample publication:
 * endpoints from its configuration service, then the app's own refresh and download operations
 * and sign-in through the application graph.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServerTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    /**
     * This is the content folder the server reads; tests take their expected bytes from it and
     * change files in it.
     */
    private Path _content;
    private StandInServer _server;
    private ObjectGraph _graph;

    @Before
    public void setUp() throws Exception {
        _graph = MainApplication.getApplication().getApplicationGraph();
        // The app asks the configuration service named in its settings; here it is the stand-in's.
        _server = TestEndpoints.startStandIn(_graph, _folder.getRoot());
        // This is the same "content" subfolder name that StandInContent.copy writes to.
        _content = _folder.getRoot().toPath().resolve("content");
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    @Test
    public void publicationViewAndArticleAreRefreshedFromTheStandIn() throws Exception {
        Collection top = refreshTopLevelView();

        assertEquals("/publication/localpub/search{?q}", MainApplication.getPublication().getCurrent().getSearchHref());
        assertEquals("Home", top.getTitle());
        // The names are expected in the leading chunk's order.
        assertEquals(Arrays.asList("welcome", "city-guide", "premium-report", "archive"), names(top));
        Article welcome = (Article) element(top, "welcome").getContentElement();
        // The article's title and keywords are checked only after its own refresh has completed.
        completed(welcome.refresh());
        assertEquals("Welcome", welcome.getTitle());
        assertEquals(Arrays.asList("welcome", "sample"), welcome.getKeywords());
    }

    @Test
    public void articleManifestFilesAndSharedResourcesArePlacedAndAnUnchangedSharedResourceIs304() throws Exception {
        Collection top = refreshTopLevelView();
        CollectionElement element = element(top, "welcome");
        Article article = (Article) element.getContentElement();

        completed(download(article, element));

        Path source = _content.resolve("articles/welcome/contents");
        for (String file : new String[] {"index.html", "css/style.css", "images/hero.png"}) {
            assertArrayEquals(file, Files.readAllBytes(source.resolve(file)), Files.readAllBytes(new File(article.getRoot(), file).toPath()));
        }
        assertTrue(new File(article.getRoot(), "manifest.xml").isFile());
        // The article's first shared resource is followed through the version the download placed
        // on disk.
        UnversionedReference<SharedResource> shared = article.getSharedResources().get(0).getSharedResource();
        assertArrayEquals(Files.readAllBytes(_content.resolve("shared/common/common.css")),
                Files.readAllBytes(new File(shared.getLatest().getRoot(), "common.css").toPath()));

        completed(updateCheck(shared, top));
        // The first update check sees the shared file unchanged, so no auto-update is wanted.
        assertFalse("not modified (304)", shared.shouldTryAutoUpdate());

        Path css = _content.resolve("shared/common/common.css");
        Files.write(css, "body { background: #000000; }\n".getBytes("UTF-8"));
        // The modification time is set five seconds ahead so the server sees the file as newer
        // than at the first check and answers 200.
        Files.setLastModifiedTime(css, FileTime.fromMillis(System.currentTimeMillis() + 5000));
        completed(updateCheck(shared, top));
        assertTrue("modified (200)", shared.shouldTryAutoUpdate());
    }

    @Test
    public void protectedArticleIsDownloadedOnlyAfterSigningInAsAUserWhoHasIt() throws Exception {
        Collection top = refreshTopLevelView();
        CollectionElement element = element(top, "premium-report");
        Article article = (Article) element.getContentElement();
        AuthenticationModel authentication = _graph.get(AuthenticationModel.class);

        Operation<?> refused = download(article, element);
        // finish is used instead of completed because this download is expected to fail.
        assertEquals(OperationState.FAILED, finish(refused));
        // The refusal surfaces as a DistributionException that carries the HTTP status.
        assertEquals(403, ((DistributionException) refused.getThrowable()).getResponseCode());
        // The refused download leaves no index.html behind.
        assertFalse(new File(article.getRoot(), "index.html").exists());

        Operation<?> wrong = authentication.signIn("reader@example.com", "wrong-password");
        assertEquals(OperationState.FAILED, finish(wrong));
        // The wrong password surfaces as an EntitlementException with INVALID_CREDENTIALS, and the
        // reader stays signed out.
        assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, ((EntitlementException) wrong.getThrowable()).getErrorCode());
        assertFalse(authentication.isSignedIn());

        completed(authentication.signIn("reader@example.com", "reader-password"));
        assertTrue(authentication.isSignedIn());
        // As before an article is shown, its entitlement is asked for.
        completed(article.refreshEntitlements());
        assertTrue(article.isEntitled());
        completed(download(article, element));
        assertArrayEquals(Files.readAllBytes(_content.resolve("articles/premium-report/contents/index.html")),
                Files.readAllBytes(new File(article.getRoot(), "index.html").toPath()));
    }

    // --------------------------------------------------------------------------------------------

    /**
     * Refreshes the publication, then its top-level view with its elements, layout and card
     * templates, as the app does at start.
     */

    private Operation<?> download(Article article, CollectionElement element) throws Exception {
        // The download-and-parse bucket is started with its flag false and returned unfinished, so
        // callers must wait on it themselves.
        Operation<?> operation = _graph.get(OperationFactory.class).createDynamicContentDownloadAndParseOperationBucket(article, element, false);
        operation.start(_graph.get(BackgroundExecutor.class));
        return operation;
    }

    private Operation<?> updateCheck(UnversionedReference<SharedResource> shared, Collection collection) throws Exception {
        // The update check is started on the background executor and returned unfinished, like
        // download.
        Operation<?> operation = _graph.get(OperationFactory.class).createSharedResourceUpdateCheckOperation(shared, collection);
        operation.start(_graph.get(BackgroundExecutor.class));
        return operation;
    }

    /**
     * Lists element names in the order of the collection's leading chunk.
     */
    private static List<String> names(Collection collection) {
        List<String> names = new ArrayList<>();
        for (CollectionElement element : collection.getLeadingChunk().getElements()) {
            names.add(element.getContentElement().getName());
        }
        return names;
    }

    /**
     * Unlike completed, this waits and returns the final state without failing, so a failure the
     * test expects can be asserted.
     */
    private static OperationState finish(Operation<?> operation) throws Exception {
        operation.waitForCompletion();
        return operation.getState();
    }
}
