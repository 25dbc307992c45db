package com.elretor.destinations.model;

import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Grid of the browse page: a fixed number of columns and as many rows as the placed cards need.
 * Cards are kept in the order they were added, which is the adapter order. A card covers the
 * cells of its template (width -1 = the whole row).
 * <p/>
 * Serialization keeps only the width: cards are not serializable, so a matrix read back from the
 * database is empty and is filled again from the collection's elements.
 */
public class CardMatrix implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * A cell of the matrix.
     */
    public static class MatrixIndex {
        public int row;
        public int column;

        public MatrixIndex(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    private int _width;

    // _cells.get(row)[column] is the card occupying that cell, or null
    private transient List<Card[]> _cells = new ArrayList<>();

    private transient List<Card> _cards = new ArrayList<>();

    private transient MatrixIndex _nextPagingIndex = new MatrixIndex(0, 0);

    private transient SignalFactory.SignalImpl<Integer> _cardsAddedSignal = new SignalFactory().createSignal();

    public CardMatrix(int width) {
        _width = width;
    }

    public synchronized int getWidth() {
        return _width;
    }

    /**
     * The number of rows holding at least one cell in use.
     */
    public synchronized int getHeight() {
        return _cells.size();
    }

    public synchronized int getCount() {
        return _cards.size();
    }

    public synchronized Card get(int position) {
        return _cards.get(position);
    }

    /**
     * The cell where the next flowed card starts its search; LayoutAlgorithm moves it on.
     */
    public MatrixIndex getNextPagingIndex() {
        return _nextPagingIndex;
    }

    public Signal<Integer> getCardsAddedSignal() {
        return _cardsAddedSignal;
    }

    /**
     * Whether every cell the card would cover, with its top-left corner at row/column, is inside
     * the width and free.
     */
    public synchronized boolean canFit(int row, int column, Card card) {
        int cardWidth = getCardWidth(card);
        int cardHeight = getCardHeight(card);

        if (row < 0 || column < 0 || column + cardWidth > _width) {
            return false;
        }

        for (int r = row; r < row + cardHeight && r < _cells.size(); r++) {
            Card[] cells = _cells.get(r);
            for (int c = column; c < column + cardWidth; c++) {
                if (cells[c] != null) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Places the card with its top-left corner at row/column, occupying its cells, and appends it
     * to the card list.
     */
    public synchronized void add(int row, int column, Card card) {
        int cardWidth = getCardWidth(card);
        int cardHeight = getCardHeight(card);

        if (row < 0 || column < 0 || column + cardWidth > _width) {
            throw new IllegalArgumentException("The card does not fit at row " + row + ", column " + column);
        }

        while (_cells.size() < row + cardHeight) {
            _cells.add(new Card[_width]);
        }

        for (int r = row; r < row + cardHeight; r++) {
            Card[] cells = _cells.get(r);
            for (int c = column; c < column + cardWidth; c++) {
                cells[c] = card;
            }
        }

        card.setLocation(new MatrixIndex(row, column));
        _cards.add(card);
    }

    /**
     * Tells listeners that a layout pass is done; the data is the position of the last card.
     */
    public void notifyApplyDone() {
        _cardsAddedSignal.dispatch(getCount() - 1);
    }

    /**
     * Removes every card and resets the paging index.
     */
    public synchronized void clear() {
        _cells.clear();
        _cards.clear();
        _nextPagingIndex.row = 0;
        _nextPagingIndex.column = 0;
    }

    private int getCardWidth(Card card) {
        CardTemplate template = card.getTemplate();
        int width = template == null ? 1 : template.getWidth();
        return width == -1 ? _width : width;
    }

    private int getCardHeight(Card card) {
        CardTemplate template = card.getTemplate();
        return template == null ? 1 : Math.max(1, template.getHeight());
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(serialVersionUID);
        out.writeInt(_width);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readLong();
        _width = in.readInt();
        _cells = new ArrayList<>();
        _cards = new ArrayList<>();
        _nextPagingIndex = new MatrixIndex(0, 0);
        _cardsAddedSignal = new SignalFactory().createSignal();
    }
}
