/*
 * Provides the shared SAX plumbing for the package's XML readers. BaseHandler filters SAX
 * callbacks and forwards them to a subclass as onBeginElement and onEndElement calls, passing each
 * element's text, which it collects in a reusable CharBuffer. A subclass calls skipTag from
 * onBeginElement to hide an element and everything inside it; a depth counter tracks this. The
 * static converters turn attribute values into booleans, ints, floats, versions, rectangles,
 * colors and URIs, mostly using a default when the value is null. startDocument must run before
 * any element or text callback, because it creates the buffer.
 */
package com.elretor.destinations.articlemodel.parser;

import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;

import com.elretor.destinations.utils.UriUtils;
import com.elretor.destinations.utils.Version;

import java.io.InputStream;
import java.io.StringReader;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

abstract class AbstractXmlSaxParser {
    /**
     * Ignores a null stream and swallows any exception from close, so it can run in a finally
     * block without replacing the original error.
     */
    static void close(InputStream in) {
        if (in != null) {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    protected abstract static class BaseHandler extends DefaultHandler {
        /**
         * Zero while elements are being delivered; above zero it counts the open elements of the
         * subtree being skipped.
         */
        protected int _skippedTagDepth = 0;
        protected CharBuffer _charData;

        @Override
        public void startDocument() {
            _charData = new CharBuffer();
        }

        // External entities are never loaded; they resolve to empty content.
        @Override
        public InputSource resolveEntity(String publicId, String systemId) {
            return new InputSource(new StringReader(""));
        }

        @Override
        public void startElement(String uri, String localName, String qName,
                                 Attributes attributes) throws SAXException {
            // Inside a skipped subtree each nested start only deepens the count, so onBeginElement
            // never sees it.
            if (_skippedTagDepth > 0) {
                ++_skippedTagDepth;
                return;
            }
            // Clearing here means the text handed to onEndElement is only what arrived after the
            // most recent start tag.
            _charData.clear();
            onBeginElement(localName, attributes);
        }

        @Override
        public void characters(char ch[], int start, int length) {
            if (length <= 0 || _skippedTagDepth != 0) {
                return;
            }
            // Drop text which is entirely whitespace.
            for (int i = start, end = start + length; i < end; ++i) {
                // Valid XML whitespace: 0x09 (\t), 0x0A (\n), 0x0D (\r), 0x20 (space).
                switch (ch[i]) {
                    case '\t':
                    case '\n':
                    case '\r':
                    case ' ':
                        continue;
                    default:
                        // At the first non-whitespace character the whole chunk is kept, including
                        // any surrounding whitespace; each characters call is judged on its own,
                        // and SAX may split one text node across several calls.
                        _charData.append(ch, start, length);
                        return;
                }
            }
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if (_skippedTagDepth > 0) {
                // The skipped element's own end tag arrives at depth 1 and brings the count back
                // to zero, so onEndElement is not called for it either.
                --_skippedTagDepth;
                return;
            }
            // toString hands over a new String, so the subclass may keep the text after the buffer
            // is reused.
            onEndElement(localName, _charData.toString());
        }

        @Override
        public void endDocument() {
            // Once the buffer is dropped, any further element or text callback needs a new
            // startDocument first.
            _charData.clear();
            _charData = null;
        }

        protected abstract void onBeginElement(String localName, Attributes attributes)
                throws SAXException;

        protected abstract void onEndElement(String localName, CharSequence charData)
                throws SAXException;

        protected static Version safeParseVersion(String value, Version defaultVal) {
            if (value != null) {
                return Version.fromString(value);
            }
            return defaultVal;
        }

        protected static boolean convertToBoolean(CharSequence value) {
            return convertToBoolean(value, /*defaultVal=*/false);
        }

        protected static boolean convertToBoolean(CharSequence value, boolean defaultVal) {
            if (value != null) {
                // Only the exact, case-sensitive text "true" gives true; "True" or "1" give false,
                // and null gives the default.
                return "true".contentEquals(value);
            }
            return defaultVal;
        }

        protected static int convertToInt(CharSequence seq) {
            return convertToInt(seq, 0);
        }

        /**
         * Reads an optional minus sign, then decimal digits up to the first non-digit: "-42" gives
         * -42, "12px" gives 12, and "-" or "abc" give 0. Null gives the default, an empty sequence
         * throws NumberFormatException, and values beyond the int range wrap as int arithmetic
         * does.
         */
        protected static int convertToInt(CharSequence seq, int defaultVal) {
            if (seq != null) {
                int start = 0;
                boolean negative = false;
                int len = seq.length();
                if (len <= 0) {
                    throw new NumberFormatException("Bad integer");
                }
                if (seq.charAt(start) == '-') {
                    negative = true;
                }
                if (negative) {
                    ++start;
                }
                int val = 0;
                for (int i = start, x; i < len; ++i) {
                    x = seq.charAt(i);
                    if (x < '0' || x > '9') {
                        break;
                    }
                    val *= 10;
                    val += (x - '0');
                }
                if (negative) {
                    val = -val;
                }
                return val;
            }
            return defaultVal;
        }

        protected static Uri resolveAssetUri(Uri rootUri, String rawUri) {
            return UriUtils.resolveUri(rootUri, rawUri);
        }

        /**
         * Missing attributes count as 0, and Rect takes edges rather than sizes: x=10, y=20,
         * width=100, height=50 give Rect(10, 20, 110, 70).
         */
        protected static Rect parseRectangleAttributes(Attributes attributes) {
            int left = convertToInt(attributes.getValue("x"));
            int top = convertToInt(attributes.getValue("y"));
            int width = convertToInt(attributes.getValue("width"));
            int height = convertToInt(attributes.getValue("height"));
            return new Rect(left, top, left + width, top + height);
        }

        /**
         * Reads hex digits, after an optional 0x or 0X, up to the first non-hex character; only
         * the low 24 bits supply red, green and blue. With an opaque shadowColor, "0xff8800" gives
         * 0xFFFF8800.
         */
        static int convertColor(CharSequence seq, int shadowColor) {
            // Attribute not present or missing.
            if (seq == null) {
                return shadowColor;
            }
            int offset = 0;
            int len = seq.length();
            // Skip "0x" prefix if present!
            if (len > 2 && seq.charAt(0) == '0') {
                char ch = seq.charAt(1);
                if (ch == 'x' || ch == 'X') {
                    offset += 2;
                }
            }
            // Only RGB is parsed; the alpha of the given color is put back at the end.
            int arLevel = Color.alpha(shadowColor);
            int color = 0;
            for (int i = offset, x; i < len; ++i) {
                x = seq.charAt(i);
                if (x >= '0' && x <= '9') {
                    color *= 16;
                    color += x - '0';
                } else if (x >= 'a' && x <= 'f') {
                    color *= 16;
                    color += (x - 'a' + 0x0A);
                } else if (x >= 'A' && x <= 'F') {
                    color *= 16;
                    color += (x - 'A' + 0x0A);
                } else {
                    break;
                }
            }
            return Color.argb(arLevel, Color.red(color), Color.green(color),
                    Color.blue(color));
        }

        static int applyAlphaToColor(CharSequence seq, int shadowColor) {
            // Attribute not present or missing.
            if (seq == null) {
                return shadowColor;
            }
            try {
                // The text is a 0-to-1 fraction, scaled to 0–255 and truncated: "0.5" gives 127,
                // "2" clamps to 255 and "-1" clamps to 0. Red, green and blue stay those of
                // shadowColor.
                int alpha = (int) (Float.parseFloat(seq.toString()) * 255);
                // No-ops if already in range.
                alpha = Math.max(alpha, 0);
                alpha = Math.min(alpha, 255);
                return Color.argb(alpha, Color.red(shadowColor), Color.green(shadowColor),
                        Color.blue(shadowColor));
            } catch (NumberFormatException e) {
                // No-op. Fall thru to default case!
            }
            return shadowColor;
        }

        protected static float convertToFloat(CharSequence seq, float defaultVal) {
            if (seq != null) {
                // Bad text here throws NumberFormatException; it does not fall back to the
                // default.
                return Float.parseFloat(seq.toString());
            }
            return defaultVal;
        }

        protected static float convertToFloat(CharSequence seq) {
            return convertToFloat(seq, 0.0f);
        }

        /**
         * Meant to be called from onBeginElement. startElement has already passed this tag at
         * depth 0, so raising the depth to 1 hides its children and its own end tag.
         */
        protected void skipTag(String tag) {
            ++_skippedTagDepth;
        }
    }

    // Custom CharSequence that reuses its memory.
    // This is safe from within a SAX parser since its guaranteed stream
    // semantics will guarantee one thread and sequential calls of characters()
    // from inside that thread, with no threads writing/reading at same time.
    protected static final class CharBuffer implements CharSequence {
        /**
         * Created by the first non-empty append; only the first _size chars are valid.
         */
        private char _data[];
        private int _size = 0;

        CharBuffer() {
            // no-op
        }

        void clear() {
            _size = 0;
        }

        void append(char data[], int start, int len) {
            if (len > 0) {
                int newSize = _size + len;
                if (_data == null || _data.length < newSize) {
                    char oldData[] = _data;
                    // Grows to twice the needed size so that appends rarely copy: holding 10 chars
                    // in a full array and adding 6 allocates 32 and copies the 10 across.
                    _data = new char[newSize * 2];
                    if (oldData != null && _size > 0) {
                        System.arraycopy(oldData, 0, _data, 0, _size);
                    }
                }
                System.arraycopy(data, start, _data, _size, len);
                _size += len;
            }
        }

        @Override
        public String toString() {
            return _size == 0 ? "" : new String(_data, 0, _size);
        }

        @Override
        public int length() {
            return _size;
        }

        @Override
        public char charAt(int index) {
            if (index < 0 || index >= _size) {
                throw new IndexOutOfBoundsException();
            }
            return _data[index];
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            if (start < 0 || end < 0 || start > end || start > _size || end > _size) {
                throw new IndexOutOfBoundsException();
            }
            // When _data is null, _size is 0 and the bounds check has forced start and end to 0,
            // so "" is the only possible result.
            return _data != null ? new String(_data, start, end - start) : "";
        }
    }
}
