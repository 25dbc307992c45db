/*
 * The tests feed article and overlay XML through ArticleXmlReader.readArticleXml and check the
 * descriptor it returns. That covers page tiles with their bounds and assets, plus overlays that
 * are either linked to the tiles they overlap or nested inside states, frames and actions. The
 * last argument turns on a strict read: an unsupported overlay type fails only when it is true,
 * while malformed XML or a broken overlay structure fails either way. One further test checks that
 * ManifestJsonParser returns no resources for empty input.
 */
package com.elretor.destinations.articlemodel.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Rect;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.ButtonOverlay;
import com.elretor.destinations.articlemodel.ChangeStateOverlayAction;
import com.elretor.destinations.articlemodel.HyperlinkOverlay;
import com.elretor.destinations.articlemodel.ImageSequenceOverlay;
import com.elretor.destinations.articlemodel.LayoutType;
import com.elretor.destinations.articlemodel.MultiStateOverlay;
import com.elretor.destinations.articlemodel.NextStateOverlayAction;
import com.elretor.destinations.articlemodel.OnEventOverlayBinding;
import com.elretor.destinations.articlemodel.PdfAsset;
import com.elretor.destinations.articlemodel.PlaySlideshowOverlayAction;
import com.elretor.destinations.articlemodel.RasterAsset;
import com.elretor.destinations.articlemodel.ScrollableFrameOverlay;
import com.elretor.destinations.model.Tile;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.fasterxml.jackson.core.JsonFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A downloaded article's XML files read into tiles and overlays.
 */
@RunWith(RobolectricTestRunner.class)
public class ArticleXmlReaderTest {

    /**
     * Turns every single quote into a double quote so the constants can quote attributes without
     * escapes, which means a real apostrophe in the text would be changed too.
     */
    private static InputStream xml(String text) {
        return new ByteArrayInputStream(text.replace('\'', '"').getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The article is 1000 wide, so page one's 2000 by 3000 raster and page two's 500 by 400 PDF
     * are both scaled to that width.
     */
    private static final String ARTICLE = "<article version='2.0.0' layout='vertical' width='1000' height='800'><content>"
            + "<page><rendition type='raster' href='p1.jpg' width='2000' height='3000'/>"
            + "<rendition type='raster' href='p1_t.jpg' role='thumbnail' width='100' height='150'/></page>"
            + "<page><rendition type='pdf' href='doc.pdf#2' width='500' height='400'/></page>"
            + "</content></article>";

    /**
     * The link covers y from 1400 to 1600, which crosses 1500, where the first tile ends and the
     * second begins.
     */
    private static final String OVERLAYS = "<overlays version='2.0.0'>"
            + "<overlay id='link' type='hyperlink' x='10' y='1400' width='100' height='200'>"
            + "<data url='navto://a2' openInApplication='true'/></overlay>"
            + "<overlay id='show' type='slideshow' x='0' y='0' width='10' height='10'/>"
            + "</overlays>";

    @Test
    public void pagesBecomeStackedTilesAndOverlaysJoinTheTilesTheyCover() throws Exception {
        File root = new File("/data/article");
        // The first argument is null, and the last argument false makes this a non-strict read.
        ArticleDescriptor desc = new ArticleXmlReader().readArticleXml(null, xml(ARTICLE), xml(OVERLAYS), root, false);

        assertEquals(LayoutType.VERTICAL, desc.layoutPolicy);
        assertEquals(2, desc.tiles.size());
        Tile first = desc.tiles.get(0), second = desc.tiles.get(1);
        // Scaled to the article width, one below the other.
        assertEquals(new Rect(0, 0, 1000, 1500), first.bounds);
        assertEquals(new Rect(0, 1500, 1000, 2300), second.bounds);
        assertTrue(first.content instanceof RasterAsset);
        // The rendition with the thumbnail role becomes the tile's browse thumbnail rather than a
        // tile of its own.
        assertEquals("p1_t.jpg", first.browseThumbnail.source);
        // The "#2" fragment of the href becomes the page index and is stripped from the source.
        assertEquals(2, ((PdfAsset) second.content).pageIndex);
        assertEquals("doc.pdf", second.content.source);

        // The unsupported slideshow is left out; the link straddles both pages.
        assertEquals(1, desc.overlays.size());
        HyperlinkOverlay link = (HyperlinkOverlay) desc.overlays.get(0);
        assertEquals("navto://a2", link.uri.toString());
        assertTrue(link.openInApplication);
        // Both tiles hold the same overlay object rather than one copy each.
        assertSame(link, first.overlays.get(0));
        assertSame(link, second.overlays.get(0));
        assertEquals(2, link.tiles.size());

        try {
            // With the same inputs and strict set to true, the slideshow that was skipped above
            // now fails the read.
            new ArticleXmlReader().readArticleXml(null, xml(ARTICLE), xml(OVERLAYS), root, true);
            fail("An unsupported overlay must fail a strict read");
        } catch (ArticleReaderException expected) {
            // expected
        }
        try {
            // The elements are never closed, so this malformed XML fails even a non-strict read;
            // the overlays stream may be null.
            new ArticleXmlReader().readArticleXml(null, xml("<article version='2.0.0'><content><page/>"), null, root, false);
            fail("A broken article XML must fail the read");
        } catch (ArticleReaderException expected) {
            // expected
        }
    }

    /**
     * The timeout fails the test instead of letting it hang if parsing empty input never returns.
     */
    @Test(timeout = 10000)
    public void anEmptyManifestJsonReadsAsNoResources() throws Exception {
        ManifestJsonParser parser = new ManifestJsonParser();
        // The JSON factory is set by hand because this parser is created without injection.
        parser._jsonFactory = new JsonFactory();
        // Zero bytes of input give an empty resource list rather than an exception.
        assertTrue(parser.parse(xml("")).resources.isEmpty());
    }

    @Test
    public void statesFramesAndActionsHoldTheirNestedOverlays() throws Exception {
        String overlays = "<overlays version='2.0.0'>"
                + "<overlay id='ms' type='container' x='0' y='0' width='200' height='100'>"
                + "<data defaultState='b' swipe='horizontal'/>"
                + "<action event='enterview' type='playSlideshow' target='ms' delay='500' stopAtEnd='true'/>"
                + "<state id='a'><overlay id='a1' type='image' x='0' y='0' width='200' height='100'>"
                + "<asset role='content' href='a.png' type='raster' width='200' height='100'/></overlay></state>"
                + "<state id='b'/></overlay>"
                + "<overlay id='go' type='button' x='0' y='120' width='50' height='20'>"
                + "<asset role='normal' href='up.png' type='raster' width='50' height='20'/>"
                + "<action event='click' type='changeState' target='ms' state='a'/>"
                + "<action type='previousState' target='ms'/></overlay>"
                + "<overlay id='frame' type='scrollable frame' x='0' y='200' width='100' height='100'>"
                + "<data allowVerticalScroll='true'/><content x='0' y='0' width='100' height='400'/>"
                + "<overlay id='spin' type='360' x='0' y='0' width='100' height='100'>"
                + "<asset role='frame' href='f1.png' type='raster' width='100' height='100'/>"
                + "<asset role='frame' href='f2.png' type='raster' width='100' height='100'/></overlay></overlay>"
                + "</overlays>";
        // This is a strict read, and every overlay type here is supported, so it must not throw.
        ArticleDescriptor desc = new ArticleXmlReader().readArticleXml(null, xml(ARTICLE), xml(overlays), new File("/data/article"), true);

        // Only top-level overlays are listed; a1 and spin are nested and so not counted.
        assertEquals(3, desc.overlays.size());
        MultiStateOverlay multiState = (MultiStateOverlay) desc.overlays.get(0);
        // States keep document order, a then b.
        assertEquals(Arrays.asList("a", "b"), new ArrayList<>(multiState.states.keySet()));
        // The defaultState attribute "b" resolves to that state's own object.
        assertSame(multiState.states.get("b"), multiState.defaultState);
        assertEquals(MultiStateOverlay.SwipeBehavior.HORIZONTAL, multiState.swipeBehavior);
        assertEquals("a1", multiState.states.get("a").children.get(0).id);
        assertTrue(multiState.states.get("b").children.isEmpty());
        // The container's action element becomes its first binding, with the enterview event type.
        OnEventOverlayBinding enterView = (OnEventOverlayBinding) multiState.bindings.get(0);
        assertEquals(OnEventOverlayBinding.Type.ENTERVIEW, enterView.type);
        PlaySlideshowOverlayAction slideshow = (PlaySlideshowOverlayAction) enterView.action;
        // The delay attribute of 500 is read as milliseconds.
        assertEquals(500, slideshow.delayInMs);
        assertTrue(slideshow.stopAtEnd);

        ButtonOverlay button = (ButtonOverlay) desc.overlays.get(1);
        assertEquals("up.png", button.normalAsset.source);
        OnEventOverlayBinding click = (OnEventOverlayBinding) button.bindings.get(0);
        assertEquals(OnEventOverlayBinding.Type.CLICK, click.type);
        // The changeState action keeps its target id and state id as plain strings.
        assertEquals("ms", ((ChangeStateOverlayAction) click.action).target);
        assertEquals("a", ((ChangeStateOverlayAction) click.action).state);
        // The previousState action is read as a NextStateOverlayAction whose forward flag is
        // false, and it is the button's second binding.
        assertFalse(((NextStateOverlayAction) ((OnEventOverlayBinding) button.bindings.get(1)).action).isForwardDirection);

        ScrollableFrameOverlay frame = (ScrollableFrameOverlay) desc.overlays.get(2);
        assertTrue(frame.allowVerticalScroll);
        // The content element sets the scrollable area, 100 by 400, taller than the 100 by 100
        // frame.
        assertEquals(new Rect(0, 0, 100, 400), frame.scrollableBounds);
        // Both frame assets of the 360 overlay go into one image sequence nested in the frame.
        assertEquals(2, ((ImageSequenceOverlay) frame.children.get(0)).assets.size());

        // Each string completes the "ms" container in a broken way: a default state naming no
        // state, an overlay placed directly in the container instead of inside a state, or an
        // unknown action type.
        for (String broken : new String[] {
                "<data defaultState='c'/></overlay>",
                "<state id='a'/><overlay id='y' type='container' x='0' y='0' width='10' height='10'/></overlay>",
                "<action type='jump' target='ms'/></overlay>"}) {
            try {
                new ArticleXmlReader().readArticleXml(null, xml(ARTICLE),
                        xml("<overlays version='2.0.0'><overlay id='ms' type='container'>" + broken + "</overlays>"), new File("/data/article"), false);
                fail("Broken overlays must fail the read: " + broken);
            } catch (ArticleReaderException expected) {
                // an unknown default state, an overlay outside a state, an unknown action
            }
        }
    }
}
