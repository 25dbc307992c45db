package com.elretor.destinations.model;

import android.annotation.SuppressLint;

import com.google.common.base.Strings;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.List;

/**
 * Stores the scroll position within a collection: the left, right and focus indices, the focus entity name,
 * the chunk and the viewable elements.
 * <p/>
 * Serialization through writeObject() and readObject() keeps only the focus entity name; all other fields
 * are ignored.
 */
public class CollectionScrollPosition extends ScrollPosition {

    /**
     * writeObject writes this value explicitly, and readObject reads it and ignores it.
     */
    private static final long serialVersionUID = 304L;

    private int _focusIndex = 0;
    private String _focusEntityName = null;
    private int _leftIndex = 0;
    private int _rightIndex = 0;
    private ISignalingPagedChunk _chunk;
    private List<CollectionElement> _viewableElements;


    /**
     * Full-position constructor. The chunk and viewable elements are required, but the indices are
     * not checked here; isValid() does that.
     */
    public CollectionScrollPosition(int leftIndex, int rightIndex, int focusIndex, String focusEntityName,
                                    ISignalingPagedChunk chunk,
                                    List<CollectionElement> viewableElements) {
        if (chunk == null) {
            throw new IllegalArgumentException("Chunk must not be null. If we don't know the full position, use the other constructor.");
        }
        if (viewableElements == null) {
            throw new IllegalArgumentException("Viewable elements must not be null. If we don't know the full position, use the other constructor.");
        }
        _leftIndex = leftIndex;
        _rightIndex = rightIndex;
        _focusIndex = focusIndex;
        _focusEntityName = focusEntityName;
        _chunk = chunk;
        _viewableElements = viewableElements;
    }

    /**
     * Partial position where only the focus name is known. Indices stay 0 and the chunk and list
     * stay null, so element lookups return null.
     */
    public CollectionScrollPosition(String focusEntityName) {
        _focusEntityName = focusEntityName;
    }

    public int getLeftIndex() {
        return _leftIndex;
    }

    public int getRightIndex() {
        return _rightIndex;
    }

    // this index is relative to the viewable elements
    public int getFocusIndex() {
        return _focusIndex;
    }

    public String getFocusEntityName() {
        return _focusEntityName;
    }

    public CollectionElement getFocusElement() {
        return getElementAtViewableIndex(_focusIndex);
    }

    /**
     * Returns null when there is no list or the index is outside it, rather than throwing.
     */
    public CollectionElement getElementAtViewableIndex(int viewableIndex) {
        if (_viewableElements == null || viewableIndex < 0 || viewableIndex >= _viewableElements.size()) {
            return null;
        }
        return _viewableElements.get(viewableIndex);
    }

    public ISignalingPagedChunk getChunk() {
        return _chunk;
    }

    public List<CollectionElement> getViewableElements() {
        return _viewableElements;
    }

    /**
     * Returns the position of the first element whose content element has this name, so with
     * duplicate names the first one wins. Returns -1 for a null name, no list, or no match.
     */
    public int getViewablePosition(String elementName) {
        int pos = -1;
        if (elementName != null && _viewableElements != null) {
            int count = 0;
            for (CollectionElement element : _viewableElements) {
                if (elementName.equals(element.getContentElement().getName())) {
                    pos = count;
                    break;
                }
                count++;
            }
        }

        return pos;
    }

    /**
     * The chunk and viewable list are ignored. Two positions with the same indices and focus name
     * are equal even if they refer to different chunks.
     */
    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        boolean equal = false;

        CollectionScrollPosition other = null;
        if (object instanceof CollectionScrollPosition) {
            other = (CollectionScrollPosition) object;
        }

        // We will *not* track the chunk or list of objects or any ancillary information here
        // as we are only tracking the actual indices
        if (other != null &&
                other._leftIndex == _leftIndex &&
                other._rightIndex == _rightIndex &&
                other._focusIndex == _focusIndex &&
                (other._focusEntityName == _focusEntityName || (_focusEntityName != null && _focusEntityName.equals(other._focusEntityName)))) {
            equal = true;
        }

        return equal;
    }

    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition other) {
        // Very similar to equals above, but we're not checking focus index. Just looking at the window (moving the drawn indices)
        boolean equal = false;
        if (other instanceof CollectionScrollPosition) {
            CollectionScrollPosition position = (CollectionScrollPosition) other;
            if (_leftIndex == position._leftIndex &&
                    _rightIndex == position._rightIndex &&
                    (position._focusEntityName == _focusEntityName || (_focusEntityName != null && _focusEntityName.equals(position._focusEntityName)))) {
                equal = true;
            }
        }

        return equal;
    }

    @Override
    public boolean isValid() {
        // For example, left 2, focus 5, right 8 is valid, and so is the partial constructor's 0,
        // 0, 0. Focus 9 with right 8 is not.
        return _leftIndex <= _focusIndex && _focusIndex <= _rightIndex;
    }

    /*
     * Since overriding equals() means hashCode() is expected to behave properly as well, we tie it to the focus
     * entity name, which equals() compares. The focus entity name is just a string, so we can use the string hashCode().
     */
    @Override
    public int hashCode() {
        // This stays consistent with equals(), since equal positions always have equal focus
        // names. Null maps to -1.
        return _focusEntityName == null ? -1 : _focusEntityName.hashCode();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        // The long, then the UTF string. readObject must read them in this same order. Indices,
        // chunk and list are not written, so a read position has 0 indices and a null chunk and
        // list.
        out.writeLong(serialVersionUID);
        // writeUTF throws if the encoded name exceeds 65535 bytes. Null and "" are both written as
        // "".
        out.writeUTF(_focusEntityName == null ? "" : _focusEntityName); // write a UTF string, using "" for null
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readLong(); // ignore serial version
        _focusEntityName = in.readUTF();
        // An empty string read back becomes null, so a null name survives the round trip.
        if (Strings.isNullOrEmpty(_focusEntityName)) {
            _focusEntityName = null;
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public String toString() {
        return String.format("%s: Left: %d, Right: %d, Focus: %d, Focus entity name: %s",
                getClass().getSimpleName(), _leftIndex, _rightIndex, _focusIndex, _focusEntityName);

    }
}
