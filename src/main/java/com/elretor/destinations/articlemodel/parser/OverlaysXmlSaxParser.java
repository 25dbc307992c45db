package com.elretor.destinations.articlemodel.parser;

import android.net.Uri;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.Asset;
import com.elretor.destinations.articlemodel.AudioOverlay;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.HyperlinkOverlay;
import com.elretor.destinations.articlemodel.ImageOverlay;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.VideoOverlay;
import com.elretor.destinations.articlemodel.WebviewOverlay;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parses the overlays XML of an article into overlays:
 * <pre>
 * &lt;overlays version="2.0.0"&gt;
 *   &lt;overlay id="o1" type="hyperlink" x="10" y="20" width="200" height="50"&gt;
 *     &lt;data url="navto://a2" description="Next" openInApplication="false" requestNavigationConfirmation="false"/&gt;
 *     &lt;asset role="up" href="img/up.png" type="raster" width="200" height="50"/&gt;
 *   &lt;/overlay&gt;
 * &lt;/overlays&gt;
 * </pre>
 * Bounds are in article coordinates. A relative url or href is a file of the article (resolved
 * against its root); an absolute url is used as it is. Handled types and their data attributes:
 * <ul>
 * <li>image: assets role="content" (required) and role="thumbnail"; data backgroundColor</li>
 * <li>hyperlink: data url, description, openInApplication, requestNavigationConfirmation;
 * assets role="up" and role="down"</li>
 * <li>webview: data url, autoStart, autoStartDelay, transparentBackground,
 * userInteractionEnabled, scaleContentToFit, softBottom</li>
 * <li>video: data url, autoStart, autoStartDelay, playInContext, showControlsByDefault,
 * hideWhenFinishedPlaying, allowPause</li>
 * <li>audio: data url, autoStart, autoStartDelay, continuePlayingInBackground; assets role="play"
 * and role="pause"</li>
 * </ul>
 * Overlays of other types are left out with a warning, or fail the parse when asked to.
 */
final class OverlaysXmlSaxParser extends AbstractXmlSaxParser {

    private static SAXParser instantiateParser() throws ParserConfigurationException, SAXException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            factory.setFeature("http://xml.org/sax/features/namespaces", true);
        } catch (SAXException e) {
            // No-op.
        }
        return factory.newSAXParser();
    }

    private static final class OverlaysXmlHandler extends BaseHandler {
        private final Uri _rootUri;
        private final boolean _isTrustedContent;
        private final boolean _failOnUnknownOverlay;
        private final List<Overlay> _overlays = new ArrayList<>();

        private State _state = State.WANT_OVERLAYS_TAG;
        private Overlay _overlay;
        private Attributes _data;
        private final List<OverlayAsset> _assets = new ArrayList<>();

        private enum State {
            WANT_OVERLAYS_TAG,
            INSIDE_OVERLAYS_TAG,
            INSIDE_OVERLAY_TAG,
            INSIDE_CHILD_TAG,
            DONE
        }

        OverlaysXmlHandler(Uri rootUri, boolean isTrustedContent, boolean failOnUnknownOverlay) {
            _rootUri = rootUri;
            _isTrustedContent = isTrustedContent;
            _failOnUnknownOverlay = failOnUnknownOverlay;
        }

        @Override
        protected void onBeginElement(String localName, Attributes attributes) throws SAXException {
            switch (_state) {
                case WANT_OVERLAYS_TAG:
                    if (!localName.equals("overlays")) {
                        throw new SAXException("Expected overlays tag");
                    }
                    Version version = safeParseVersion(attributes.getValue("version"), MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION);
                    if (version.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                        throw new SAXException("Overlays version is no longer supported.");
                    }
                    _state = State.INSIDE_OVERLAYS_TAG;
                    break;

                case INSIDE_OVERLAYS_TAG:
                    if (!localName.equals("overlay")) {
                        skipTag(localName);
                        break;
                    }
                    _overlay = createOverlay(attributes);
                    if (_overlay == null) {
                        skipTag(localName);
                        break;
                    }
                    _overlay.bounds = parseRectangleAttributes(attributes);
                    _overlay.contentDescriptionForAutomation = attributes.getValue("accessibilityText");
                    _data = null;
                    _assets.clear();
                    _state = State.INSIDE_OVERLAY_TAG;
                    break;

                case INSIDE_OVERLAY_TAG:
                    if (localName.equals("data")) {
                        _data = new org.xml.sax.helpers.AttributesImpl(attributes);
                    } else if (localName.equals("asset")) {
                        _assets.add(parseAsset(attributes));
                    } else {
                        throw new SAXException("Unexpected tag " + localName + " in overlay " + _overlay.id);
                    }
                    _state = State.INSIDE_CHILD_TAG;
                    break;

                default:
                    skipTag(localName);
                    break;
            }
        }

        @Override
        protected void onEndElement(String localName, CharSequence charData) throws SAXException {
            switch (_state) {
                case INSIDE_OVERLAYS_TAG:
                    _state = State.DONE;
                    break;

                case INSIDE_OVERLAY_TAG:
                    completeOverlay();
                    _overlays.add(_overlay);
                    _overlay = null;
                    _state = State.INSIDE_OVERLAYS_TAG;
                    break;

                case INSIDE_CHILD_TAG:
                    _state = State.INSIDE_OVERLAY_TAG;
                    break;

                default:
                    break;
            }
        }

        /**
         * An overlay of the type named by the type attribute; null for a type left out.
         */
        private Overlay createOverlay(Attributes attributes) throws SAXException {
            String id = attributes.getValue("id");
            if (id == null) {
                throw new SAXException("Missing id attribute for overlay");
            }
            String typeName = attributes.getValue("type");
            OverlayType type = null;
            try {
                type = OverlayType.fromString(typeName);
            } catch (IllegalArgumentException e) {
                // handled below
            }

            if (type != null) {
                switch (type) {
                    case IMAGE:
                        return new ImageOverlay(id);
                    case HYPERLINK:
                        return new HyperlinkOverlay(id);
                    case WEBVIEW:
                        return new WebviewOverlay(id);
                    case VIDEO:
                        return new VideoOverlay(id);
                    case AUDIO:
                        return new AudioOverlay(id);
                    default:
                        break;
                }
            }

            if (_failOnUnknownOverlay) {
                throw new SAXException("Unsupported overlay type " + typeName + " for overlay " + id);
            }
            DpsLog.w(DpsLogCategory.CONTENT_PROCESSING, "Leaving out overlay %s of unsupported type %s", id, typeName);
            return null;
        }

        private OverlayAsset parseAsset(Attributes attributes) throws SAXException {
            OverlayAsset asset = new OverlayAsset();
            asset.source = attributes.getValue("href");
            if (asset.source == null) {
                throw new SAXException("Missing href attribute for overlay asset");
            }
            String type = attributes.getValue("type");
            if (type != null) {
                try {
                    asset.type = AssetType.fromString(type);
                } catch (IllegalArgumentException e) {
                    throw new SAXException("Unknown asset type " + type);
                }
            }
            asset.tag = attributes.getValue("role");
            asset.size = new Dimension(convertToInt(attributes.getValue("width")), convertToInt(attributes.getValue("height")));
            return asset;
        }

        private Asset findAsset(String role) {
            for (OverlayAsset asset : _assets) {
                if (role.equals(asset.tag)) {
                    return toAsset(asset);
                }
            }
            return null;
        }

        private List<Asset> findAssets(String role) {
            List<Asset> assets = new ArrayList<>();
            for (OverlayAsset asset : _assets) {
                if (role.equals(asset.tag)) {
                    assets.add(toAsset(asset));
                }
            }
            return assets;
        }

        private Asset toAsset(OverlayAsset overlayAsset) {
            AssetRendition rendition = new AssetRendition();
            rendition.type = overlayAsset.type;
            rendition.source = overlayAsset.source;
            rendition.uri = resolveAssetUri(_rootUri, overlayAsset.source);
            rendition.size = overlayAsset.size;
            return ArticleXmlReader.createAsset(rendition);
        }

        private String data(String name) {
            return _data != null ? _data.getValue(name) : null;
        }

        private static boolean isAbsolute(String url) {
            return Uri.parse(url).isAbsolute();
        }

        private String requireUrl() throws SAXException {
            String url = data("url");
            if (url == null) {
                throw new SAXException("Missing url for overlay " + _overlay.id);
            }
            return url;
        }

        private Uri toUri(String url) {
            return isAbsolute(url) ? Uri.parse(url) : resolveAssetUri(_rootUri, url);
        }

        private void completeOverlay() throws SAXException {
            if (_overlay instanceof ImageOverlay) {
                ImageOverlay image = (ImageOverlay) _overlay;
                image.asset = findAsset("content");
                if (image.asset == null) {
                    throw new SAXException("Missing content asset for image overlay " + image.id);
                }
                image.thumbnail = findAsset("thumbnail");
                image.backgroundColor = convertColor(data("backgroundColor"), image.backgroundColor);
            } else if (_overlay instanceof HyperlinkOverlay) {
                HyperlinkOverlay hyperlink = (HyperlinkOverlay) _overlay;
                hyperlink.uri = Uri.parse(requireUrl());
                hyperlink.uriDescription = data("description");
                hyperlink.openInApplication = convertToBoolean(data("openInApplication"));
                hyperlink.requestNavigationConfirmation = convertToBoolean(data("requestNavigationConfirmation"));
                Asset up = findAsset("up");
                if (up != null) {
                    hyperlink.upStateAssetUri = up.uri;
                    hyperlink.upStateAssetSource = up.source;
                }
                Asset down = findAsset("down");
                if (down != null) {
                    hyperlink.downStateAssetUri = down.uri;
                    hyperlink.downStateAssetSource = down.source;
                }
            } else if (_overlay instanceof WebviewOverlay) {
                WebviewOverlay webview = (WebviewOverlay) _overlay;
                webview.uri = toUri(requireUrl());
                webview.autoStart = convertToBoolean(data("autoStart"));
                webview.autoStartDelay = convertToInt(data("autoStartDelay"));
                webview.useTransparentBackground = convertToBoolean(data("transparentBackground"));
                webview.userInteractionEnabled = convertToBoolean(data("userInteractionEnabled"), true);
                webview.scaleContentToFit = convertToBoolean(data("scaleContentToFit"));
                webview.hasSoftBottom = convertToBoolean(data("softBottom"));
                webview.isTrustedContent = _isTrustedContent;
            } else if (_overlay instanceof VideoOverlay) {
                VideoOverlay video = (VideoOverlay) _overlay;
                String url = requireUrl();
                video.uri = toUri(url);
                video.source = isAbsolute(url) ? null : url;
                video.autoStart = convertToBoolean(data("autoStart"));
                video.autoStartDelay = convertToInt(data("autoStartDelay"));
                video.playInContext = convertToBoolean(data("playInContext"), true);
                video.showControlsByDefault = convertToBoolean(data("showControlsByDefault"));
                video.hideWhenFinishedPlaying = convertToBoolean(data("hideWhenFinishedPlaying"), true);
                video.allowPause = convertToBoolean(data("allowPause"), true);
            } else if (_overlay instanceof AudioOverlay) {
                AudioOverlay audio = (AudioOverlay) _overlay;
                String url = requireUrl();
                audio.uri = toUri(url);
                audio.source = isAbsolute(url) ? null : url;
                audio.autoStart = convertToBoolean(data("autoStart"));
                audio.autoStartDelay = convertToInt(data("autoStartDelay"));
                audio.continuePlayingInBackground = convertToBoolean(data("continuePlayingInBackground"));
                audio.playAssets = findAssets("play");
                audio.pauseAssets = findAssets("pause");
            }
        }
    }

    /**
     * The stream is always closed.
     */
    static List<Overlay> parseOverlays(InputStream inOverlaysXml, Uri rootUri, boolean isTrustedContent,
                                       boolean failOnUnknownOverlay) throws ArticleReaderException {
        try {
            SAXParser parser = instantiateParser();
            OverlaysXmlHandler handler = new OverlaysXmlHandler(rootUri, isTrustedContent, failOnUnknownOverlay);
            parser.parse(inOverlaysXml, handler);
            return handler._overlays;
        } catch (ParserConfigurationException e) {
            throw new ArticleReaderException(e);
        } catch (SAXException e) {
            throw new ArticleReaderException(e);
        } catch (IOException e) {
            throw new ArticleReaderException(e);
        } catch (RuntimeException e) {
            throw new ArticleReaderException(e);
        } finally {
            close(inOverlaysXml);
        }
    }
}
