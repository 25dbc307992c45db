package com.elretor.destinations.model;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Stores the scroll position within an article. It comes in three forms:
 * <ul>
 * <li>a navigation target (tile index, -1 = last tile, or a 0-100 percentage of the whole
 * article) that the view must turn into a pixel offset: options FORCE_RECALCULATE_PIXELOFFSET;</li>
 * <li>an unscaled web view offset with its scale factor (HTML articles);</li>
 * <li>a pixel offset with the visible tile window and the focus tile (fixed layout articles).</li>
 * </ul>
 * A first or last index below 0 means the window is unknown.
 */
public class ArticleScrollPosition extends ScrollPosition {

    private static final long serialVersionUID = 1L;

    public enum ScrollPositionOptions {
        /**
         * The pixel offset is not known yet; recalculate it from the focus index and fraction
         * offset (or the percentage).
         */
        FORCE_RECALCULATE_PIXELOFFSET
    }

    /** The top of the article: offset 0 with the first tile visible and in focus. */
    public static final ArticleScrollPosition BEGINNING = new ArticleScrollPosition(0, 0, 0, 0);

    private int _pixelOffset = 0;
    private int _firstIndex = -1;
    private int _lastIndex = -1;
    private int _focusIndex = 0;
    private double _fractionOffset = 0;
    private boolean _isPercentage = false;
    private float _scaleFactor = Float.NaN;
    private ScrollPositionOptions _options = null;

    /**
     * @param position a tile index (-1 = the last tile; a fractional part is the offset inside
     *                 the tile), or a 0-100 percentage of the article when isPercentage is set
     */
    public ArticleScrollPosition(double position, boolean isPercentage) {
        _isPercentage = isPercentage;
        if (isPercentage) {
            _focusIndex = 0;
            _fractionOffset = position;
        } else {
            _focusIndex = (int) position;
            _fractionOffset = position == -1 ? 0 : position - _focusIndex;
        }
        // The target's own tile is its window, so a fixed layout controller created on it shows
        // that tile (setImmediateVisibility walks first..last) until a scroll reports the real one.
        if (_focusIndex >= 0) {
            _firstIndex = _focusIndex;
            _lastIndex = _focusIndex;
        }
        _options = ScrollPositionOptions.FORCE_RECALCULATE_PIXELOFFSET;
    }

    /**
     * @param pixelOffset unscaled scroll offset of a web view
     * @param scaleFactor the scale the offset was taken at
     */
    public ArticleScrollPosition(int pixelOffset, float scaleFactor) {
        _pixelOffset = pixelOffset;
        _scaleFactor = scaleFactor;
    }

    public ArticleScrollPosition(int pixelOffset, int firstIndex, int lastIndex, int focusIndex) {
        _pixelOffset = pixelOffset;
        _firstIndex = firstIndex;
        _lastIndex = lastIndex;
        _focusIndex = focusIndex;
    }

    public int getPixelOffset() {
        return _pixelOffset;
    }

    public int getFirstIndex() {
        return _firstIndex;
    }

    public int getLastIndex() {
        return _lastIndex;
    }

    public int getFocusIndex() {
        return _focusIndex;
    }

    /**
     * A 0-100 percentage of the article when {@link #isPercentage()}, otherwise the fraction
     * inside the focus tile.
     */
    public double getFractionOffset() {
        return _fractionOffset;
    }

    public boolean isPercentage() {
        return _isPercentage;
    }

    public float getScaleFactor() {
        return _scaleFactor;
    }

    public ScrollPositionOptions getOptions() {
        return _options;
    }

    @Override
    public boolean isValid() {
        return _focusIndex >= -1 && !Double.isNaN(_fractionOffset)
                && (_firstIndex < 0 || _lastIndex < 0 || _firstIndex <= _lastIndex);
    }

    @Override
    public boolean equalsIntervalIndexWindow(ScrollPosition otherScrollPosition) {
        if (!(otherScrollPosition instanceof ArticleScrollPosition)) {
            return false;
        }
        ArticleScrollPosition other = (ArticleScrollPosition) otherScrollPosition;
        return _firstIndex == other._firstIndex && _lastIndex == other._lastIndex;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ArticleScrollPosition)) {
            return false;
        }
        ArticleScrollPosition other = (ArticleScrollPosition) o;
        return _pixelOffset == other._pixelOffset
                && _firstIndex == other._firstIndex
                && _lastIndex == other._lastIndex
                && _focusIndex == other._focusIndex
                && Double.compare(_fractionOffset, other._fractionOffset) == 0
                && _isPercentage == other._isPercentage
                && Float.compare(_scaleFactor, other._scaleFactor) == 0
                && _options == other._options;
    }

    @Override
    public int hashCode() {
        int result = _pixelOffset;
        result = 31 * result + _focusIndex;
        result = 31 * result + _firstIndex;
        result = 31 * result + _lastIndex;
        return result;
    }

    @Override
    public String toString() {
        return "[ArticleScrollPosition pixelOffset=" + _pixelOffset + " first=" + _firstIndex
                + " last=" + _lastIndex + " focus=" + _focusIndex + " fraction=" + _fractionOffset
                + (_isPercentage ? "%" : "") + " scale=" + _scaleFactor + " options=" + _options + "]";
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeLong(serialVersionUID);
        out.writeInt(_pixelOffset);
        out.writeInt(_firstIndex);
        out.writeInt(_lastIndex);
        out.writeInt(_focusIndex);
        out.writeDouble(_fractionOffset);
        out.writeBoolean(_isPercentage);
        out.writeFloat(_scaleFactor);
        out.writeObject(_options);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.readLong();
        _pixelOffset = in.readInt();
        _firstIndex = in.readInt();
        _lastIndex = in.readInt();
        _focusIndex = in.readInt();
        _fractionOffset = in.readDouble();
        _isPercentage = in.readBoolean();
        _scaleFactor = in.readFloat();
        _options = (ScrollPositionOptions) in.readObject();
    }
}
