/*
 * Turns an article's overlays XML into a tree of Overlay objects with a SAX handler that acts as a
 * small state machine: it first wants the overlays root and checks its version, then keeps the
 * open overlay tags on a stack. Tags inside an overlay are recorded on the innermost open one.
 * When an overlay tag closes, completeOverlay turns what was recorded into type-specific fields,
 * and the overlay joins the top-level list, a frame's children or a container's open state.
 * parseOverlays runs the handler over a stream and returns the top-level list.
 */
package com.elretor.destinations.articlemodel.parser;

import android.graphics.PointF;
import android.net.Uri;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.Asset;
import com.elretor.destinations.articlemodel.AudioOverlay;
import com.elretor.destinations.articlemodel.BindableOverlay;
import com.elretor.destinations.articlemodel.ButtonOverlay;
import com.elretor.destinations.articlemodel.ChangeStateOverlayAction;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.HyperlinkOverlay;
import com.elretor.destinations.articlemodel.ImageOverlay;
import com.elretor.destinations.articlemodel.ImagePanOverlay;
import com.elretor.destinations.articlemodel.ImageSequenceOverlay;
import com.elretor.destinations.articlemodel.MultiStateOverlay;
import com.elretor.destinations.articlemodel.NextStateOverlayAction;
import com.elretor.destinations.articlemodel.OnEventOverlayBinding;
import com.elretor.destinations.articlemodel.OverlayAction;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.PlaySlideshowOverlayAction;
import com.elretor.destinations.articlemodel.ScrollableFrameOverlay;
import com.elretor.destinations.articlemodel.VideoOverlay;
import com.elretor.destinations.articlemodel.WebviewOverlay;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.Version;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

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
 * <li>button: assets role="normal", "down", "selected" and "disabled"; data
 * stateTransitionDuration</li>
 * <li>container (a multi-state overlay): data defaultState, swipe (none, horizontal, vertical,
 * horizontal_reverse, vertical_reverse), circular, hiddenUntilTriggered, stateTransitionDuration;
 * its states are &lt;state id="..."&gt; tags holding the state's overlays, whose bounds are
 * relative to the container</li>
 * <li>scrollable frame: data allowHorizontalScroll, allowVerticalScroll, showScrollIndicators;
 * a &lt;content x y width height/&gt; tag gives the scrollable area; the frame's overlays are
 * nested in it, in the coordinates of that area</li>
 * <li>360 (an image sequence): assets role="frame" in order; data framesPerSecond, autoStart,
 * autoStartDelay, loopCount, circular, swipeEnabled, tapEnabled, reverseImageOrder,
 * autoPlayStopAtLast</li>
 * <li>imagepan: asset role="content"; data anchorX, anchorY; a &lt;viewport x y width
 * height/&gt; tag gives the initial viewport</li>
 * </ul>
 * A button, container or scrollable frame may hold actions run on an event (click, doubleclick,
 * enterview) on a multi-state overlay given by its id:
 * <pre>
 * &lt;action event="click" type="changeState" target="ms1" state="s2"/&gt;
 * &lt;action event="click" type="nextState" target="ms1" stopAtEnd="false"/&gt; (or "previousState")
 * &lt;action event="enterview" type="playSlideshow" target="ms1" delay="2000" transitionDuration="0"
 *     stopAtEnd="false" reverse="false" toggle="false"/&gt;
 * </pre>
 * Overlays of other types are left out with a warning, or fail the parse when asked to.
 */
final class OverlaysXmlSaxParser extends AbstractXmlSaxParser {

    /**
     * Builds a namespace-aware parser so local names are reported; a factory that refuses the
     * feature still yields a parser with its default setting.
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

    /**
     * One handler per parse: the begin and end callbacks move it through State, push and pop
     * OpenOverlay entries, and leave the finished top-level overlays in _overlays.
     */
    private static final class OverlaysXmlHandler extends BaseHandler {
        private final Uri _rootUri;
        /**
         * Copied onto every webview overlay in completeOverlay.
         */
        private final boolean _isTrustedContent;
        /**
         * When true an overlay of an unhandled type fails the parse; when false it is logged and
         * its whole tag is skipped.
         */
        private final boolean _failOnUnknownOverlay;
        /**
         * Only overlays opened directly inside the overlays tag land here, in document order;
         * nested ones go to their frame or state.
         */
        private final List<Overlay> _overlays = new ArrayList<>();

        /**
         * Moves from WANT_OVERLAYS_TAG to INSIDE_OVERLAYS_TAG when the root opens and to DONE when
         * it closes; it never goes back.
         */
        private State _state = State.WANT_OVERLAYS_TAG;
        /** The overlays whose tags are open, innermost first. */
        private final Deque<OpenOverlay> _open = new ArrayDeque<>();
        /** Inside a tag of an overlay that holds no tags (data, asset, action, ...). */
        private boolean _inLeafTag;
        /** The overlay being completed, with what its tags gave. */
        private Overlay _overlay;
        /**
         * Null when the overlay had no data tag, in which case data() returns null for every name
         * and each field takes its fallback.
         */
        private Attributes _data;
        /**
         * Only meaningful while completeOverlay runs; findAsset and findAssets read it.
         */
        private List<OverlayAsset> _assets;

        private enum State {
            WANT_OVERLAYS_TAG,
            INSIDE_OVERLAYS_TAG,
            DONE
        }

        /** An overlay whose tag is open, and what its tags gave so far. */
        private static final class OpenOverlay {
            final Overlay overlay;
            /**
             * A copy of the attributes of the overlay's data tag; a second data tag replaces the
             * first.
             */
            Attributes data;
            final List<OverlayAsset> assets = new ArrayList<>();
            /** The open state tag of a multi-state overlay. */
            MultiStateOverlay.State state;

            OpenOverlay(Overlay overlay) {
                this.overlay = overlay;
            }

            /**
             * A scrollable frame always accepts nested overlays; a container accepts them only
             * while one of its state tags is open.
             */
            boolean holdsOverlays() {
                return overlay instanceof ScrollableFrameOverlay || state != null;
            }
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
                    // A version older than the minimum parseable format fails the parse before any
                    // overlay is read.
                    if (version.compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                        throw new SAXException("Overlays version is no longer supported.");
                    }
                    _state = State.INSIDE_OVERLAYS_TAG;
                    break;

                case INSIDE_OVERLAYS_TAG:
                    // Null when no overlay tag is open, i.e. directly under the overlays root.
                    OpenOverlay parent = _open.peek();
                    // Everything inside a leaf tag is skipped, and at top level any tag other than
                    // overlay is skipped.
                    if (_inLeafTag || (parent == null && !localName.equals("overlay"))) {
                        skipTag(localName);
                    } else if (localName.equals("overlay")) {
                        // An overlay may only sit directly inside a scrollable frame or an open
                        // container state; for example an overlay nested in a button fails the
                        // parse.
                        if (parent != null && !parent.holdsOverlays()) {
                            throw new SAXException("Overlay " + parent.overlay.id + " holds no overlays here");
                        }
                        Overlay overlay = createOverlay(attributes);
                        // An unhandled type with failOnUnknownOverlay off: nothing is pushed, and
                        // skipTag leaves out the overlay's own tags and any overlays nested in it.
                        if (overlay == null) {
                            skipTag(localName);
                            break;
                        }
                        // For an overlay inside a container state or scrollable frame these bounds
                        // are in the parent's coordinates rather than the article's.
                        overlay.bounds = parseRectangleAttributes(attributes);
                        overlay.contentDescriptionForAutomation = attributes.getValue("accessibilityText");
                        _open.push(new OpenOverlay(overlay));
                    } else if (localName.equals("state") && parent.overlay instanceof MultiStateOverlay && parent.state == null) {
                        String id = attributes.getValue("id");
                        if (id == null) {
                            throw new SAXException("Missing id attribute for a state of overlay " + parent.overlay.id);
                        }
                        MultiStateOverlay multiState = (MultiStateOverlay) parent.overlay;
                        // Registered on the container right away, so nested overlays can be added
                        // to it and a defaultState can be looked up when the container closes.
                        parent.state = new MultiStateOverlay.State(id, multiState);
                        multiState.states.put(id, parent.state);
                    } else {
                        readLeafTag(parent, localName, attributes);
                        // Set after the tag is read, so any tag nested inside this leaf is skipped
                        // by the check above.
                        _inLeafTag = true;
                    }
                    break;

                default:
                    // Once the overlays tag has closed, any later element is ignored.
                    skipTag(localName);
                    break;
            }
        }

        private void readLeafTag(OpenOverlay parent, String localName, Attributes attributes) throws SAXException {
            Overlay overlay = parent.overlay;
            if (localName.equals("data")) {
                // Copied because a SAX parser may reuse the Attributes object after startElement
                // returns.
                parent.data = new org.xml.sax.helpers.AttributesImpl(attributes);
            } else if (localName.equals("asset")) {
                parent.assets.add(parseAsset(attributes));
            } else if (localName.equals("action") && overlay instanceof BindableOverlay) {
                ((BindableOverlay) overlay).bindings.add(parseAction(attributes));
            } else if (localName.equals("content") && overlay instanceof ScrollableFrameOverlay) {
                ((ScrollableFrameOverlay) overlay).scrollableBounds = parseRectangleAttributes(attributes);
            } else if (localName.equals("viewport") && overlay instanceof ImagePanOverlay) {
                ((ImagePanOverlay) overlay).initialViewport = parseRectangleAttributes(attributes);
            } else {
                // Any other tag, or a known tag in the wrong overlay type such as a viewport in an
                // image overlay, fails the parse with the overlay's id.
                throw new SAXException("Unexpected tag " + localName + " in overlay " + overlay.id);
            }
        }

        private static OnEventOverlayBinding parseAction(Attributes attributes) throws SAXException {
            String event = attributes.getValue("event");
            String type = attributes.getValue("type");
            OnEventOverlayBinding binding;
            try {
                // A missing event means click; an event name the enum does not know fails the
                // parse.
                binding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.fromString(event != null ? event : "click"));
            } catch (IllegalArgumentException e) {
                throw new SAXException("Unknown action event " + event);
            }
            OverlayAction action;
            if ("changeState".equals(type)) {
                ChangeStateOverlayAction changeState = new ChangeStateOverlayAction();
                changeState.state = attributes.getValue("state");
                if (changeState.state == null) {
                    throw new SAXException("Missing state attribute for a changeState action");
                }
                action = changeState;
            } else if ("nextState".equals(type) || "previousState".equals(type)) {
                // true moves forward, so previousState is the same action with false.
                NextStateOverlayAction nextState = new NextStateOverlayAction("nextState".equals(type));
                nextState.stopAtEnd = convertToBoolean(attributes.getValue("stopAtEnd"));
                action = nextState;
            } else if ("playSlideshow".equals(type)) {
                PlaySlideshowOverlayAction slideshow = new PlaySlideshowOverlayAction();
                // The action's own initial value is passed as fallback for the delay and
                // transition duration.
                slideshow.delayInMs = convertToInt(attributes.getValue("delay"), slideshow.delayInMs);
                slideshow.stateTransitionDurationInMs = convertToInt(attributes.getValue("transitionDuration"), slideshow.stateTransitionDurationInMs);
                slideshow.stopAtEnd = convertToBoolean(attributes.getValue("stopAtEnd"));
                slideshow.reverseDirection = convertToBoolean(attributes.getValue("reverse"));
                slideshow.toggle = convertToBoolean(attributes.getValue("toggle"));
                action = slideshow;
            } else {
                throw new SAXException("Unknown action type " + type);
            }
            // The binding watches the overlay that holds it; the action runs on its target.
            action.target = attributes.getValue("target");
            // The binding is returned to readLeafTag, which adds it to the overlay holding the
            // action tag.
            binding.action = action;
            return binding;
        }

        @Override
        protected void onEndElement(String localName, CharSequence charData) throws SAXException {
            // End events before the root opens or after it closes carry nothing to record.
            if (_state != State.INSIDE_OVERLAYS_TAG) {
                return;
            }
            // The first end element after a leaf tag opens is taken as the end of that leaf.
            if (_inLeafTag) {
                _inLeafTag = false;
            } else if (localName.equals("overlay")) {
                OpenOverlay done = _open.pop();
                // Completed before it is attached, and only at its end tag, by which point all of
                // its data, assets and states have been read.
                completeOverlay(done);
                OpenOverlay parent = _open.peek();
                if (parent == null) {
                    _overlays.add(done.overlay);
                } else if (parent.overlay instanceof ScrollableFrameOverlay) {
                    ((ScrollableFrameOverlay) parent.overlay).children.add(done.overlay);
                } else {
                    // Reaching here means the parent is a container with an open state, since the
                    // push checked holdsOverlays.
                    parent.state.children.add(done.overlay);
                }
            } else if (localName.equals("state")) {
                // Clearing the open state lets the container accept its next state tag and rejects
                // overlays placed between states.
                _open.peek().state = null;
            } else {
                // Any other end element is taken as the end of the overlays tag, after which
                // everything is ignored.
                _state = State.DONE;
            }
        }

        /**
         * An overlay of the type named by the type attribute; null for a type left out.
         */
        private Overlay createOverlay(Attributes attributes) throws SAXException {
            // Every overlay needs an id, including one whose type is left out, so that error and
            // warning messages can name it.
            String id = attributes.getValue("id");
            if (id == null) {
                throw new SAXException("Missing id attribute for overlay");
            }
            String typeName = attributes.getValue("type");
            OverlayType type = null;
            try {
                // An unknown type name is not an error yet; it leaves type null and falls through
                // to the failOnUnknownOverlay check below.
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
                    case BUTTON:
                        return new ButtonOverlay(id);
                    case CONTAINER:
                        return new MultiStateOverlay(id);
                    case SCROLLABLE_FRAME:
                        return new ScrollableFrameOverlay(id);
                    case IMAGE_SEQUENCE:
                        return new ImageSequenceOverlay(id);
                    case IMAGE_PAN:
                        return new ImagePanOverlay(id);
                    default:
                        break;
                }
            }

            // Reached for an unknown name and for any enum value the switch does not map.
            if (_failOnUnknownOverlay) {
                throw new SAXException("Unsupported overlay type " + typeName + " for overlay " + id);
            }
            DpsLog.w(DpsLogCategory.CONTENT_PROCESSING, "Leaving out overlay %s of unsupported type %s", id, typeName);
            return null;
        }

        private OverlayAsset parseAsset(Attributes attributes) throws SAXException {
            OverlayAsset asset = new OverlayAsset();
            asset.source = attributes.getValue("href");
            // An asset without href fails, because href is what gets resolved against the article
            // root.
            if (asset.source == null) {
                throw new SAXException("Missing href attribute for overlay asset");
            }
            String type = attributes.getValue("type");
            // A missing type leaves the asset's own default; an unknown one fails the parse.
            if (type != null) {
                try {
                    asset.type = AssetType.fromString(type);
                } catch (IllegalArgumentException e) {
                    throw new SAXException("Unknown asset type " + type);
                }
            }
            // The role is what findAsset and findAssets match on, e.g. "up" or "frame".
            asset.tag = attributes.getValue("role");
            asset.size = new Dimension(convertToInt(attributes.getValue("width")), convertToInt(attributes.getValue("height")));
            return asset;
        }

        /**
         * Returns the first asset with the role in document order, or null if none; it reads
         * _assets, so it works only inside completeOverlay.
         */
        private Asset findAsset(String role) {
            for (OverlayAsset asset : _assets) {
                if (role.equals(asset.tag)) {
                    return toAsset(asset);
                }
            }
            return null;
        }

        /**
         * Returns every asset with the role in document order, e.g. each frame of an image
         * sequence; the list is empty when there are none.
         */
        private List<Asset> findAssets(String role) {
            List<Asset> assets = new ArrayList<>();
            for (OverlayAsset asset : _assets) {
                if (role.equals(asset.tag)) {
                    assets.add(toAsset(asset));
                }
            }
            return assets;
        }

        /**
         * Reuses the page conversion, so an overlay asset becomes the same kind of Asset as a
         * page; a PDF href such as "doc.pdf#3" selects page 3.
         */
        private Asset toAsset(OverlayAsset overlayAsset) {
            AssetRendition rendition = new AssetRendition();
            rendition.type = overlayAsset.type;
            rendition.source = overlayAsset.source;
            rendition.uri = resolveAssetUri(_rootUri, overlayAsset.source);
            rendition.size = overlayAsset.size;
            return ArticleXmlReader.createAsset(rendition);
        }

        private String data(String name) {
            // Null both when the attribute is absent and when the overlay had no data tag.
            return _data != null ? _data.getValue(name) : null;
        }

        private static boolean isAbsolute(String url) {
            return Uri.parse(url).isAbsolute();
        }

        /**
         * Used by hyperlink, webview, video and audio overlays, which fail without a url.
         */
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

        private void completeOverlay(OpenOverlay open) throws SAXException {
            // These shared fields must be set first because findAsset, findAssets, data and
            // requireUrl read them.
            _overlay = open.overlay;
            _data = open.data;
            _assets = open.assets;
            if (_overlay instanceof ImageOverlay) {
                ImageOverlay image = (ImageOverlay) _overlay;
                image.asset = findAsset("content");
                // An image overlay fails without a content asset; the thumbnail below is optional.
                if (image.asset == null) {
                    throw new SAXException("Missing content asset for image overlay " + image.id);
                }
                image.thumbnail = findAsset("thumbnail");
                // The overlay's current background color is passed as fallback.
                image.backgroundColor = convertColor(data("backgroundColor"), image.backgroundColor);
            } else if (_overlay instanceof HyperlinkOverlay) {
                HyperlinkOverlay hyperlink = (HyperlinkOverlay) _overlay;
                // A hyperlink without a url fails the parse.
                String url = requireUrl();
                // HTMLResources paths stay relative: the open-link task maps them beside the root.
                hyperlink.uri = url.startsWith("HTMLResources") ? Uri.parse(url) : toUri(url);
                hyperlink.uriDescription = data("description");
                hyperlink.openInApplication = convertToBoolean(data("openInApplication"));
                hyperlink.requestNavigationConfirmation = convertToBoolean(data("requestNavigationConfirmation"));
                Asset up = findAsset("up");
                if (up != null) {
                    // Only the resolved uri and the source of the up and down assets are kept on
                    // the hyperlink.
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
                // true is passed as fallback here, unlike the other flags of the webview.
                webview.userInteractionEnabled = convertToBoolean(data("userInteractionEnabled"), true);
                webview.scaleContentToFit = convertToBoolean(data("scaleContentToFit"));
                webview.hasSoftBottom = convertToBoolean(data("softBottom"));
                // Every webview of the article gets the same trust flag given to parseOverlays.
                webview.isTrustedContent = _isTrustedContent;
            } else if (_overlay instanceof VideoOverlay) {
                VideoOverlay video = (VideoOverlay) _overlay;
                String url = requireUrl();
                video.uri = toUri(url);
                // Only an article file keeps its source: "media/v.mp4" stays as source while an
                // absolute url leaves it null.
                video.source = isAbsolute(url) ? null : url;
                video.autoStart = convertToBoolean(data("autoStart"));
                video.autoStartDelay = convertToInt(data("autoStartDelay"));
                // playInContext, hideWhenFinishedPlaying and allowPause take true as fallback; the
                // other flags do not.
                video.playInContext = convertToBoolean(data("playInContext"), true);
                video.showControlsByDefault = convertToBoolean(data("showControlsByDefault"));
                video.hideWhenFinishedPlaying = convertToBoolean(data("hideWhenFinishedPlaying"), true);
                video.allowPause = convertToBoolean(data("allowPause"), true);
            } else if (_overlay instanceof AudioOverlay) {
                AudioOverlay audio = (AudioOverlay) _overlay;
                String url = requireUrl();
                audio.uri = toUri(url);
                // As for video, only a relative url keeps its source.
                audio.source = isAbsolute(url) ? null : url;
                audio.autoStart = convertToBoolean(data("autoStart"));
                audio.autoStartDelay = convertToInt(data("autoStartDelay"));
                audio.continuePlayingInBackground = convertToBoolean(data("continuePlayingInBackground"));
                // An audio overlay may have several play and pause assets; each list keeps
                // document order and may be empty.
                audio.playAssets = findAssets("play");
                audio.pauseAssets = findAssets("pause");
            } else if (_overlay instanceof ButtonOverlay) {
                ButtonOverlay button = (ButtonOverlay) _overlay;
                // Each button asset is optional and stays null when no asset has that role.
                button.normalAsset = findAsset("normal");
                button.downAsset = findAsset("down");
                button.selectedAsset = findAsset("selected");
                button.disabledAsset = findAsset("disabled");
                button.stateTransitionDuration = convertToInt(data("stateTransitionDuration"), button.stateTransitionDuration);
            } else if (_overlay instanceof MultiStateOverlay) {
                MultiStateOverlay multiState = (MultiStateOverlay) _overlay;
                String defaultState = data("defaultState");
                if (defaultState != null) {
                    // The named state must be one of this container's state tags; any other id
                    // fails the parse.
                    multiState.defaultState = multiState.states.get(defaultState);
                    if (multiState.defaultState == null) {
                        throw new SAXException("No state " + defaultState + " in overlay " + multiState.id);
                    }
                }
                String swipe = data("swipe");
                if (swipe != null) {
                    try {
                        // The value is matched by upper-casing, so "horizontal_reverse" selects
                        // HORIZONTAL_REVERSE; Locale.US keeps the mapping independent of the
                        // device locale, and an unknown value fails.
                        multiState.swipeBehavior = MultiStateOverlay.SwipeBehavior.valueOf(swipe.toUpperCase(Locale.US));
                    } catch (IllegalArgumentException e) {
                        throw new SAXException("Unknown swipe " + swipe + " in overlay " + multiState.id);
                    }
                }
                multiState.circularViewEnabled = convertToBoolean(data("circular"));
                multiState.hiddenUntilTriggered = convertToBoolean(data("hiddenUntilTriggered"));
                multiState.stateTransitionDuration = convertToInt(data("stateTransitionDuration"), multiState.stateTransitionDuration);
            } else if (_overlay instanceof ScrollableFrameOverlay) {
                ScrollableFrameOverlay frame = (ScrollableFrameOverlay) _overlay;
                frame.allowHorizontalScroll = convertToBoolean(data("allowHorizontalScroll"));
                frame.allowVerticalScroll = convertToBoolean(data("allowVerticalScroll"));
                // Scroll indicators take true as fallback, while both scroll directions do not.
                frame.showScrollIndicators = convertToBoolean(data("showScrollIndicators"), true);
            } else if (_overlay instanceof ImageSequenceOverlay) {
                ImageSequenceOverlay sequence = (ImageSequenceOverlay) _overlay;
                sequence.assets = findAssets("frame");
                // An image sequence needs at least one frame asset.
                if (sequence.assets.isEmpty()) {
                    throw new SAXException("Missing frame assets for image sequence overlay " + sequence.id);
                }
                // framesPerSecond and loopCount keep the overlay's own values as fallback.
                sequence.framesPerSecond = convertToFloat(data("framesPerSecond"), sequence.framesPerSecond);
                sequence.autoStart = convertToBoolean(data("autoStart"));
                sequence.autoStartDelay = convertToInt(data("autoStartDelay"));
                sequence.loopCount = convertToInt(data("loopCount"), sequence.loopCount);
                // circular, swipeEnabled and tapEnabled take true as fallback; reverseImageOrder
                // and autoPlayStopAtLast do not.
                sequence.circularViewEnabled = convertToBoolean(data("circular"), true);
                sequence.swipeEnabled = convertToBoolean(data("swipeEnabled"), true);
                sequence.tapEnabled = convertToBoolean(data("tapEnabled"), true);
                sequence.reverseImageOrder = convertToBoolean(data("reverseImageOrder"));
                sequence.autoPlayStopAtLast = convertToBoolean(data("autoPlayStopAtLast"));
            } else if (_overlay instanceof ImagePanOverlay) {
                ImagePanOverlay pan = (ImagePanOverlay) _overlay;
                pan.asset = findAsset("content");
                if (pan.asset == null) {
                    // An image pan overlay fails without a content asset.
                    throw new SAXException("Missing content asset for image pan overlay " + pan.id);
                }
                // Each anchor coordinate falls back to the overlay's current anchor point
                // separately, so giving only anchorX keeps the old y.
                pan.anchorPoint = new PointF(convertToFloat(data("anchorX"), pan.anchorPoint.x),
                        convertToFloat(data("anchorY"), pan.anchorPoint.y));
            }
        }
    }

    /**
     * The stream is always closed.
     */
    static List<Overlay> parseOverlays(InputStream inOverlaysXml, Uri rootUri, boolean isTrustedContent,
                                       boolean failOnUnknownOverlay) throws ArticleReaderException {
        try {
            // Each call gets its own parser and handler, so separate parses share no state.
            SAXParser parser = instantiateParser();
            OverlaysXmlHandler handler = new OverlaysXmlHandler(rootUri, isTrustedContent, failOnUnknownOverlay);
            parser.parse(inOverlaysXml, handler);
            // The top-level overlays in document order, with nested overlays reachable through
            // their frames and container states.
            return handler._overlays;
        } catch (ParserConfigurationException e) {
            // Configuration, parse, I/O and unchecked failures are all wrapped the same way, so
            // callers see only ArticleReaderException.
            throw new ArticleReaderException(e);
        } catch (SAXException e) {
            throw new ArticleReaderException(e);
        } catch (IOException e) {
            throw new ArticleReaderException(e);
        } catch (RuntimeException e) {
            throw new ArticleReaderException(e);
        } finally {
            // Runs on success and on every failure.
            close(inOverlaysXml);
        }
    }
}
