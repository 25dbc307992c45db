/*
 * Reads the bundled application_settings raw resource into a flat map of settings. Only the
 * Android section is kept: nested tags become slash-joined keys with their text values. Rendition
 * tags are collected into a list of Dimension under SupportedRenditions, and PublicationIdChoice
 * tags into a list of name/value Pair under Backdoor/PublicationIdChoices. A Marketplace child
 * named GooglePlay, Amazon or Samsung is stored under Marketplace. Every failure is logged and
 * whatever was parsed before it is returned.
 */
package com.elretor.destinations.configuration;

import android.content.Context;
import android.content.res.Resources;
import android.util.Pair;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.elretor.destinations.R;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.BaseXmlParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

@Singleton
class LocalSettingsReader {
    private Context _context;
    
    /** Constructor */
    @Inject
    public LocalSettingsReader(Context context) {
        _context = context;
    }
    
    /**
     * Parses the application settings.
     * @return The parsed application settings.
     */
    public Map<String, Object> getSettings() {
        // A fresh map is built on each call, and a missing or malformed file yields a partial or
        // empty map instead of an exception.
        Map<String, Object> settings = new HashMap<String, Object>();
        try {
            AppSettingsXmlParser.parseAppSettingsXml(_context.getResources().openRawResource(R.raw.application_settings), settings);
        }
        catch(Resources.NotFoundException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to find the application-settings.xml file", e);
        }
        catch (XmlPullParserException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }
        catch (IOException e) {
            DpsLog.e(DpsLogCategory.SETTINGS, "Failed to parse the application-settings.xml file", e);
        }
        return settings;
    }

    private static class AppSettingsXmlParser extends BaseXmlParser {        
        
        /**
         * Parses the application settings xml.
         * @param in Input stream to read the application settings xml.
         * @param settings Map that receives the parsed settings.
         * @throws XmlPullParserException
         * @throws IOException
         */
        public static void parseAppSettingsXml(InputStream in, Map<String, Object> settings)
                throws XmlPullParserException, IOException {
            XmlPullParser xpp = createParser(in);
            // Moves to the first start tag, so the loop below begins on the root element.
            xpp.nextTag();

            try {
                int eventType = xpp.getEventType();
                // The loop stops at the first END_TAG that next() returns, normally the closing
                // Settings tag.
                while (eventType != XmlPullParser.END_TAG) {
                    if (xpp.getEventType() == XmlPullParser.START_TAG) {
                        String name = xpp.getName();
                        if ("Settings".equals(name)) {
                            // the root tag is entered, its children are read by the next iterations
                        }
                        else if ("Android".equals(name)) {
                            processAndroidTag(xpp, settings);
                        }
                        else {
                            // Top-level sections other than Android are skipped whole.
                            skipTag(xpp);
                        }
                    }
                    eventType = xpp.next();
                }
            } finally {
                if (in != null) {
                    // Close failures are ignored so they cannot hide a parse exception that is
                    // already propagating.
                    try { in.close(); } catch (Exception ex) { }
                }
            }
        }
        
        private static void processAndroidTag(XmlPullParser xpp, Map<String, Object> settings) 
                throws XmlPullParserException, IOException {
            // Steps past the Android start tag, so processSubTag begins inside its children with
            // an empty path prefix.
            xpp.next();
            processSubTag(xpp, settings, "");
        }
        
        private static void processSubTag(XmlPullParser xpp, Map<String, Object> settings, String parentTagPath) 
                throws XmlPullParserException, IOException {
            int eventType = xpp.getEventType();
            // The loop ends at the first END_TAG, the closing tag of the element that encloses
            // these siblings.
            while (eventType != XmlPullParser.END_TAG) {
                if (xpp.getEventType() == XmlPullParser.START_TAG) {
                    String name = xpp.getName();
                    
                    //Process renditions
                    if (parentTagPath.startsWith("SupportedRenditions") && name.equals("Rendition")) {
                        processRenditionTag(xpp, settings);
                    }
                    
                    //Process PublicationIdChoice
                    if (parentTagPath.startsWith("Backdoor/PublicationIdChoices") && name.equals("PublicationIdChoice")) {
                        processPairChoiceTag(xpp, settings, "Backdoor/PublicationIdChoices");
                    }

                    // Trimming means a tag that holds only whitespace counts as empty and is
                    // treated as a container.
                    String value = readXmlTextNoFail(xpp).trim();
                    // The parent path here is Marketplace/, so a
                    // <Marketplace><Amazon/></Marketplace> block stores Marketplace → Amazon.
                    if (parentTagPath.startsWith("Marketplace") 
                            && (name.equals("GooglePlay") || name.equals("Amazon") || name.equals("Samsung"))) {
                        settings.put("Marketplace", name);
                    }
                    if (!Strings.isNullOrEmpty(value)) {
                        // Keys join the path and the name; for example, a tag Url with text x
                        // inside Backdoor gives Backdoor/Url → x.
                        settings.put(parentTagPath.concat(name), value);
                    }
                    else {
                        // Recursing with name plus a slash builds paths such as
                        // SupportedRenditions/, which the startsWith checks above match.
                        processSubTag(xpp, settings, parentTagPath.concat(name + "/"));
                    }
                }
                eventType = xpp.next();
            }
        }
        
        private static void processRenditionTag(XmlPullParser xpp, Map<String, Object> settings) {
            String shortEdgeAttr = xpp.getAttributeValue(null, "ShortEdge");
            String longEdgeAttr = xpp.getAttributeValue(null, "LongEdge");
            
            // A rendition is added only when both attributes are present and parse as integers;
            // otherwise it is silently ignored.
            if (shortEdgeAttr != null && longEdgeAttr != null) {
                Integer shortEdge = Ints.tryParse(shortEdgeAttr);
                Integer longEdge = Ints.tryParse(longEdgeAttr);
                
                if (shortEdge != null && longEdge != null) {
                    @SuppressWarnings("unchecked")
                    Collection<Dimension> renditions = (Collection<Dimension>)settings.get("SupportedRenditions");
                    if (renditions == null) {
                        renditions = new ArrayList<Dimension>();
                        settings.put("SupportedRenditions", renditions);
                    }
                    
                    try {
                        // The constructor takes the long edge first; if it rejects the values, the
                        // error is logged and the rendition is left out.
                        Dimension dimension = new Dimension(longEdge, shortEdge);
                        renditions.add(dimension);
                    }
                    catch(IllegalArgumentException e) {
                        DpsLog.e(DpsLogCategory.SETTINGS, e);
                    }
                }
            }
        }
        
        private static void processPairChoiceTag(XmlPullParser xpp, Map<String, Object> settings, String parentTagPath) {
            String idAttr = xpp.getAttributeValue(null, "Name");
            String valueAttr = xpp.getAttributeValue(null, "Value");
            
            // Both Name and Value must be present; otherwise the choice is skipped.
            if (idAttr != null && valueAttr != null) {
                @SuppressWarnings("unchecked")
                Collection<Pair<String, String>> pairChoices = 
                        (Collection<Pair<String, String>>)settings.get(parentTagPath);
                if (pairChoices == null) {
                    pairChoices = new ArrayList<Pair<String, String>>();
                    settings.put(parentTagPath, pairChoices);
                }
                
                try {
                    Pair<String, String> pair = new Pair<String, String>(idAttr, valueAttr);
                    pairChoices.add(pair);
                }
                catch(IllegalArgumentException e) {
                    DpsLog.e(DpsLogCategory.SETTINGS, e);
                }
            }
        }
    }
}
