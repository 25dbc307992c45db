/*
 * Iterates a list starting from an initial index: it returns that item, then alternates one step
 * below and one step above it. The traversal type decides which side comes first. When a step runs
 * past a list end, the iterator either wraps to the other end or, without wraparound, moves one
 * further on the opposite side instead. next computes the following index eagerly and stores -1
 * once done, and hasNext and getIndexOfNextItem read that value.
 */
package com.elretor.destinations.utils;

import java.util.Iterator;
import java.util.List;

/**
 * Iterator<T> implementation that goes through a List<T>
 * according to the specified traversal type and wraparound setting.
 *
 * For outward-going traversal, iteration starts at the initial index and then
 * alternates between the items below and above it, moving further out each time.
 */
public class DpsIterator<T> implements Iterator<T> {

    public enum TraversalType { OUTWARD_HIGH_INDEX_FIRST, OUTWARD_LOW_INDEX_FIRST }

    /**
     * The public constructor sets both to the same index. When they differ, items from first up to
     * last are returned in ascending order before outward steps begin.
     */
    private final int _firstInitialIndex;
    private final int _lastInitialIndex;

    private final List<T> _list;
    private int _currentIndex = 0;
    /**
     * Farthest index reached on each side; without wraparound one counter can pass a list end
     * (e.g. -1), and the opposite counter is advanced instead.
     */
    private int _backwardCounter = 0;
    private int _forwardCounter = 0;
    /**
     * Outward steps taken; its parity picks the side, and it caps the iteration at the number of
     * items outside the initial range.
     */
    private int _numIterations = 0;
    private final TraversalType _traversalType;
    private final boolean _wrapsAround;

    public DpsIterator(List<T> list, int initialIndex, TraversalType traversalType, boolean wrapsAround)
    {
        this(list, initialIndex, initialIndex, traversalType, wrapsAround);
    }

    private DpsIterator(List<T> list, int firstInitialIndex, int lastInitialIndex,
                        TraversalType traversalType, boolean wrapsAround)
    {
        if (list == null)
        {
            throw new IllegalArgumentException("List must not be null");
        }

        // The index checks apply only to a non-empty list; with an empty list hasNext is false
        // from the start, whatever index was passed.
        if (!list.isEmpty())
        {
            if (firstInitialIndex < 0 || firstInitialIndex >= list.size())
            {
                throw new IllegalArgumentException("First index " + firstInitialIndex +
                        " is not contained within the list size " + list.size());
            }
            else if (lastInitialIndex < 0 || lastInitialIndex >= list.size())
            {
                throw new IllegalArgumentException("Last index " + lastInitialIndex +
                    " is not contained within the list size " + list.size());
            }
            else if (lastInitialIndex < firstInitialIndex)
            {
                throw new IllegalArgumentException("Last index " + lastInitialIndex +
                    " must be greater than or equal to first index " + firstInitialIndex);
            }
        }

        _firstInitialIndex = firstInitialIndex;
        _lastInitialIndex = lastInitialIndex;
        _list = list;
        _currentIndex = _backwardCounter = _firstInitialIndex;
        _forwardCounter = _lastInitialIndex;
        _traversalType = traversalType;
        _wrapsAround = wrapsAround;
    }

    @Override
    public boolean hasNext() {
        // After the last item the index is -1; calling next then makes List.get throw
        // IndexOutOfBoundsException.
        return _currentIndex >= 0 && _currentIndex < _list.size();
    }

    @Override
    public T next() {

        T result = _list.get(_currentIndex);

        if (_currentIndex >= _firstInitialIndex && _currentIndex < _lastInitialIndex)
        {
            _currentIndex++;
        }
        else
        {
            switch (_traversalType)
            {
                case OUTWARD_LOW_INDEX_FIRST:
                case OUTWARD_HIGH_INDEX_FIRST:
                    // Stop once every item outside the initial range has been visited.
                    _currentIndex = _numIterations >= _list.size() - (_lastInitialIndex - _firstInitialIndex + 1)
                            ? -1 : getNextIndex();
                    break;
                default:
                    throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
            }
        }

        return result;
    }

    private int getNextIndex()
    {
        int result;

        switch (_traversalType)
        {
            case OUTWARD_LOW_INDEX_FIRST:
                // The post-increment means the parity is read before this step is counted, so step
                // 0 goes down for low first and up for high first.
                result = _numIterations++ % 2 == 0 ? --_backwardCounter : ++_forwardCounter;
                break;

            case OUTWARD_HIGH_INDEX_FIRST:
                result = _numIterations++ % 2 == 0 ? ++_forwardCounter :  --_backwardCounter;
                break;

            default:
                throw new UnsupportedOperationException("Unsupported traversal type: " + _traversalType);
        }

        // Check the bounds and wrap or retreat accordingly.
        if (result < 0)
        {
            if (_wrapsAround)
            {
                result += _list.size();
            }
            else
            {
                // Example: size 4, initial 0, low first: the step down gives -1, so without
                // wraparound the order is 0, 1, 2, 3; with wraparound -1 becomes 3, giving 0, 3,
                // 1, 2.
                result = ++_forwardCounter;
            }
        }
        else if (result >= _list.size())
        {
            if (_wrapsAround)
            {
                // One past the end maps to index 0, two past to index 1, and so on.
                result = result % _list.size();
            }
            else
            {
                result = --_backwardCounter;
            }
        }

        return result;
    }

    /**
     Returns the index of the next item to iterate over.

     @return -1 if there aren't any more elements to iterate over
     or the index of the next item.
     */
    public int getIndexOfNextItem()
    {
        return hasNext() ? _currentIndex: -1;
    }

    @Override
    public void remove() {
        throw new UnsupportedOperationException("Remove is not implemented.");
    }
}
