/*
 * Distills card templates that share 5 px side margins, 2 px padding on every side, a 1 px left
 * border, a 3:1 image and a 12sp field, using display metrics at density 2. Each call hands the
 * template the cell size, gutter, column count, metrics, matrix and screen, and fills a
 * DistilledCardTemplate with pixel boxes for the card, its image and its metadata group. The first
 * test also checks the completion signal and that the template reports having distilled for that
 * matrix and screen. The second compares where the side-by-side blueprints place image and
 * metadata, and shows that a metadata-only card drops the image.
 */
package com.elretor.destinations.browseview.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.model.CardMatrix;
import com.elretor.destinations.model.CardTemplate;
import com.elretor.destinations.model.DistilledCardTemplate;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.vo.CardTemplateDescriptor;
import com.elretor.destinations.signal.Signal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Card templates distilled to pixel boxes for one cell size, as BrowseView does before cards are
 * measured.
 */
@RunWith(RobolectricTestRunner.class)
public class CardTemplateDistillerTest {

    private EntityFactory _factory;
    private DisplayMetrics _metrics;

    @Before
    public void setUp() {
        _factory = MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class);
        _metrics = new DisplayMetrics();
        // At density 2, 1 sp is 2 px; px values are used as written.
        _metrics.density = 2f;
        _metrics.scaledDensity = 2f;
        _metrics.xdpi = 320f;
    }

    /**
     * Each template gets its own name, and so its own href, so the tests don't share one.
     */
    private CardTemplate template(String name, int width, CardTemplate.CardBlueprint blueprint) {
        CardTemplateDescriptor desc = new CardTemplateDescriptor();
        desc.selfHref = "/cardtemplate/" + name;
        desc.name = name;
        desc.width = width;
        desc.height = 1;
        desc.blueprint = blueprint;
        // Only the left and right margins are set, so the card keeps its full cell height.
        desc.margins.put(CardTemplate.Layout.LEFT, "5px");
        desc.margins.put(CardTemplate.Layout.RIGHT, "5px");
        for (CardTemplate.Layout side : CardTemplate.Layout.values()) {
            desc.padding.put(side, "2px");
        }
        // Only the left side has a border, so insets are 3 px on the left and 2 px elsewhere.
        desc.borders.get(CardTemplate.Layout.LEFT).stroke = "1px";
        desc.image = new CardTemplateDescriptor.TemplateImage();
        // Image height is its width divided by 3.
        desc.image.aspectRatio = 3.0;
        desc.metadataGroup.field1 = new CardTemplateDescriptor.TextField();
        desc.metadataGroup.field1.fontSize = "12sp";
        return _factory.getOrCreateCardTemplate(desc);
    }

    private DistilledCardTemplate distill(CardTemplate template) {
        DistilledCardTemplate distilled = new DistilledCardTemplate();
        // Cells of 100 x 80 with a 10 px gutter in a 3-column matrix.
        template.distill(distilled, 100, 80, 12, 10, 3, _metrics, new CardMatrix(3), new Dimension(1000, 800));
        return distilled;
    }

    @Test
    public void imageOnTopCardSpansItsCellsAndStacksTheImageOverTheMetadata() {
        CardTemplate template = template("top", 2, CardTemplate.CardBlueprint.IMAGE_ON_TOP);
        DistilledCardTemplate distilled = new DistilledCardTemplate();
        // An array, so the anonymous handler can set the flag.
        final boolean[] completed = {false};
        distilled.distillationComplete.add(new Signal.Handler<Void>() {
            @Override
            public void onDispatch(Void data) {
                completed[0] = true;
            }
        });
        CardMatrix matrix = new CardMatrix(3);
        Dimension screen = new Dimension(1000, 800);
        template.distill(distilled, 100, 80, 12, 10, 3, _metrics, matrix, screen);

        assertTrue(distilled.initialized);
        assertTrue(completed[0]);
        // The record is kept per matrix and screen, the same ones passed to distill.
        assertTrue(template.hasDistilled(matrix, screen));
        // Two cells and the gutter between them, less the card's own margins.
        assertEquals(200, distilled.width);
        assertEquals(80, distilled.height);
        assertEquals(5, distilled.marginLeft);
        // Inside the 1 px left border and 2 px padding.
        assertEquals(195, distilled.internalWidth);
        // 80 less 2 px padding above and below; there is no top or bottom border.
        assertEquals(76, distilled.internalHeight);
        assertTrue(distilled.image.isVisible);
        // The image starts inside the border and padding: 1 + 2 = 3 from the left, 2 from the top.
        assertEquals(3, distilled.image.left);
        assertEquals(2, distilled.image.top);
        assertEquals(195, distilled.image.width);
        assertEquals(65, distilled.image.height);   // width / aspect ratio 3
        // The metadata group fills what is left below the image.
        assertEquals(67, distilled.metadataGroup.top);
        // Starts at 2 + 65 = 67, just below the image, and ends at 80 - 2 = 78, above the bottom
        // padding.
        assertEquals(78, distilled.metadataGroup.bottom);
        assertEquals(195, distilled.metadataGroup.width);
        // 12sp is 24 px here, handed back in sp because TextView.setTextSize takes sp.
        assertEquals(12, distilled.metadataGroup.field1.fontSize);
        assertEquals(195, distilled.metadataGroup.field1.width);
    }

    @Test
    public void blueprintsPlaceImageAndMetadataSideBySideOrDropTheImage() {
        DistilledCardTemplate left = distill(template("left", 1, CardTemplate.CardBlueprint.IMAGE_ON_LEFT));
        assertEquals(3, left.image.left);
        // Beside the metadata, the image takes the full internal height, 76, instead of width / 3.
        assertEquals(76, left.image.height);
        assertEquals(left.image.right, left.metadataGroup.left);
        // The inner right edge is the internal width plus the 3 px left inset.
        assertEquals(left.internalWidth + 3, left.metadataGroup.right);

        DistilledCardTemplate right = distill(template("right", 1, CardTemplate.CardBlueprint.IMAGE_ON_RIGHT));
        // Mirrored: the image ends at the inner right edge and the metadata starts at the left
        // inset.
        assertEquals(right.internalWidth + 3, right.image.right);
        assertEquals(3, right.metadataGroup.left);
        assertEquals(right.image.left, right.metadataGroup.right);

        DistilledCardTemplate textOnly = distill(template("text", -1, CardTemplate.CardBlueprint.METADATA_ONLY));
        // The metadata-only blueprint hides the image.
        assertFalse(textOnly.image.isVisible);
        // -1 spans all three columns.
        assertEquals(3 * 100 + 2 * 10 - 10, textOnly.width);
        assertEquals(textOnly.internalWidth, textOnly.metadataGroup.width);
        // With no image above, the metadata starts at the top padding.
        assertEquals(2, textOnly.metadataGroup.top);
    }
}
