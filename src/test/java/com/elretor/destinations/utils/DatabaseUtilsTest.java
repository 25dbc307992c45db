/*
 * setUp stores four articles through the app's EntityFactory: three versions of news with rising
 * published times, the newest a shell, plus one named other. Each test then queries DatabaseUtils
 * against them. storeFlags writes downloadFlags and lastAccessedTime straight into the article
 * table with a raw update. ids() reduces results to their ids in order, so ordering can be
 * asserted.
 */
package com.elretor.destinations.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.vo.ArticleDescriptor;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import dagger.ObjectGraph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * DatabaseUtils' queries over articles stored in the app's database.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUtilsTest {

    private DatabaseUtils _databaseUtils;
    /**
     * The three stored versions of news, published at 1,000,000, 3,000,000 and 5,000,000 ms, the
     * last one a shell.
     */
    private Article _v1, _v2, _v3shell;

    /**
     * The selfHref embeds both name and version, so each version gets its own id; the article the
     * factory returns is persisted before use.
     */
    private Article store(EntityFactory factory, String name, String version, long published, boolean shell) throws Exception {
        ArticleDescriptor desc = new ArticleDescriptor();
        desc.selfHref = "/publication/pub/article/" + name + ";version=" + version;
        desc.entityId = "urn:pub:article:" + name;
        desc.name = name;
        desc.version = version;
        desc.published = new Date(published);
        desc.isShell = shell;
        Article article = factory.getOrCreateArticle(desc);
        article.persist();
        return article;
    }

    private void storeFlags(Article article, int downloadFlags, long lastAccessedTime) throws Exception {
        // The raw UPDATE sets the two columns without going through the entity, with every value
        // passed as a string bind argument.
        Article.getDao().updateRaw("UPDATE `article` SET `downloadFlags` = ?, `lastAccessedTime` = ? WHERE `id` = ?",
                Integer.toString(downloadFlags), Long.toString(lastAccessedTime), article.getId());
    }

    private static List<String> ids(List<? extends DynamicContent> contents) {
        List<String> ids = new ArrayList<>();
        for (DynamicContent content : contents) {
            ids.add(content.getId());
        }
        return ids;
    }

    @Before
    public void setUp() throws Exception {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        _databaseUtils = graph.get(DatabaseUtils.class);
        EntityFactory factory = graph.get(EntityFactory.class);
        _v1 = store(factory, "news", "1", 1_000_000L, false);
        _v2 = store(factory, "news", "2", 3_000_000L, false);
        _v3shell = store(factory, "news", "3", 5_000_000L, true);
        store(factory, "other", "9", 9_000_000L, false);
    }

    @Test
    public void latestByNameIsTheNewestPublishedAndShellsOnlyWhenAllowed() {
        // By default shells are included, so the shell v3 with the latest published time wins;
        // with false it is skipped and v2, at 3,000,000 ms, comes next.
        assertEquals(_v3shell.getId(), _databaseUtils.getLatestArticleByName("news").getId());
        assertEquals(_v2.getId(), _databaseUtils.getLatestArticleByName("news", false).getId());
        // An unknown name gives null rather than an exception.
        assertNull(_databaseUtils.getLatestArticleByName("missing"));

        // The other versions of v2 are v1 and the shell v3; v2 itself and the differently named
        // article are left out.
        List<String> others = ids(_databaseUtils.getOtherVersionDynamicContent(_v2));
        assertEquals(2, others.size());
        assertEquals(true, others.contains(_v1.getId()) && others.contains(_v3shell.getId()));
    }

    @Test
    public void purgeableHaveSomethingDownloadedAndNoPurgeRunningInAccessOrder() throws Exception {
        int manifest = DynamicContent.DownloadPart.MANIFEST_XML.mask;
        int assets = DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS.mask;
        int purging = DynamicContent.DownloadPart.PURGE_IN_PROGRESS.mask;
        // v1 has manifest and assets with access time 200, v2 only the manifest at 100, and v3 is
        // mid-purge at 50.
        storeFlags(_v1, manifest | assets, 200L);
        storeFlags(_v2, manifest, 100L);
        storeFlags(_v3shell, purging, 50L);
        // "other" stays with nothing downloaded

        List<String> purgeable = ids(_databaseUtils.getPurgeableArticles("lastAccessedTime", true));
        // Ascending by lastAccessedTime gives v2 (100) then v1 (200); v3 is excluded because its
        // purge is running, and other because nothing of it is downloaded.
        assertEquals(2, purgeable.size());
        assertEquals(_v2.getId(), purgeable.get(0));
        assertEquals(_v1.getId(), purgeable.get(1));
        // Descending order puts v1, accessed at 200, first.
        assertEquals(_v1.getId(), _databaseUtils.getPurgeableArticles("lastAccessedTime", false).get(0).getId());

        // Only v3 carries the purge-in-progress bit.
        List<String> inProgress = ids(_databaseUtils.getPurgeInProgressArticles("lastAccessedTime", true));
        assertEquals(1, inProgress.size());
        assertEquals(_v3shell.getId(), inProgress.get(0));
    }
}
