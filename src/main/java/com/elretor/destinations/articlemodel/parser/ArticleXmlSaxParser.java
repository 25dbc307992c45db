/*
 * Parses an article manifest with SAX into an ArticleDescriptor and collects one ContentStackAsset
 * per page. The handler's state follows the nesting article, content, page and rendition.
 * Unexpected children of article and content are skipped through skipTag, while a root other than
 * article, or anything but a rendition inside a page, stops the parse. Rendition hrefs are
 * resolved against the caller's root URI. The stream is closed on every path, and configuration,
 * SAX and I/O failures come back as ArticleReaderException.
 */
package com.elretor.destinations.articlemodel.parser;

import android.net.Uri;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.LayoutType;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

final class ArticleXmlSaxParser extends AbstractXmlSaxParser {
    /**
     * The handler compares localName, which SAX fills in only when namespace processing is on; if
     * the feature cannot be set, the parser's default is kept.
     */
    private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            factory.setFeature("http://xml.org/sax/features/namespaces", true);
        } catch (SAXException e) {
            // No-op.
        }
        return factory.newSAXParser();
    }

    private static final class ArticleXmlHandler extends BaseHandler {
        /**
         * Base URI against which each rendition href is resolved.
         */
        private Uri _rootUri = null;
        /**
         * Descriptor being filled; the constructor replaces this initial value, using the caller's
         * descriptor when one is given.
         */
        private ArticleDescriptor _articleDescriptor = new ArticleDescriptor();
        private State _state = State.WANT_ARTICLE_TAG;
        /**
         * Page being built; set when a page starts and cleared once the page is stored.
         */
        private ContentStackAsset _asset;

        /**
         * Each start tag moves one level in and each end tag moves one level back out.
         */
        private static enum State {
            WANT_ARTICLE_TAG,
            INSIDE_ARTICLE_TAG,
            INSIDE_CONTENT_TAG,
            INSIDE_PAGE_TAG,
            INSIDE_RENDITION_TAG,
        }

        ArticleXmlHandler(Uri rootUri, ArticleDescriptor articleDescriptor) {
            this._rootUri = rootUri;
            this._articleDescriptor = articleDescriptor != null ? articleDescriptor : new ArticleDescriptor();
        }

        /**
         * Stops with SAXException when the version is below
         * MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION. layout is kept only when present, and
         * a missing width or height reads as 0.
         */
        private static void parseArticleAttributes(Attributes attributes,
                                                   ArticleDescriptor ad) throws SAXException {
            ad.formatVersion = Version.fromString(attributes.getValue("version"));

            if (ad.formatVersion.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                throw new SAXException("Manifest version is no longer supported.");
            }
            ad.isSmoothscrolling = convertToBoolean(attributes.getValue("smoothScrolling"));

            String layoutPolicyString = attributes.getValue("layout");
            if (layoutPolicyString != null) {
                ad.layoutPolicy = LayoutType.fromString(layoutPolicyString);
            }

            int width = convertToInt(attributes.getValue("width"));
            int height = convertToInt(attributes.getValue("height"));
            ad.dimensions = new Dimension(width, height);
        }

        /**
         * Builds one rendition and files it under its role on the current page; a missing href, or
         * a second rendition with the same role on one page, throws SAXException.
         */
        private void parseRenditionAttributes(Attributes attributes) throws SAXException {
            if (_asset == null) {
                throw new UnsupportedOperationException("Cannot parse <assetRendition> attributes without current asset");
            }

            AssetRendition rendition = new AssetRendition();
            // An unknown type makes AssetType.fromString throw IllegalArgumentException, which is
            // not a SAXException.
            rendition.type = AssetType.fromString(attributes.getValue("type"));

            rendition.source = attributes.getValue("href");
            if (rendition.source == null) {
                throw new SAXException("Missing href attribute for asset rendition");
            }

            rendition.uri = resolveAssetUri(_rootUri, rendition.source);
            rendition.includesOverlays = convertToBoolean(attributes.getValue("includesOverlays"));

            int width = convertToInt(attributes.getValue("width"));

            int height = convertToInt(attributes.getValue("height"));

            rendition.size = new Dimension(width, height);

            // A missing role means a content rendition.
            String role = attributes.getValue("role");
            if (role == null || role.equals("content")) {
                if (_asset.content != null) {
                    throw new SAXException("Duplicate content rendition in asset tag");
                }
                _asset.content = rendition;
            } else if (role.equals("scrubber")) {
                if (_asset.scrubber != null) {
                    throw new SAXException("Duplicate scrubber rendition in asset tag");
                }
                _asset.scrubber = rendition;
            } else if (role.equals("thumbnail")) {
                if (_asset.thumbnail != null) {
                    throw new SAXException("Duplicate thumbnail rendition in asset tag");
                }
                _asset.thumbnail = rendition;
            }
        }

        @Override
        protected void onBeginElement(String localName, Attributes attributes) throws SAXException {
            switch (_state) {
                case WANT_ARTICLE_TAG:
                    if (!localName.equals("article")) {
                        throw new SAXException("Expected article tag");
                    }
                    parseArticleAttributes(attributes, _articleDescriptor);
                    _state = State.INSIDE_ARTICLE_TAG;
                    break;

                case INSIDE_ARTICLE_TAG:
                    if (localName.equals("content")) {
                        _state = State.INSIDE_CONTENT_TAG;
                    } else {
                        // The whole subtree is hidden and its end tag never reaches onEndElement,
                        // so the state stays INSIDE_ARTICLE_TAG.
                        skipTag(localName);
                    }
                    break;

                case INSIDE_CONTENT_TAG:
                    if (localName.equals("page")) {
                        // A fresh asset per page keeps pages' renditions apart and resets the
                        // duplicate-role checks.
                        _asset = new ContentStackAsset();
                        _state = State.INSIDE_PAGE_TAG;
                    } else {
                        skipTag(localName);
                    }
                    break;

                case INSIDE_PAGE_TAG:
                    if (!localName.equals("rendition")) {
                        throw new SAXException("Expected rendition tag");
                    }
                    parseRenditionAttributes(attributes);
                    _state = State.INSIDE_RENDITION_TAG;
                    break;

                // Tags nested inside a rendition land here and are neither skipped nor rejected.
                default:
                    // Do nothing.
                    break;
            }
        }

        @Override
        protected void onEndElement(String localName, CharSequence charData) throws SAXException {
            switch (_state) {
                case INSIDE_ARTICLE_TAG:
                    _state = State.WANT_ARTICLE_TAG;
                    break;

                case INSIDE_CONTENT_TAG:
                    _state = State.INSIDE_ARTICLE_TAG;
                    break;

                case INSIDE_PAGE_TAG:
                    // Only the page end tag stores the asset. The page must hold a content
                    // rendition, and pages are appended in document order.
                    if (localName.equals("page")) {
                        if (_asset == null || _asset.content == null) {
                            throw new SAXException("Missing content asset rendition in asset");
                        }
                        // The list is created only when the first page is stored; an article with
                        // no pages leaves assets as it was.
                        if (_articleDescriptor.assets == null) {
                            _articleDescriptor.assets = new ArrayList<>();
                        }
                        _articleDescriptor.assets.add(_asset);
                        _asset = null;
                        _state = State.INSIDE_CONTENT_TAG;
                    }
                    break;

                case INSIDE_RENDITION_TAG:
                    _state = State.INSIDE_PAGE_TAG;
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Fills ad in place, or a new descriptor when ad is null, and returns it.
     */
    static ArticleDescriptor parseArticleXmlToInternalModel(InputStream inArticleXml, Uri rootUri, ArticleDescriptor ad) throws ArticleReaderException {
        try {
            SAXParser parser = instantiateParser();
            // Use custom handler
            ArticleXmlHandler articleXmlhandler = new ArticleXmlHandler(rootUri, ad);
            parser.parse(inArticleXml, articleXmlhandler);
            // And retrieve output.
            return articleXmlhandler._articleDescriptor;
        } catch (ParserConfigurationException e) {
            // Each wrap is also logged, because the ArticleReaderException constructor logs its
            // cause.
            throw new ArticleReaderException(e);
        } catch (SAXException e) {
            throw new ArticleReaderException(e);
        } catch (IOException e) {
            throw new ArticleReaderException(e);
        } finally {
            close(inArticleXml);
        }
    }
}
