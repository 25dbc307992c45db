package com.elretor.destinations.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Font names resolve through a map read once from an asset manifest. Loaded typefaces are cached
 * in a static table shared by all instances.
 */
@Singleton
public class FontUtils {
    private static String FONT_MANIFEST_PATH = "fonts/font-manifest.json";
    private static String FONT_FOLDER = "fonts/";
    private static String FILE_NAME_KEY = "fileName";
    private static String FONTS_KEY = "fonts";

    //An application cache for custom font -- no need to reload each font everytime.
    private static Hashtable<String, Typeface> _fontCache = new Hashtable<String, Typeface>();
    //The default font to be used when there isn't any font specified or the specified font is not found
    private static Typeface DEFAULT_TYPEFACE = Typeface.SANS_SERIF;

    private boolean _initialized;
    private Map<String,String> _fontMapping;

    @Inject
    public FontUtils() {
        _initialized = false;
        _fontMapping = new HashMap<>();
    }

    /**
     * Load, cache and return the given font name if it isn't cached. Use cached version if it is.
     * @param fontname the name of the font
     * @param context the application context
     */
    public static Typeface getTypefaceFromCache(String fontname, Context context) {
        Typeface tf = _fontCache.get(fontname);
        if(tf == null) {
            // fontname is an asset path. If loading fails, null is returned and nothing is cached,
            // so the next call tries again.
            try {
                tf = Typeface.createFromAsset(context.getAssets(), fontname);
            }
            catch (Exception e) {
                return tf;
            }
            _fontCache.put(fontname, tf);
        }
        return tf;
    }

    /**
     * Takes a font name, maps it to a local font file in the assets (falling back to the default
     * typeface if there isn't any) and then returns the typeface corresponding to that font file.
     * @param fontName the name of the font
     */
    public Typeface getFontFace(String fontName) {
        if(fontName == null) {
            return DEFAULT_TYPEFACE;
        }

        // The map is built on the first non-null name. _initialized is set even if the manifest
        // could not be read, and every name then gets the default typeface.
        if (!_initialized) {
            buildFontMap();
            _initialized = true;
        }

        // Keys are lowercased on both sides, so the lookup ignores case.
        String fileName = _fontMapping.get(fontName.toLowerCase());
        if(fileName == null) {
            return DEFAULT_TYPEFACE;
        }
        return getTypefaceFromCache(fileName, MainApplication.getAppContext());
    }

    private void buildFontMap() {
        AssetManager am = MainApplication.getAppContext().getAssets();
        try {
            InputStream fontManifest = am.open(FONT_MANIFEST_PATH);
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(fontManifest).get(FONTS_KEY);

            Iterator<java.util.Map.Entry<String, JsonNode>> iterator = root.fields();
            while (iterator.hasNext()) {
                java.util.Map.Entry<String, JsonNode> entry = iterator.next();
                String fontKey = entry.getKey();
                JsonNode fontNode = entry.getValue();

                // For example, {"fonts": {"Serif Bold": {"fileName": "sb.ttf"}}} maps "serif bold"
                // to "fonts/sb.ttf".
                String fileName = FONT_FOLDER + fontNode.path(FILE_NAME_KEY).textValue();
                _fontMapping.put(fontKey.toLowerCase(), fileName);
            }
        } catch (IOException e) {
            DpsLog.i(DpsLogCategory.SETTINGS,
                    "Something went wrong when reading the fontManifest file: %s",
                    e.getStackTrace());
        }
    }
}
