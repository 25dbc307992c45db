/*
 * Reads a legacy Folio.xml into an ArticleDescriptor with a SAX parser. readArticleFolioXml runs
 * the nested handler over the stream. The handler requires folio as the first element, copies its
 * version, size, layout, orientation and smooth-scrolling attributes into the descriptor, and
 * turns each page tag into a content rendition with an optional thumbnail. The reader then marks
 * the result as legacy, lays the pages out as tiles through ArticleXmlReader.createTiles and gives
 * it an empty overlay list. Parser failures and unchecked exceptions reach the caller as
 * ArticleReaderException, and the stream is closed either way.
 */
package com.elretor.destinations.articlemodel.parser;

import android.net.Uri;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.LayoutType;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.enums.Orientation;
import com.elretor.destinations.model.vo.ArticleDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.inject.Inject;
import javax.inject.Singleton;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the Folio.xml of an article in the legacy folio format into the same ArticleDescriptor
 * shape as the article XML (pages become tiles, laid out as ArticleXmlReader does):
 * <pre>
 * &lt;folio version="1.7" width="1024" height="768" orientation="portrait" layout="vertical" smoothScrolling="false"&gt;
 *   &lt;page href="pages/p1.jpg" type="raster" width="1024" height="1536" thumbnail="pages/p1_t.jpg"/&gt;
 *   &lt;page href="doc.pdf#2" type="pdf" width="612" height="792"/&gt;
 * &lt;/folio&gt;
 * </pre>
 * Stateless, so one instance can be shared through injection.
 */
@Singleton
public class FolioXmlReader {

    @Inject
    public FolioXmlReader() {
    }

    /**
     * @param inFolioXml   the Folio.xml
     * @param root         the directory the article was downloaded to
     * @param requirePages whether a folio without pages fails the read
     * @throws ArticleReaderException when the file cannot be read or is not valid
     */
    public ArticleDescriptor readArticleFolioXml(InputStream inFolioXml, File root, boolean requirePages) throws ArticleReaderException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                // Namespace processing is turned on so SAX reports element local names; if the
                // factory rejects the feature, parsing goes on with its default setting.
                factory.setFeature("http://xml.org/sax/features/namespaces", true);
            } catch (SAXException e) {
                // No-op.
            }
            SAXParser parser = factory.newSAXParser();
            FolioXmlHandler handler = new FolioXmlHandler(Uri.fromFile(root));
            parser.parse(inFolioXml, handler);

            // The descriptor is filled entirely by the handler's callbacks during parse, so it is
            // complete once parse returns.
            ArticleDescriptor articleDescriptor = handler._articleDescriptor;
            // assets is only created when the first page tag is read, so null here means the folio
            // listed no pages; without requirePages such a folio yields an empty tile list.
            if (requirePages && articleDescriptor.assets == null) {
                throw new ArticleReaderException("The folio has no pages");
            }
            articleDescriptor.isLegacyFolioFormat = true;
            // Pages are stacked in folio coordinates. For example, with folio width 1024 and a
            // vertical layout, a 1024x1536 page keeps height 1536 and bounds (0,0,1024,1536); a
            // following 612x792 PDF page gets height round(792*1024/612) = 1325 and bounds
            // (0,1536,1024,2861). A page left with no size throws ArticleReaderException.
            articleDescriptor.tiles = ArticleXmlReader.createTiles(articleDescriptor);
            // Folio.xml carries no overlays, so the list is empty rather than null, matching
            // readArticleXml's result when there is no overlays XML.
            articleDescriptor.overlays = new ArrayList<>();
            return articleDescriptor;
        } catch (ArticleReaderException e) {
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read Folio.xml!");
            throw e;
        } catch (ParserConfigurationException | SAXException | IOException | RuntimeException e) {
            DpsLog.e(DpsLogCategory.CONTENT_PROCESSING, e, "Failed to read Folio.xml");
            throw new ArticleReaderException(e);
        } finally {
            // Runs on success and on every failure, so callers never close the stream themselves.
            AbstractXmlSaxParser.close(inFolioXml);
        }
    }

    /**
     * Fills one ArticleDescriptor while the parser walks the document; _insideFolio records
     * whether the folio root has been opened.
     */
    private static final class FolioXmlHandler extends AbstractXmlSaxParser.BaseHandler {
        private final Uri _rootUri;
        private final ArticleDescriptor _articleDescriptor = new ArticleDescriptor();
        private boolean _insideFolio = false;

        FolioXmlHandler(Uri rootUri) {
            _rootUri = rootUri;
        }

        @Override
        protected void onBeginElement(String localName, Attributes attributes) throws SAXException {
            // Only the very first element can take this branch, so a document whose root is not
            // folio fails at once.
            if (!_insideFolio) {
                if (!localName.equals("folio")) {
                    throw new SAXException("Expected folio tag");
                }
                parseFolioAttributes(attributes);
                _insideFolio = true;
            } else if (localName.equals("page")) {
                // The page is read entirely from its own attributes, and skipTag then leaves out
                // anything nested inside it.
                parsePage(attributes);
                skipTag(localName);
            } else {
                skipTag(localName);
            }
        }

        @Override
        protected void onEndElement(String localName, CharSequence charData) {
            // Any end element that reaches this handler clears the flag.
            _insideFolio = false;
        }

        private void parseFolioAttributes(Attributes attributes) throws SAXException {
            ArticleDescriptor ad = _articleDescriptor;
            ad.formatVersion = safeParseVersion(attributes.getValue("version"), MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION);
            // A version older than the minimum parseable format fails the whole read.
            if (ad.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                throw new SAXException("Folio version is no longer supported.");
            }
            // createTiles scales pages to these dimensions only when both are above zero;
            // otherwise each page keeps its own size.
            ad.dimensions = new Dimension(convertToInt(attributes.getValue("width")), convertToInt(attributes.getValue("height")));
            ad.isSmoothscrolling = convertToBoolean(attributes.getValue("smoothScrolling"));
            String layout = attributes.getValue("layout");
            // A folio without a layout attribute is laid out vertically.
            ad.layoutPolicy = layout != null ? LayoutType.fromString(layout) : LayoutType.VERTICAL;
            String orientation = attributes.getValue("orientation");
            if (orientation != null) {
                // Any value other than "landscape", in any letter case, counts as portrait; a
                // missing attribute leaves the descriptor's own value.
                ad.orientation = "landscape".equalsIgnoreCase(orientation) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
            }
        }

        private void parsePage(Attributes attributes) throws SAXException {
            ContentStackAsset page = new ContentStackAsset();
            // The page tag's href, type, width and height all describe the content rendition.
            page.content = parseRendition(attributes.getValue("href"), attributes);
            String thumbnail = attributes.getValue("thumbnail");
            if (thumbnail != null) {
                // The thumbnail gets no attributes, so it is typed raster and given an empty
                // Dimension; only the content size matters for tiles.
                page.thumbnail = parseRendition(thumbnail, null);
            }
            // Created lazily so that a null list keeps meaning that no page was seen.
            if (_articleDescriptor.assets == null) {
                _articleDescriptor.assets = new ArrayList<>();
            }
            _articleDescriptor.assets.add(page);
        }

        private AssetRendition parseRendition(String href, Attributes attributes) throws SAXException {
            if (href == null) {
                throw new SAXException("Missing href attribute for page");
            }
            AssetRendition rendition = new AssetRendition();
            String type = attributes != null ? attributes.getValue("type") : null;
            // A missing type attribute means a raster page.
            rendition.type = type != null ? AssetType.fromString(type) : AssetType.RASTER;
            rendition.source = href;
            rendition.uri = resolveAssetUri(_rootUri, href);
            // This size is what createTiles scales; a thumbnail, with null attributes, gets an
            // empty Dimension instead.
            rendition.size = attributes != null
                    ? new Dimension(convertToInt(attributes.getValue("width")), convertToInt(attributes.getValue("height")))
                    : new Dimension();
            return rendition;
        }
    }
}
