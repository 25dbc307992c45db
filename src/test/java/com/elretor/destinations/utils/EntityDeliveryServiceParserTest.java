/*
 * setUp takes the parser and EntityFactory from the application graph. Each test feeds the parser
 * a JSON document built with json() and checks the descriptor fields and links it yields. Where
 * relevant, the factory then turns the descriptor into an entity. Link objects keep their href,
 * plus any extra keys in otherData, which is how shell descriptors for linked layouts and card
 * templates are reached. The last tests cover malformed input, which must raise
 * EntityDeliveryServiceParserException, and turning an edge-auth expiry into a local timestamp and
 * duration.
 */
package com.elretor.destinations.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.CardTemplate;
import com.elretor.destinations.model.Layout;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.enums.AccessState;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.model.vo.CardTemplateDescriptor;
import com.elretor.destinations.model.vo.CollectionDescriptor;
import com.elretor.destinations.model.vo.ElementsDescriptor;
import com.elretor.destinations.model.vo.LayoutDescriptor;
import com.elretor.destinations.model.vo.PublicationDescriptor;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import dagger.ObjectGraph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Delivery service documents parsed into descriptors, and the descriptors made into entities by
 * the app's EntityFactory.
 */
@RunWith(RobolectricTestRunner.class)
public class EntityDeliveryServiceParserTest {

    private EntityDeliveryServiceParser _parser;
    private EntityFactory _factory;

    static InputStream json(String text) {
        // Swapping single quotes for double quotes lets documents be written without escapes
        // inside Java strings; as a result no document here can contain a literal apostrophe.
        return new ByteArrayInputStream(text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    @Before
    public void setUp() throws Exception {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();
        _parser = graph.get(EntityDeliveryServiceParser.class);
        _factory = graph.get(EntityFactory.class);
    }

    @Test
    public void publicationGetsItsLinksAndItsTopLevelViewFromTheLink() throws Exception {
        PublicationDescriptor desc = _parser.parsePublication(json("{'entityType':'publication','entityId':'urn:pub',"
                + "'entityName':'pub','publicationId':'pub','title':'Local','searchEnabled':true,"
                + "'_links':{'self':{'href':'/publication/pub'},"
                + "'getEntity':{'href':'/publication/pub/{entityType}/{entityName}'},'search':{'href':'/s{?q}'},"
                + "'registerDeviceForPushNotifications':{'href':'http://h/push'},'getArticleProductIds':{'href':'/p/{entityName}'},"
                + "'topLevelContentBrowsePage':{'href':'/publication/pub/view/top','entityId':'urn:pub:view:top','entityName':'top'}}}"));

        assertEquals("/publication/pub", desc.selfHref);
        assertEquals(Boolean.TRUE, desc.searchEnabled);
        // A full publication document parses as non-shell.
        assertEquals(Boolean.FALSE, desc.isShell);

        Publication publication = _factory.getOrCreatePublication(desc);
        // The entity id is the type name, four colons, then the selfHref.
        assertEquals("Publication::::/publication/pub", publication.getId());
        assertEquals("/publication/pub/{entityType}/{entityName}", publication.getGetEntityHref());
        // The top-level content is built from the topLevelContentBrowsePage link's entityId, with
        // no separate document for the view.
        assertEquals("urn:pub:view:top", publication.getTopLevelContent().getContentElement().getEntityId());
    }

    @Test
    public void collectionAndItsElementsPageGiveTypedElementsAndAShellLayout() throws Exception {
        // version and maxSize come straight from the document, with maxSize kept as an Integer.
        CollectionDescriptor collection = _parser.parseCollection(json("{'entityType':'view','entityId':'urn:pub:view:top',"
                + "'entityName':'top','version':'7','openTo':'browsePage','maxSize':100,"
                + "'_links':{'self':{'href':'/v/top;version=7'},'elements':{'href':'/v/top;version=7/elements?page=0'},"
                + "'layout':{'href':'/l/grid;version=2','entityId':'urn:pub:layout:grid','entityName':'grid','version':'2'}}}"));
        assertEquals("7", collection.version);
        assertEquals(Integer.valueOf(100), collection.maxSize);

        // A link alone yields a shell layout descriptor holding the link's href, entityName and
        // version.
        LayoutDescriptor layout = _parser.linkToLayoutDescriptor(collection.links.get("layout"));
        assertTrue(layout.isShell);
        assertEquals("/l/grid;version=2", layout.selfHref);
        assertEquals("grid", layout.name);
        assertEquals("2", layout.version);

        ElementsDescriptor page = _parser.parseElements(json("{'entityType':'elements','totalNumberOfItems':2,'elements':["
                + "{'entityType':'article','entityId':'urn:pub:article:a1','entityName':'a1','sortValue':'0001',"
                + "'_links':{'self':{'href':'/a/a1'},'cardTemplate':{'href':'/c/c1','entityName':'c1'}}},"
                + "{'entityId':'urn:pub:view:sub','entityName':'sub','isShell':true,'sortValue':'0002',"
                + "'_links':{'self':{'href':'/v/sub'},'cardTemplate':{'href':'/c/c1','entityName':'c1'}}},"
                + "{'entityType':'unknownThing','sortValue':'0003'}],"
                + "'_links':{'next':{'href':'/v/top;version=7/elements?page=1'}}}"));

        // totalNumberOfItems is copied as given; the unknownThing entry is dropped, so two of the
        // three entries remain.
        assertEquals(Integer.valueOf(2), page.totalNumberOfItems);
        assertEquals(2, page.elements.size());
        assertTrue(page.elements.get(0) instanceof ArticleDescriptor);
        // Extra keys on a link, here entityName, are kept in otherData.
        assertEquals("c1", page.elements.get(0).links.get("cardTemplate").otherData.get("entityName"));
        // typed from the third segment of the entityId
        assertTrue(page.elements.get(1) instanceof CollectionDescriptor);
        assertEquals(Boolean.TRUE, page.elements.get(1).isShell);
        assertEquals("0002", page.elements.get(1).sortValue);
        // The next link is kept for fetching the following page.
        assertEquals("/v/top;version=7/elements?page=1", page.links.get("next").href);
    }

    @Test
    public void articleBecomesAnArticleWithItsLinksAndFlags() throws Exception {
        ArticleDescriptor desc = _parser.parseArticle(json("{'entityType':'article','entityId':'urn:pub:article:a1',"
                + "'entityName':'a1','version':'3','title':'First','abstract':'Long','accessState':'metered',"
                + "'hideFromBrowsePage':true,'productIds':['p1','p2'],'published':'2024-01-02T00:00:00Z',"
                + "'_links':{'self':{'href':'/a/a1;version=3'},'contentUrl':{'href':'/a/a1;version=3/contents'},"
                + "'folio':{'href':'/a/a1;version=3/contents/manifest.xml'},'productIds':{'href':'/a/a1/productIds'},"
                + "'thumbnail':{'href':'/a/a1/images/thumbnail','width':1200,'height':'800',"
                + "'downSamples':{'256':'/a/a1/images/thumbnail/256'}}}}"));

        // The document's abstract field lands in longAbstract.
        assertEquals("Long", desc.longAbstract);
        // The ISO timestamp with Z becomes epoch milliseconds in UTC.
        assertEquals(1704153600000L, desc.published.getTime());
        // The numeric width is kept in otherData as its string form.
        assertEquals("1200", desc.links.get("thumbnail").otherData.get("width"));
        // downSamples keys are parsed to integers, so the 256 entry is looked up by number.
        assertEquals("/a/a1/images/thumbnail/256", desc.links.get("thumbnail").downSamplesDescriptor.downSamples.get(256));

        Article article = _factory.getOrCreateArticle(desc);
        // Article ids follow the publication pattern: type name, four colons, selfHref.
        assertEquals("Article::::/a/a1;version=3", article.getId());
        // The lower-case accessState string maps to its enum constant.
        assertEquals(AccessState.METERED, article.getAccessState());
        assertTrue(article.hideFromBrowsePage());
        assertEquals("/a/a1;version=3/contents", article.getContentHref());
        assertEquals("/a/a1;version=3/contents/manifest.xml", article.getManifestHref());
        assertEquals("/a/a1/productIds", article.getProductIdsHref());
        // Both productIds array entries are kept, separate from the productIds link href.
        assertEquals(2, article.getProductIds().size());
        assertEquals("/a/a1/images/thumbnail", article.getDynamicThumbnailHref().getDefaultHref());
        // None of the article's contents has been parsed yet, so it has no tiles.
        assertFalse(article.isParsed());
        assertTrue(article.getTiles().isEmpty());
    }

    @Test
    public void cardTemplateAndALayoutListingItAsAShell() throws Exception {
        CardTemplateDescriptor desc = _parser.parseCardTemplate(json("{'entityType':'cardTemplate','entityId':'urn:pub:cardtemplate:c1',"
                + "'entityName':'c1','version':'1','width':2,'height':1,'layout':'image-left','backgroundColor':'#80FF0000',"
                + "'borders':{'top':{'stroke':'2dip','color':'#00FF00'}},'margins':{'left':'4dip'},"
                + "'metadataGroup':{'align':'bottom','field1':{'text':'{{title}}','align':'center','fontColor':'#FF0000FF'},'field3':null},"
                + "'_links':{'self':{'href':'/c/c1;version=1'}}}"));

        CardTemplate template = _factory.getOrCreateCardTemplate(desc);
        assertEquals(2, template.getWidth());
        assertEquals(CardTemplate.CardBlueprint.IMAGE_ON_LEFT, template.getBlueprint());
        // The #AARRGGBB string keeps its alpha of 0x80 in the packed int.
        assertEquals(0x80FF0000, template.getBackgroundColor());
        assertEquals("2dip", template.getBorder(CardTemplate.Layout.TOP).stroke);
        // A six-digit colour gets a fully opaque alpha, so #00FF00 becomes 0xFF00FF00.
        assertEquals(0xFF00FF00, template.getBorder(CardTemplate.Layout.TOP).color);
        assertEquals("4dip", template.getMargin(CardTemplate.Layout.LEFT));
        // A margin missing from the document falls back to 0dip.
        assertEquals("0dip", template.getMargin(CardTemplate.Layout.RIGHT));
        assertEquals(CardTemplate.GroupAlignment.BOTTOM, template.getMetadataGroup().align);
        assertEquals("{{title}}", template.getMetadataGroup().field1.text);
        assertEquals(CardTemplate.TextAlignment.CENTER, template.getMetadataGroup().field1.align);
        // A field given as null stays null.
        assertNull(template.getMetadataGroup().field3);

        LayoutDescriptor layoutDesc = _parser.parseLayout(json("{'entityType':'layout','entityName':'grid','cellsPerLine':3,"
                + "'_links':{'self':{'href':'/l/grid'},'cardTemplates':[{'href':'/c/c1;version=1','entityName':'c1','version':'1'}]}}"));
        Layout layout = _factory.getOrCreateLayout(layoutDesc);
        // cellsPerLine in the document is read back as cells per row.
        assertEquals(3, layout.getCellsPerRow());
        // Each entry of the cardTemplates link array becomes a shell CardTemplateDescriptor,
        // stored in otherData under the same key.
        CardTemplateDescriptor shell = (CardTemplateDescriptor) ((java.util.List<?>) layoutDesc.links.get("cardTemplates")
                .otherData.get("cardTemplates")).get(0);
        assertTrue(shell.isShell);
        assertEquals("/c/c1;version=1", shell.selfHref);
        assertEquals("c1", shell.name);
    }

    @Test
    public void malformedOrMistypedDocumentsFailWithTheParserException() {
        String[] documents = {
                "{'entityType':'article','entityName':'a1'",          // truncated
                "['not','an','object']",                                // not an object
                "{'entityType':'elements','elements':{'a':1}}",         // elements not an array
                "{'entityName':'a1','published':'yesterday'}",          // bad date
                "{'entityName':'c1','backgroundColor':'red'}",          // bad colour
        };
        for (String document : documents) {
            try {
                // The parser is chosen by a substring of the document: the elements one goes to
                // parseElements, the colour one to parseCardTemplate, and the rest to
                // parseArticle.
                if (document.contains("elements")) {
                    _parser.parseElements(json(document));
                } else if (document.contains("backgroundColor")) {
                    _parser.parseCardTemplate(json(document));
                } else {
                    _parser.parseArticle(json(document));
                }
                // fail throws an AssertionError, which the catch below does not take, so a
                // document that parses fails the test.
                fail("Parsed a malformed document: " + document);
            } catch (EntityDeliveryServiceParserException expected) {
                // expected
            }
        }
    }

    @Test
    public void edgeAuthExpiryIsTurnedIntoALocalWindowDespiteClockSkew() {
        ArticleDescriptor desc = new ArticleDescriptor();
        // The server's clock is 100 s ahead; its token expires 600 s after its own "now".
        desc.edgeAuthTokenExpiration = 2_000_700L;
        // Local now is 2,000,000,000 ms and server now is 2,000,100,000 ms. The timestamp is
        // therefore local now in seconds, 2,000,000. The duration is 2,000,700 minus the server's
        // 2,000,100, which is 600.
        _parser.convertEdgeAuthTokenExpirationToTimestampAndDuration(desc, 2_000_000_000L, 2_000_100_000L);
        assertEquals(Long.valueOf(2_000_000L), desc.edgeAuthTokenTimestamp);
        assertEquals(Long.valueOf(600L), desc.edgeAuthTokenDuration);

        ArticleDescriptor noExpiry = new ArticleDescriptor();
        _parser.convertEdgeAuthTokenExpirationToTimestampAndDuration(noExpiry, 2_000_000_000L, 2_000_100_000L);
        // With no expiry set, nothing is derived and the timestamp stays null.
        assertNull(noExpiry.edgeAuthTokenTimestamp);
    }
}
