/*
 * Builds cards of four template sizes through EntityFactory, lays them into a 3-column CardMatrix
 * with LayoutAlgorithm.apply, and checks where each card lands. Also checks the matrix count and
 * height, canFit, the cards-added signal, Java serialization and clear. The helpers share the
 * _factory field, which must be set before they are called. A counter gives each article a
 * distinct href and each collection element its position.
 */
package com.elretor.destinations.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.browseview.LayoutAlgorithm;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.model.vo.ArticleDescriptor;
import com.elretor.destinations.model.vo.CardTemplateDescriptor;
import com.elretor.destinations.signal.Signal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The browse page grid: LayoutAlgorithm placing cards of several sizes into a CardMatrix.
 */
@RunWith(RobolectricTestRunner.class)
public class CardMatrixTest {

    private EntityFactory _factory;
    /**
     * Increases once per card, giving each article a distinct href and name and each collection
     * element its index.
     */
    private int _count = 0;

    private CardTemplate template(int width, int height) {
        CardTemplateDescriptor desc = new CardTemplateDescriptor();
        desc.selfHref = "/cardtemplate/t" + width + "x" + height;
        desc.name = "t" + width + "x" + height;
        desc.width = width;
        desc.height = height;
        desc.blueprint = CardTemplate.CardBlueprint.IMAGE_ON_TOP;
        return _factory.getOrCreateCardTemplate(desc);
    }

    private Card card(CardTemplate template) {
        ArticleDescriptor desc = new ArticleDescriptor();
        desc.selfHref = "/article/a" + _count;
        desc.name = "a" + _count;
        Article article = _factory.getOrCreateArticle(desc);
        // The post-increment passes the same value used in the href above, then advances for the
        // next card.
        return new Card(_factory.createCollectionElement(null, article, 0, _count++, null, template));
    }

    private static void assertAt(Card card, int row, int column) {
        assertEquals(row, card.getLocation().row);
        assertEquals(column, card.getLocation().column);
    }

    @Test
    public void cardsFlowIntoTheFirstFreeCellsAndSingletonsFillGaps() throws Exception {
        _factory = MainApplication.getApplication().getApplicationGraph().get(EntityFactory.class);
        // A width of -1 is the full-row template, as the placement at row 1, column 0 below shows.
        CardTemplate single = template(1, 1), wide = template(2, 1), fullRow = template(-1, 1), big = template(2, 2);
        List<Card> cards = new ArrayList<>();
        for (CardTemplate t : new CardTemplate[] {single, wide, fullRow, single, single, big, single}) {
            cards.add(card(t));
        }

        CardMatrix matrix = new CardMatrix(3);
        final List<Integer> added = new ArrayList<>();
        matrix.getCardsAddedSignal().add(new Signal.Handler<Integer>() {
            @Override
            public void onDispatch(Integer last) {
                added.add(last);
            }
        });
        LayoutAlgorithm.apply(matrix, cards, null);

        assertAt(cards.get(0), 0, 0);
        assertAt(cards.get(1), 0, 1);   // 2 wide next to the first card
        assertAt(cards.get(2), 1, 0);   // a full row starts a new row
        assertAt(cards.get(3), 2, 0);
        assertAt(cards.get(4), 2, 1);
        assertAt(cards.get(5), 3, 0);   // 2x2 does not fit in the one cell left on row 2
        assertAt(cards.get(6), 2, 2);   // the next singleton fills that cell
        assertEquals(7, matrix.getCount());
        // Height 5 covers rows 0 to 4, because the 2x2 card placed at row 3 also covers row 4.
        assertEquals(5, matrix.getHeight());
        // get takes the order in which cards were added, not the grid position: index 5 is the 2x2
        // card.
        assertSame(cards.get(5), matrix.get(5));
        // Row 4, column 1 is covered by the 2x2 card, while row 4, column 2 is free.
        assertFalse(matrix.canFit(4, 1, cards.get(0)));
        assertTrue(matrix.canFit(4, 2, cards.get(0)));
        // The signal fired once for the whole apply call, carrying 6, the index of the last card
        // added.
        assertEquals(1, added.size());
        assertEquals(Integer.valueOf(6), added.get(0));

        // Stored with its collection: the width survives, the cards do not.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(matrix);
        CardMatrix stored = (CardMatrix) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(3, stored.getWidth());
        assertEquals(0, stored.getCount());

        matrix.clear();
        assertEquals(0, matrix.getCount());
        // After clear the paging index is back at row 0, and the cell that held the 2x2 card can
        // take it again.
        assertEquals(0, matrix.getNextPagingIndex().row);
        assertTrue(matrix.canFit(0, 0, cards.get(5)));
    }
}
