package com.elretor.destinations.utils;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Base class for dealing with XML parses to reduce copy paste code fairly
 * everywhere. It contains a bunch of helper methods to use when parsing.
 */
public class BaseXmlParser {
	
	/**
     * ISO 8601 date parser. A trailing 'Z' is replaced by "GMT" and a ':' in a
     * trailing UTC offset is removed before parsing.
     */
    private static final DateFormat _dateParser = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US) {
		@Override
		public Date parse(String source, ParsePosition pos) {
			// Set timezone to GMT.
			if (source.endsWith("Z")) {
				return super.parse(source.substring(0, source.length() - 1) + "GMT", pos);
			} else {
				return super.parse(source.replaceFirst(":(?=[0-9]{2}$)", ""), pos);
			}
		}
	};
	
	protected static XmlPullParser createParser(InputStream in) throws XmlPullParserException {
		XmlPullParser parser = PullParserFactory.getInstance().buildParser();		
		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput(in, null);
		return parser;
	}
	
	  // Helper method to form text data
    protected static String readXmlText(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = null;
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    // Helper method to return an empty string, if data is not available, instead 
    // of "null"
    protected static String readXmlTextNoFail(XmlPullParser parser) throws XmlPullParserException, IOException {
        String result = readXmlText(parser);
        if (result == null) {
            result = "";
        }
        return result;
    }

    // Helper method to skip a tag
    protected static void skipTag(XmlPullParser parser) throws XmlPullParserException, IOException {
        int skipCount = 1;
        while (skipCount != 0) {
            switch (parser.next()) {
            case XmlPullParser.START_TAG:
                skipCount++;
                break;
            case XmlPullParser.END_TAG:
                skipCount--;
            default:
                break;
            }
        }
    }
	
	/**
     * Converts an xml string to a date object. This can accept one of the following formats:<br>
     * <ul>
     * <li> yyyy-MM-dd'T'HH:mm:ssZ (trailing Z indicates UTC)</li>
     * <li> yyyy-MM-dd'T'HH:mm:ss+hh:mm (trailing offset to UTC)</li>
     * </ul>
     * 
     * @param dateString
     *                Xml string to parse.
     * @return Date object, null if the string is null or empty.
     * @throws ParseException if the string cannot be parsed.
     */
    public static Date parseDateString(String dateString) throws ParseException {
        Date date = null;
        if (dateString != null && !dateString.isEmpty()) {
            synchronized (_dateParser) { 
                date = _dateParser.parse(dateString); 
            }
        }
        return date;
    }
	
}
