package com.elretor.destinations.browseview;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Card;
import com.elretor.destinations.model.CardMatrix;
import com.elretor.destinations.model.CardTemplate;

import java.util.List;

public class LayoutAlgorithm {

    /**
     * Island cards go in first at their preset locations, so flowed cards route around them
     * through canFit. The remaining cards then fill the first free slot at or after the paging
     * index.
     */
    public static void apply(CardMatrix cardMatrix, List<Card> cards, List<Card> islandCards) {

        // Before we start laying out cards we must check if the cardMatrix is already partially
        // populated. If it is, we do not want to start writing our cards at the same index.
        CardMatrix.MatrixIndex pagingIndex = cardMatrix.getNextPagingIndex();

        if (islandCards != null) {
            for (Card card : islandCards) {
                if (card.getLocation() == null) {
                    // Throws on the first island card without a location; island cards added
                    // before it stay in the matrix.
                    throw new IllegalArgumentException("All island cards must have a preset location");
                }

                cardMatrix.add(card.getLocation().row, card.getLocation().column, card);
            }
        }

        // if cards is empty, or there is nothing else to put on the page, then just skip flow
        if(cards != null && cards.size() > 0) {
            // notifyApplyDone is reached only inside this branch, so a call with no flowed cards
            // sends no notification.
            DpsLog.v(
                    DpsLogCategory.BROWSE_VIEW,
                    "Loading %d cards into the browse view matrix. Starting at index %d with element %s",
                    cards.size(),
                    cardMatrix.getCount(),
                    cards.get(0).getContentElement().getId());



            for (Card card : cards) {
                CardTemplate cardTemplate = card.getTemplate();

                if (cardTemplate == null) {
                    DpsLog.e(
                            DpsLogCategory.BROWSE_VIEW,
                            "Missing card template for card %s in collection %s.",
                            card.getContentElement().getName(),
                            card.getCollectionElement().getCollection().getName());

                    continue;
                } else if (cardTemplate.isShell()) {
                    DpsLog.e(
                            DpsLogCategory.BROWSE_VIEW,
                            "Attempting to apply layout algorithm using shell Template: " + cardTemplate.getName());

                    continue;
                }

                // A width of -1 means full width, so on a 4-wide matrix the card takes all 4
                // columns.
                int matrixCardCount = cardMatrix.getWidth(),
                        cardUniformSize = cardTemplate.getWidth() == -1 ? matrixCardCount : cardTemplate.getWidth();

                if (matrixCardCount < cardUniformSize) {
                    DpsLog.e(DpsLogCategory.BROWSE_VIEW,
                            "The card with id %s does not fit in the layout (cardSize: %d, matrixSize: %d)",
                            card.getCollectionElement().getId(), cardUniformSize, matrixCardCount);

                    continue;
                }

                // Start at our paging index for this card. After it has been placed, we want to make
                // sure that if it was a single wide we update the paging indexes so that we start
                // searching in the correct place for more single wide
                int row = pagingIndex.row, col = pagingIndex.column;
                boolean cardIsPlaced = false;

                // There is no row limit, so this loop ends only when canFit succeeds on some row.
                while (!cardIsPlaced) {
                    for (; col < cardMatrix.getWidth(); col++) {
                        // Skips start columns where the card would run past the right edge. For
                        // example, width 4, card width 2 and col 3 leave only 1 column.
                        if (cardMatrix.getWidth() - col < cardUniformSize) {
                            // the card won't fit in the remaining space on the current row
                            break;
                        }

                        if (cardMatrix.canFit(row, col, card)) {
                            cardMatrix.add(row, col, card);
                            cardIsPlaced = true;
                            break;
                        }
                    }

                    // reset the column to 0 and increment the row for the next iteration.
                    col = 0; row++;
                }

                // is this card a singleton?
                boolean isSingleton = (cardUniformSize == 1) && (cardTemplate.getHeight() == 1);
                // Only 1x1 cards move the paging index, so wider cards leave earlier gaps for
                // later singletons. Row was already incremented past the placement, so row - 1 is
                // the row holding the card.
                if (isSingleton) {
                    // update the paging index to start at the beginning of the row of the last card inserted.
                    // the -1 indicates that we should check to see if we can cram more cards
                    // into the current row before moving on to the next
                    pagingIndex.row = row - 1;
                    // col was reset to 0 after placement, so the next singleton rescans that row
                    // from its first column.
                    pagingIndex.column = col;
                }
            }
                // Notify that the layout's done
                cardMatrix.notifyApplyDone();
        }
    }
}
