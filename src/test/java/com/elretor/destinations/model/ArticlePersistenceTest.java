/*
 * Builds Article entities through the app's EntityFactory from hand-filled ArticleDescriptor
 * objects. One test persists an article and reloads it through the ORMLite DAO, checking that
 * column values return but parsed content does not. The other checks that an update refused for a
 * wrong modification key leaves the article readable from another thread.
 */
package com.elretor.destinations.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.model.enums.AccessState;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.model.vo.LinkDescriptor;
import com.elretor.destinations.utils.ModificationKey;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An article written to and read back from the app's ORMLite database.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticlePersistenceTest {

    /**
     * Fills only href, which is all the links below need.
     */
    static LinkDescriptor link(String href) {
        LinkDescriptor link = new LinkDescriptor();
        link.href = href;
        return link;
    }

    @Test
    public void storedArticleReadsBackWithItsColumnsAndNotItsParsedContent() throws Exception {
        ArticleDescriptor desc = new ArticleDescriptor();
        desc.selfHref = "/publication/pub/article/stored;version=4";
        desc.entityId = "urn:pub:article:stored";
        desc.name = "stored";
        desc.version = "4";
        desc.publicationId = "pub";
        desc.title = "Stored";
        desc.accessState = "protected";
        desc.hideFromBrowsePage = true;
        desc.isFitToScreen = true;
        desc.articleText = "Words of the article";
        desc.productIds = Arrays.asList("p1", "p2");
        desc.links = new HashMap<>();
        // The "folio", "contentUrl" and "productIds" links become the manifest, content and
        // product-id hrefs that are checked after loading.
        desc.links.put("folio", link("/a/stored/contents/manifest.xml"));
        desc.links.put("contentUrl", link("/a/stored/contents"));
        desc.links.put("productIds", link("/a/stored/productIds"));

        Article article = MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class)
                .getOrCreateArticle(desc);
        article.persist();

        // Clearing the DAO's object cache makes queryForId build a new object from the stored row;
        // otherwise the cached instance could come back and assertNotSame would fail.
        Article.getDao().clearObjectCache();
        // The id is "Article::::" followed by the selfHref set above.
        Article loaded = Article.getDao().queryForId("Article::::/publication/pub/article/stored;version=4");

        assertNotSame(article, loaded);
        assertEquals("urn:pub:article:stored", loaded.getEntityId());
        assertEquals("4", loaded.getVersion());
        assertEquals("Stored", loaded.getTitle());
        assertEquals(AccessState.PROTECTED, loaded.getAccessState());
        assertTrue(loaded.hideFromBrowsePage());
        assertTrue(loaded.isFitToScreen());
        assertFalse(loaded.isLegacyFolioFormat());
        assertEquals("Words of the article", loaded.getArticleText());
        assertEquals(Arrays.asList("p1", "p2"), loaded.getProductIds());
        assertEquals("/a/stored/contents/manifest.xml", loaded.getManifestHref());
        assertEquals("/a/stored/contents", loaded.getContentHref());
        assertEquals("/a/stored/productIds", loaded.getProductIdsHref());
        // The local storage id must survive the round trip, so a reloaded article refers to the
        // same stored content.
        assertEquals(article.getLocalStorageId(), loaded.getLocalStorageId());
        // The tiles come from the article XML and are parsed again after a restart.
        assertTrue(loaded.getTiles().isEmpty());
        assertFalse(loaded.isParsed());
    }

    @Test
    public void anUpdateRefusedForAWrongKeyLeavesTheArticleReadable() throws Exception {
        ArticleDescriptor desc = new ArticleDescriptor();
        desc.selfHref = "/publication/pub/article/locked;version=1";
        desc.entityId = "urn:pub:article:locked";
        desc.name = "locked";
        desc.title = "Locked";
        Article article = MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class)
                .getOrCreateArticle(desc);

        // The catch lets the test go on whether or not updateWith throws; only the article's state
        // afterwards is checked.
        try {
            article.updateWith(new ModificationKey(), this, desc, false);
        } catch (IllegalArgumentException expected) {
        }

        // getTitle runs on another thread with a 10-second limit, so a lock left held by the
        // refused update would end as a TimeoutException instead of hanging the test.
        assertEquals("Locked", Executors.newSingleThreadExecutor().submit(article::getTitle).get(10, TimeUnit.SECONDS));
    }
}
