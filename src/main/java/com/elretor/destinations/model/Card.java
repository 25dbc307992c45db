package com.elretor.destinations.model;

import com.elretor.destinations.model.joins.CollectionElement;

/**
 * One card of the browse page: a collection element shown with its card template. The location is
 * the top-left cell the card occupies in its CardMatrix; it stays null until the card is placed.
 */
public class Card {

    private final CollectionElement _collectionElement;

    private CardMatrix.MatrixIndex _location = null;

    public Card(CollectionElement collectionElement) {
        _collectionElement = collectionElement;
    }

    public CollectionElement getCollectionElement() {
        return _collectionElement;
    }

    public ContentElement<?> getContentElement() {
        return _collectionElement.getContentElement();
    }

    /**
     * May be null when the element has no card template.
     */
    public CardTemplate getTemplate() {
        return _collectionElement.getCardTemplate();
    }

    public CardMatrix.MatrixIndex getLocation() {
        return _location;
    }

    /**
     * Recorded by CardMatrix.add when the card is placed.
     */
    void setLocation(CardMatrix.MatrixIndex location) {
        _location = location;
    }
}
