/*
 * Turns the configuration service's XML reply into a map from endpoint name to text.
 * parseViewerRoles walks the children of the root result element: it skips apis, hands each
 * endpoints element to parseEndpoints and merges what that returns, and logs and skips any other
 * tag. Pull-parser errors are rethrown as IOException, so callers handle a single exception type.
 */
package com.elretor.destinations.configuration;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class ConfigurationParser extends BaseXmlParser {
    
    @Inject
    public ConfigurationParser() {
    }

    /**
     * Parses the configuration service response.
     * @param in The input stream to read the configuration service response.
     * @return The parsed endpoint mapping
     * @throws IOException
     */
    public Map<String,String> parseViewerRoles(InputStream in) throws IOException {
        Map<String, String> endpoints = new HashMap<String, String>();
        try {
            XmlPullParser xpp = createParser(in);
            xpp.nextTag();
            // Unless the first tag is result, this throws XmlPullParserException, which surfaces
            // to the caller as IOException.
            xpp.require(XmlPullParser.START_TAG, null, "result");
            // The loop ends at the next END_TAG that next() returns, so each branch below must
            // leave the parser on the closing tag of the child it handled.
            while (xpp.next() != XmlPullParser.END_TAG) {
                if (xpp.getEventType() != XmlPullParser.START_TAG) {
                    continue;
                }
                String name = xpp.getName();
                if (name.equals("apis")) {
                    skipTag(xpp);
                } else if (name.equals("endpoints")) {
                    // Several endpoints blocks are merged into one map, and a name seen again
                    // later overwrites the earlier value.
                    endpoints.putAll(parseEndpoints(xpp));
                } else {
                    DpsLog.e(DpsLogCategory.CONFIG, "Skipping unexpected start tag [%s] while parsing viewer roles.", name);
                    skipTag(xpp);
                }
            }
            return endpoints;
        } catch (XmlPullParserException e) {
            // Wrapping keeps the method's signature to IOException alone.
            throw new IOException(e);
        }
    }

    /**
     * Parses the endpoints tag.
     * @param xpp The pull parser positioned on the endpoints tag.
     * @return The parsed enpoint mapping.
     * @throws XmlPullParserException
     * @throws IOException
     */
    private Map<String,String> parseEndpoints(XmlPullParser xpp)
            throws XmlPullParserException, IOException {
        Map<String, String> endpoints = new HashMap<String, String>();

        xpp.require(XmlPullParser.START_TAG, null, "endpoints");

        // Each child start tag becomes one entry keyed by its element name, with the value that
        // readXmlTextNoFail reads for it; a repeated name keeps the last value.
        while (xpp.next() != XmlPullParser.END_TAG) {
            if (xpp.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            endpoints.put(xpp.getName(), readXmlTextNoFail(xpp));
        }
        return endpoints;
    }
}
