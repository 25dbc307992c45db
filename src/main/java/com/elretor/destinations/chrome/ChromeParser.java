/*
 * Turns the theme manifest JSON into a ChromeThemeDescriptor. parseThemeFile reads the stream into
 * a Jackson tree and fills in the name, a map of named style descriptors, and a map of view
 * groups, each mapping view to style key. It also reads the menu and sign-in visibility strings,
 * the HUD visibility map and the pinch-zoom setting. Helper methods turn missing or mistyped
 * values into null rather than throwing, while malformed JSON surfaces as an IOException from
 * readTree. The ObjectMapper is the only state and is reused across calls.
 */
package com.elretor.destinations.chrome;

import android.graphics.Color;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.MissingNode;
import com.google.common.base.Strings;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ChromeParser
{
    @Inject
    public ChromeParser()
    {
    }

    public ChromeThemeDescriptor parseThemeFile(InputStream in) throws IOException
    {
        ChromeThemeDescriptor themeDescriptor = new ChromeThemeDescriptor();

        JsonNode rootNode = _objectMapper.readTree(in);
        // path returns a missing node rather than null, and textValue gives null for absent or
        // non-text values.
        themeDescriptor.name = rootNode.path("name").textValue();

        JsonNode stylesNode = rootNode.path(STYLES_KEY);
        // An absent section leaves the map null, which ChromeCustomization treats as having no
        // styles.
        if (stylesNode != null && !(stylesNode instanceof MissingNode))
        {
            themeDescriptor.styles = new HashMap<>();

            Iterator<Map.Entry<String, JsonNode>> stylesIter = stylesNode.fields();
            while (stylesIter.hasNext())
            {
                Map.Entry<String, JsonNode> style = stylesIter.next();
                JsonNode styleValue = style.getValue();
                ChromeStyleDescriptor styleDescriptor = parseChromeStyleDescriptor(styleValue);
                if (styleDescriptor != null)
                {
                    // Keys are the style names that entries in the views section refer to.
                    themeDescriptor.styles.put(style.getKey(), styleDescriptor);
                }
            }
        }

        JsonNode viewsNode = rootNode.path(VIEWS_KEY);
        if (viewsNode != null && !(viewsNode instanceof MissingNode))
        {
            themeDescriptor.views = new HashMap<>();

            Iterator<Map.Entry<String, JsonNode>> viewsIter = viewsNode.fields();
            while (viewsIter.hasNext())
            {
                Map.Entry<String, JsonNode> view = viewsIter.next();
                JsonNode viewValue = view.getValue();
                // Each group, such as "defaultStyles", becomes its own view-to-style-key map; a
                // group that is not an array becomes an empty map.
                Map<String, String> viewStyleHashMap = parseViewStyleArray(viewValue);
                themeDescriptor.views.put(view.getKey(), viewStyleHashMap);
            }
        }

        // Absent or non-text values become null, which the visibility checks read as not hidden.
        themeDescriptor.menuVisibility = rootNode.path(MENU_VISIBILITY_KEY).textValue();
        themeDescriptor.signInVisibility = rootNode.path(SIGN_IN_VISIBILITY_KEY).textValue();
        themeDescriptor.hudVisiblity = parseHudVisibility(rootNode.path(HUD_VISIBILITY_KEY));

        themeDescriptor.pinchZoom = parsePinchZoom(rootNode.path(PINCH_ZOOM_KEY));

        return themeDescriptor;
    }

    /**
     * Returns a new descriptor on every call. Each property is null when its key is missing or its
     * value has the wrong type, such as a font-size of 12.5 or a colour of "red".
     */
    private ChromeStyleDescriptor parseChromeStyleDescriptor(JsonNode styleNode)
    {
        ChromeStyleDescriptor styleDescriptor = new ChromeStyleDescriptor();

        styleDescriptor.backgroundColor = parseColor(styleNode.path(BACKGROUND_COLOR_KEY));
        styleDescriptor.backgroundOpacity = parseFloat(styleNode.path(BACKGROUND_OPACITY_KEY));
        styleDescriptor.primaryColor = parseColor(styleNode.path(PRIMARY_COLOR_KEY));
        styleDescriptor.primaryOpacity = parseFloat(styleNode.path(PRIMARY_OPACITY_KEY));
        styleDescriptor.secondaryColor = parseColor(styleNode.path(SECONDARY_COLOR_KEY));
        styleDescriptor.secondaryOpacity = parseFloat(styleNode.path(SECONDARY_OPACITY_KEY));

        styleDescriptor.fontFace = styleNode.path(FONT_FACE_KEY).textValue();
        styleDescriptor.fontColor = parseColor(styleNode.path(FONT_COLOR_KEY));
        styleDescriptor.fontOpacity = parseFloat(styleNode.path(FONT_OPACITY_KEY));
        styleDescriptor.fontSize = parseInt(styleNode.path(FONT_SIZE_KEY));
        styleDescriptor.fontColorHighlighted = parseColor(styleNode.path(FONT_COLOR_HIGHLIGHTED_KEY));
        styleDescriptor.fontFaceHighlighted = styleNode.path(FONT_FACE_HIGHLIGHTED_KEY).textValue();
        styleDescriptor.fontOpacityHighlighted = parseFloat(styleNode.path(FONT_OPACITY_HIGHLIGHTED_KEY));

        styleDescriptor.selectionColor = parseColor(styleNode.path(SELECTION_COLOR_KEY));
        styleDescriptor.selectionOpacity = parseFloat(styleNode.path(SELECTION_OPACITY_KEY));

        styleDescriptor.barStyle = parseInt(styleNode.path(BAR_STYLE_KEY));

        styleDescriptor.hyperlinkFontColor = parseColor(styleNode.path(HYPERLINK_FONT_COLOR_KEY));
        styleDescriptor.hyperlinkFontFace = styleNode.path(HYPERLINK_FONT_FACE_KEY).textValue();
        styleDescriptor.hyperlinkFontOpacity = parseFloat(styleNode.path(HYPERLINK_FONT_OPACITY_KEY));

        return styleDescriptor;
    }

    /**
     * Reads an array of objects with view and style text. Entries missing either one are skipped,
     * and a repeated view keeps the last style. Example: [{"view":"search","style":"blue"}] gives
     * {search=blue}.
     */
    private Map<String, String> parseViewStyleArray(JsonNode viewStyleArrayNode)
    {
        Map<String, String> viewStyleHashMap = new HashMap<>();

        if (viewStyleArrayNode.isArray())
        {
            for (int i = 0; i < viewStyleArrayNode.size(); i++)
            {
                JsonNode viewStyleNode = viewStyleArrayNode.get(i);
                String            view = viewStyleNode.path(VIEW_KEY).textValue();
                String           style = viewStyleNode.path(STYLE_KEY).textValue();
                if (view != null && style != null)
                {
                    viewStyleHashMap.put(view, style);
                }
            }
        }

        return viewStyleHashMap;
    }

    /**
     * A missing hudVisibility key gives a missing node with no fields, so the map stays empty and
     * is returned as null. Blank or non-text entries are logged and dropped. Example:
     * {"phone":"always-off","tablet":""} gives {phone=always-off}.
     */
    private Map<String, String> parseHudVisibility(JsonNode hudVisibilityNode)
    {
        HashMap<String, String> hudVisHashMap = null;
        if (hudVisibilityNode != null)
        {
            hudVisHashMap = new HashMap<>();

            Iterator<Map.Entry<String, JsonNode>> hudVisibilityIter = hudVisibilityNode.fields();
            while (hudVisibilityIter.hasNext())
            {
                Map.Entry<String, JsonNode> hudVis  = hudVisibilityIter.next();
                String                   value = hudVis.getValue().textValue();
                if (!Strings.isNullOrEmpty(value))
                {
                    hudVisHashMap.put(hudVis.getKey(), value);
                }
                else
                {
                    DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Invalid hud visibility value.");
                }
            }

            if (hudVisHashMap.isEmpty())
            {
                hudVisHashMap = null;
            }
        }

        return hudVisHashMap;
    }

    /**
     * A text value is kept as a String that applies to all article types; anything else is read as
     * an object of article type to value. A missing key is neither text nor has fields, so it
     * yields an empty map rather than null, which ChromeCustomization reads as zoom on for every
     * type.
     */
    private Object parsePinchZoom(JsonNode pinchZoomNode)
    {
        Object pinchZoom = null;
        if (pinchZoomNode != null)
        {
            if (pinchZoomNode.isTextual())
            {
                pinchZoom = pinchZoomNode.textValue();
            }
            else
            {
                HashMap<String, String> pinchZoomHashMap = new HashMap<>();

                Iterator<Map.Entry<String, JsonNode>> pinchZoomIter = pinchZoomNode.fields();
                while (pinchZoomIter.hasNext())
                {
                    Map.Entry<String, JsonNode> pinchZoomType = pinchZoomIter.next();
                    String                   value = pinchZoomType.getValue().textValue();
                    if (!Strings.isNullOrEmpty(value))
                    {
                        pinchZoomHashMap.put(pinchZoomType.getKey(), value);
                    }
                    else
                    {
                        DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "Invalid pinch zoom value.");
                    }
                }
                pinchZoom = pinchZoomHashMap;
            }
        }

        return pinchZoom;
    }


    private Integer parseColor(JsonNode node)
    {
        final String colorCode = node.textValue();
        // Accepts only #RRGGBB or #RGB; a length of 4 counts the '#'. The short form has each hex
        // digit doubled first, so "#f0a" becomes "#ff00aa". Any other text, such as "red" or eight
        // hex digits, gives null.
        return colorCode != null && _colorPattern.matcher(colorCode).matches()
                ? Color.parseColor(colorCode.length() == 4 ? colorCode.replaceAll("([A-Fa-f0-9])", "$1$1") : colorCode)
                : null;
    }

    private Float parseFloat(JsonNode node)
    {
        // Any JSON number, whole or fractional, is accepted; a quoted "0.5" gives null.
        return node != null && node.isNumber() ? node.floatValue() : null;
    }

    private Integer parseInt(JsonNode node)
    {
        // Only values stored as JSON ints qualify; 12.0 or "12" give null.
        return node != null && node.isInt() ? node.asInt() : null;
    }

    private ObjectMapper _objectMapper = new ObjectMapper();

    /**
     * Anchored at both ends, so extra characters around the hex digits prevent a match.
     */
    private static final Pattern _colorPattern = Pattern.compile("^#([A-Fa-f0-9]{6}|[A-Fa-f0-9]{3})$");

    private static final String STYLES_KEY = "styles";

    private static final String VIEWS_KEY = "views";

    private static final String VIEW_KEY = "view";
    private static final String STYLE_KEY = "style";

    private static final String BACKGROUND_COLOR_KEY    = "background-color";
    private static final String BACKGROUND_OPACITY_KEY  = "background-opacity";
    private static final String PRIMARY_COLOR_KEY       = "primary-color";
    private static final String PRIMARY_OPACITY_KEY     = "primary-opacity";
    private static final String SECONDARY_COLOR_KEY     = "secondary-color";
    private static final String SECONDARY_OPACITY_KEY   = "secondary-opacity";
    private static final String FONT_FACE_KEY           = "font-face";
    private static final String FONT_COLOR_KEY          = "font-color";
    private static final String FONT_OPACITY_KEY        = "font-opacity";
    private static final String FONT_SIZE_KEY           = "font-size";
    private static final String FONT_COLOR_HIGHLIGHTED_KEY   = "font-color-highlighted";
    private static final String FONT_FACE_HIGHLIGHTED_KEY    = "font-face-highlighted";
    private static final String FONT_OPACITY_HIGHLIGHTED_KEY = "font-opacity-highlighted";
    private static final String SELECTION_COLOR_KEY     = "selection-color";
    private static final String SELECTION_OPACITY_KEY   = "selection-opacity";
    private static final String BAR_STYLE_KEY           = "bar-style";

    private static final String HYPERLINK_FONT_COLOR_KEY       = "hyperlink-font-color";
    private static final String HYPERLINK_FONT_FACE_KEY        = "hyperlink-font-face";
    private static final String HYPERLINK_FONT_OPACITY_KEY     = "hyperlink-font-opacity";

    private static final String SIGN_IN_VISIBILITY_KEY = "signInVisibility";

    private static final String MENU_VISIBILITY_KEY = "menuVisibility";

    private static final String HUD_VISIBILITY_KEY = "hudVisibility";

    private static final String PINCH_ZOOM_KEY = "pinchZoom";
}
