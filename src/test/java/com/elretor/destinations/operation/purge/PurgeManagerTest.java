/*
 * Drives PurgeManager in two ways. The first downloads the welcome article through the app's
 * download bucket from a local content server, reports a disk-full failure, and polls until the
 * article's index and its shared stylesheet are deleted. The second writes CachePurgeThreshold and
 * CachePurgeAmount straight into SettingsService's private map by reflection and builds fresh
 * managers from them. It stores articles with chosen access times and folder sizes, and a
 * purge-operation blocker held by the test keeps purging off until sizes and blockers are
 * registered.
 */
package com.elretor.destinations.operation.purge;

import static com.elretor.destinations.configuration.StandInContent.completed;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.configuration.TestEndpoints;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.Map;

import dagger.ObjectGraph;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/**
 * The purge manager counts what downloads leave on disk and purges it when space runs out
 * or the cache grows past its threshold: least recently used first, down to the lower mark,
 * never what is viewed or pinned.
 */
@RunWith(RobolectricTestRunner.class)
public class PurgeManagerTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private ObjectGraph _graph;

    @Before
    public void setUp() {
        _graph = MainApplication.getApplication().getApplicationGraph();
    }

    @Test
    public void aDownloadedArticleAndItsSharedResourceArePurgedWhenTheDiskIsFull() throws Exception {
        // Stopped in finally as soon as the download ends; the purge that follows needs no server.
        StandInServer server = TestEndpoints.startStandIn(_graph, _folder.getRoot());
        Article article;
        try {
            // The publication is refreshed before its top-level content is read, and that
            // collection before its elements are searched.
            completed(MainApplication.getPublication().getCurrent().refresh());
            CollectionElement top = MainApplication.getPublication().getCurrent().getTopLevelContent();
            completed(((Collection) top.getContentElement()).refresh());
            CollectionElement element = welcome((Collection) top.getContentElement());
            article = (Article) element.getContentElement();
            Operation<?> download = _graph.get(OperationFactory.class)
                    .createDynamicContentDownloadAndParseOperationBucket(article, element, false);
            // Runs on the graph's BackgroundExecutor, and completed() blocks until it ends.
            download.start(_graph.get(BackgroundExecutor.class));
            completed(download);
        } finally {
            server.stop();
        }
        File index = new File(article.getRoot(), "index.html");
        // Latest version of the article's first shared resource, whose folder holds common.css.
        SharedResource shared = article.getSharedResources().get(0).getSharedResource().getLatest();
        File css = new File(shared.getRoot(), "common.css");
        assertTrue(index.isFile() && css.isFile());

        // The deletions are checked by polling afterwards, not at once.
        _graph.get(PurgeManager.class).onDiskFullFailure();

        waitUntilGone(index);
        waitUntilGone(css);
        assertTrue(article.isDownloaded(DynamicContent.DownloadPart.NOTHING));
    }

    @Test
    public void pastTheThresholdTheOldestUnblockedArePurgedDownToTheLowerMark() throws Exception {
        SettingsService settings = _graph.get(SettingsService.class);
        // Opens the private _settings map so the test can set purge values directly.
        Field field = SettingsService.class.getDeclaredField("_settings");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> values = (Map<String, Object>) field.get(settings);

        // An amount of 4000 above a threshold of 3500 must make the constructor throw
        // IllegalStateException.
        values.put("CachePurgeThreshold", "3500");
        values.put("CachePurgeAmount", "4000");
        try {
            newPurgeManager(settings);
            fail("a purge amount above the threshold was accepted");
        } catch (IllegalStateException expected) {
        }

        // Each holds 1000 bytes, except the pinned one (5000).
        Article viewed = article("viewed", 500, 1000);
        Article oldest = article("oldest", 1000, 1000);
        Article older = article("older", 2000, 1000);
        Article newest = article("newest", 3000, 1000);
        Article pinned = article("pinned", 100, 5000);

        // 1500 is below the threshold, and 3500 - 1500 = 2000 is the lower mark the later comment
        // names.
        values.put("CachePurgeAmount", "1500");
        PurgeManager manager = newPurgeManager(settings);
        // While the test is registered as a blocker no purge runs, so sizes and blockers are all
        // in place before the purge starts.
        manager.addPurgeOperationBlocker(this);
        for (Article article : new Article[] {viewed, oldest, older, newest}) {
            // pinned is never passed here, so its 5000 bytes are not counted.
            manager.updatePurgeableSize(article);
        }
        // viewed is protected even though its time, 500, is older than oldest's 1000.
        manager.registerPurgeBlocker(viewed, "viewer", false);
        manager.registerPurgeBlocker(pinned, "collection", true);
        // 4000 bytes counted (pinned content is not) > 3500: purge down to 2000.
        manager.removePurgeOperationBlocker(this);

        // Among unblocked articles the oldest go first: oldest (1000) brings 4000 down to 3000,
        // older (2000) brings it to 2000, the mark, so newest (3000) stays.
        waitUntilGone(older.getRoot());
        // Extra 300 ms so a purge that went past the mark would show in the checks below.
        Thread.sleep(300);
        assertFalse(oldest.getRoot().exists());
        assertTrue(newest.getRoot().exists());
        assertTrue(viewed.getRoot().exists());
        assertTrue(pinned.getRoot().exists());
    }

    // --------------------------------------------------------------------------------------------

    private PurgeManager newPurgeManager(SettingsService settings) {
        return new PurgeManager(settings, _graph.get(BackgroundExecutor.class), _graph.get(OperationFactory.class),
                new FileUtils(), _graph.get(DatabaseUtils.class));
    }

    /** A stored article last accessed at the given time, with that many bytes in its folder. */
    private Article article(String name, long lastAccessedTime, int bytes) throws Exception {
        ArticleDescriptor desc = new ArticleDescriptor();
        desc.selfHref = "/publication/localpub/article/" + name + ";version=1";
        desc.entityId = "urn:localpub:article:" + name;
        desc.name = name;
        desc.version = "1";
        desc.published = new Date(1000L);
        Article stored = _graph.get(EntityFactory.class).getOrCreateArticle(desc);
        stored.persist();
        // The time is set as it is found in the database after an earlier run.
        Article.getDao().updateRaw("UPDATE `article` SET `lastAccessedTime` = ? WHERE `id` = ?",
                Long.toString(lastAccessedTime), stored.getId());
        // Clearing the DAO cache makes the reload read the raw update instead of the cached
        // object.
        Article.getDao().clearObjectCache();
        Article article = Article.getDao().queryForId(stored.getId());
        assertEquals(lastAccessedTime, article.getLastAccessedTime());
        File root = article.getRoot();
        // mkdirs must create the folder, so it must not exist yet.
        assertTrue(root.mkdirs());
        // A zero-filled file of the given size gives the folder that many bytes.
        Files.write(new File(root, "data.bin").toPath(), new byte[bytes]);
        return article;
    }

    private static CollectionElement welcome(Collection top) {
        // Searches only the leading chunk of elements.
        for (CollectionElement element : top.getLeadingChunk().getElements()) {
            if (element.getContentElement().getName().equals("welcome")) {
                return element;
            }
        }
        throw new AssertionError("No welcome article");
    }

    private static void waitUntilGone(File file) throws InterruptedException {
        // At most 250 polls at 20 ms, about 5 s.
        for (int i = 0; i < 250 && file.exists(); i++) {
            Thread.sleep(20);
        }
        assertFalse(file + " not purged", file.exists());
    }
}
