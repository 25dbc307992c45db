/*
 * A lazily created process-wide singleton that holds an XmlPullParserFactory and hands out new XML
 * pull parsers. getInstance is synchronized, so concurrent first calls create only one instance.
 * buildParser prefers Android's Xml.newPullParser and falls back to the held factory when that
 * throws AssertionError or yields null. Parser errors are rethrown as RuntimeException.
 */
package com.elretor.destinations.utils;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class PullParserFactory
{    
    private static PullParserFactory _instance  = null;
    private XmlPullParserFactory     _factory   = null;
    
    private PullParserFactory()
    {
        try
        {
            // If factory creation fails, the constructor throws, so _instance stays null and a
            // later getInstance call tries again.
            _factory = XmlPullParserFactory.newInstance();
        }
        catch (XmlPullParserException e)
        {
            throw new RuntimeException(e);
        }
    }
    
    public static synchronized PullParserFactory getInstance()
    {
        if (_instance == null)
        {
            _instance = new PullParserFactory();
        }
        return _instance;
    }

    public XmlPullParser buildParser()
    {
        try
        {
            XmlPullParser parser = null;
            try {
                // An AssertionError here is swallowed so that the factory fallback below can
                // supply the parser.
                parser = Xml.newPullParser();
            } catch (AssertionError e) {
            }
            // If Xml.newPullParser() doesn't work, then let's go with
            // what we've got.
            if (parser == null) {
                parser = _factory.newPullParser();
            }
            return parser;
        }
        catch (XmlPullParserException e)
        {
            throw new RuntimeException(e);
        }
    }
}
