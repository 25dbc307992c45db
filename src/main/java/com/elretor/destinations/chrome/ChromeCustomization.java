/*
 * Holds the app-wide theme read from an asset manifest and answers style, HUD, pinch-zoom and menu
 * queries from it. initStyles passes the asset stream to ChromeParser and stores the result
 * through initWithTheme. Every later query reads that stored descriptor and gives a neutral answer
 * while it is null: a null style, DEFAULT HUD, pinch zoom on, nothing hidden. Style lookups go
 * from the "defaultStyles" view map to a named style and fill its gaps once from related styles,
 * mutating the shared descriptors in place. HUD values are parsed lazily per device type and
 * cached until the theme is replaced.
 */
package com.elretor.destinations.chrome;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.view.View;

import com.google.common.base.Strings;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.FontUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ChromeCustomization
{
    @Inject
    public ChromeCustomization()
    {
    }

    /**
     * Loads the bundled manifest; an IOException, whether from opening the asset or from malformed
     * JSON, is only logged and leaves the current theme unchanged (null if none was ever set).
     */
    public void initStyles()
    {
        final String THEME_MANIFEST_FILE_NAME = "appTheme-manifest.json";

        try
        {
            initWithTheme(_chromeParser.parseThemeFile(MainApplication.getApplication().getAppContext().getAssets().open(THEME_MANIFEST_FILE_NAME)));
        }
        catch (IOException e)
        {
            DpsLog.i(DpsLogCategory.CHROME_CUSTOMIZATION, "Could not read %s from disk, app will not be customized", THEME_MANIFEST_FILE_NAME);
        }
    }

    public FontUtils getFontUtils()
    {
        return _fontUtils;
    }

    /**
     * Package-visible, so same-package code can set a descriptor directly without the asset file.
     * Replacing the theme clears both cached HUD values, so getHudVisibility re-parses them from
     * the new descriptor.
     */
    void initWithTheme(ChromeThemeDescriptor correctThemeDescriptor)
    {
        _currentThemeDescriptor = correctThemeDescriptor;
        _currentPhoneHudVisibility = null;
        _currentTabletHudVisibility = null;
    }

    /**
     * Returns the resolved style for the given <code>ChromeViewType</code>.
     *
     * @param view A <code>ChromeViewType</code>.
     * @return The <code>ChromeStyleDescriptor</code> for the <code>ChromeViewType</code>.
     */
    public ChromeStyleDescriptor getStyleDescriptorFor(ChromeViewType view)
    {
        // The early null returns cover a theme with no views section, no styles section, or no
        // "defaultStyles" group inside the views section.
        if (_currentThemeDescriptor == null || _currentThemeDescriptor.views == null)
        {
            return null;
        }

        Map<String, ChromeStyleDescriptor> styles = _currentThemeDescriptor.styles;
        Map<String, String> views = _currentThemeDescriptor.views.get(DEFAULT_STYLES_KEY);
        if (styles == null || views == null)
        {
            return null;
        }

        // Null when the view type has no mapping in the default group.
        String styleKey = views.get(view.toString());

        ChromeStyleDescriptor result;

        // An unmapped or empty key, and APP_STYLE itself, get the app style exactly as parsed,
        // without running resolution on it.
        if (Strings.isNullOrEmpty(styleKey) || view == ChromeViewType.APP_STYLE)
        {
            result = styles.get(views.get(ChromeViewType.APP_STYLE.toString()));
        }
        else
        {
            result = styles.get(styleKey);

            // A mapped key that names no parsed style also falls back to the app style.
            if (result == null)
            {
                result = styles.get(views.get(ChromeViewType.APP_STYLE.toString()));
            }
            else if (!result.isResolved)
            {
                // Parent styles fill only null fields, and the nearer parent goes first so its
                // values win over the app style. Example: a SEARCH style with only fontSize 14, a
                // navigation bar style with a red background, and an app style with a white
                // background and black font. Resolution ends with a red background, black font and
                // size 14.
                if (view == ChromeViewType.SEARCH)
                {
                    String navigationBarKey = views.get(ChromeViewType.NAVIGATION_BAR_STYLE.toString());
                    ChromeStyleDescriptor foundNavigationBarDescriptor = styles.get(navigationBarKey);
                    resolveStyle(foundNavigationBarDescriptor, result);
                }
                else if (view == ChromeViewType.SIGN_IN)
                {
                    String settingsKey = views.get(ChromeViewType.SETTINGS.toString());
                    ChromeStyleDescriptor foundSettingsDescriptor = styles.get(settingsKey);
                    resolveStyle(foundSettingsDescriptor, result);
                }

                // Whatever the view, a style being resolved takes any remaining gaps from the app
                // style last.
                String appStyleKey = views.get(ChromeViewType.APP_STYLE.toString());
                ChromeStyleDescriptor foundAppStyleDescriptor = styles.get(appStyleKey);
                resolveStyle(foundAppStyleDescriptor, result);

                // The flag lives on the shared descriptor, so any later call for a view mapped to
                // the same style key returns it unchanged. Views sharing a key therefore keep the
                // parent chain of whichever view resolved it first.
                result.isResolved = true;
            }
        }

        return result;
    }

    /**
     * Main method for customizing ChromeViews. Uses ChromeStyleDescriptors from file to customize
     * views based on their ChromeViewType.
     *
     * @param view Specified ChromeViewType.
     * @param cViews ChromeViews to be customized.
     */
    public void registerViews(ChromeViewType view, ChromeView... cViews)
    {
        // Nothing is applied when no style resolves; otherwise each view applies the style and
        // FontUtils itself.
        ChromeStyleDescriptor _style = getStyleDescriptorFor(view);
        if (_style != null)
        {
            for (int i = 0; i < cViews.length; i++)
            {
                ChromeView container = cViews[i];
                container.setCustomStyle(_style, _fontUtils);
            }
        }
    }

    public void registerGenericView(ChromeViewType view, View... genericViews)
    {
        ChromeStyleDescriptor _style = getStyleDescriptorFor(view);
        if (_style != null)
        {
            for (int i = 0; i < genericViews.length; i++)
            {
                View container = genericViews[i];
                // Plain views get only background colour and opacity; each is skipped when the
                // style leaves it null.
                if (_style.backgroundColor != null)
                {
                    container.setBackgroundColor(_style.backgroundColor);
                }
                if (_style.backgroundOpacity != null)
                {
                    container.setAlpha(_style.backgroundOpacity);
                }
            }
        }
    }

    public Drawable getCustomDrawable(final ChromeViewType viewType, final int drawableId, final boolean isThisUsedForBackground)
    {
        final ChromeStyleDescriptor _style = getStyleDescriptorFor(viewType);
        Drawable d = null;

        if (_style != null)
        {
            // A drawable is loaded only when a style exists, otherwise null is returned. mutate()
            // keeps the tint and alpha from reaching other drawables that share the same resource
            // state.
            d = ContextCompat.getDrawable(MainApplication.getAppContext(), drawableId);

            // Background use tints with the background colour and opacity, any other use with the
            // primary ones; SRC_IN keeps the drawable's shape and replaces its colour.
            if (isThisUsedForBackground)
            {
                if (_style.backgroundColor != null)
                {
                    d.mutate().setColorFilter(_style.backgroundColor, PorterDuff.Mode.SRC_IN);
                }

                if (_style.backgroundOpacity != null)
                {
                    // Scales opacity to the 0 to 255 alpha range with truncation: 0.5 gives 127,
                    // 1.0 gives 255.
                    d.mutate().setAlpha((int)(255 * _style.backgroundOpacity));
                }
            }
            else
            {
                if (_style.primaryColor != null)
                {
                    d.mutate().setColorFilter(_style.primaryColor, PorterDuff.Mode.SRC_IN);
                }

                if (_style.primaryOpacity != null)
                {
                    d.mutate().setAlpha((int)(255 * _style.primaryOpacity));
                }
            }
        }

        return d;
    }

    /**
     * Returns the HUD visibility setting set by the theme manifest.
     *
     * @return The HudVisibility for the current device type.
     */
    public HudVisibility getHudVisibility()
    {
        // Returned unchanged when there is no theme or the manifest had no usable hudVisibility
        // entries.
        HudVisibility hudVisibility = HudVisibility.DEFAULT;
        if (_currentThemeDescriptor != null && _currentThemeDescriptor.hudVisiblity != null)
        {
            if (MainApplication.isTablet())
            {
                // Parsed once per device type and cached until initWithTheme clears it.
                if (_currentTabletHudVisibility == null)
                {
                    String tabletVal = _currentThemeDescriptor.hudVisiblity.get("tablet");
                    // The device-specific key wins; an absent or empty value falls back to "base".
                    // If both are missing, parse receives null, logs and returns DEFAULT, which is
                    // cached like any other value.
                    if (Strings.isNullOrEmpty(tabletVal))
                    {
                        tabletVal = _currentThemeDescriptor.hudVisiblity.get("base");
                    }
                    _currentTabletHudVisibility = HudVisibility.parse(tabletVal);
                }
                hudVisibility = _currentTabletHudVisibility;
            }
            else
            {
                if (_currentPhoneHudVisibility == null)
                {
                    String phoneVal = _currentThemeDescriptor.hudVisiblity.get("phone");
                    if (Strings.isNullOrEmpty(phoneVal))
                    {
                        phoneVal = _currentThemeDescriptor.hudVisiblity.get("base");
                    }
                    _currentPhoneHudVisibility = HudVisibility.parse(phoneVal);
                }
                hudVisibility = _currentPhoneHudVisibility;
            }
        }

        return hudVisibility;
    }

    /**
     * Returns whether pinch zoom should be enabled. Defaults to on.
     *
     * @param articleType the PinchZoomArticleType of the article.
     *
     * @return true if pinch zoom is on.
     */
    @SuppressWarnings("unchecked")
    public boolean shouldEnablePinchZoom(final PinchZoomArticleType articleType)
    {
        boolean shouldEnable = true;
        // A null article type, no theme or no pinchZoom setting leaves pinch zoom on.
        if (_currentThemeDescriptor != null && _currentThemeDescriptor.pinchZoom != null && articleType != null)
        {
            // A plain string applies to every article type: only the exact text "off" disables
            // zoom.
            if (_currentThemeDescriptor.pinchZoom instanceof String)
            {
                if (_currentThemeDescriptor.pinchZoom.equals("off"))
                {
                    shouldEnable = false;
                }
            }
            else if (_currentThemeDescriptor.pinchZoom instanceof Map)
            {
                Map<String, String> pinchZoomHashMap = (Map<String, String>)_currentThemeDescriptor.pinchZoom;

                // A map is keyed by the article type's parse value, so {"pdf": "off"} disables
                // zoom for PDF articles only. A missing key compares null with "off" and keeps
                // zoom on.
                if (Objects.equals(pinchZoomHashMap.get(articleType.parseValue), "off"))
                {
                    shouldEnable = false;
                }
            }
        }

        return shouldEnable;
    }

    /**
     * Helper method for resolving an "incomplete" <code>ChromeStyleDescriptor</code>.
     * Copies "basic" style properties from "complete" <code>ChromeStyleDescriptor</code>
     * for empty fields in "incomplete" <code>ChromeStyleDescriptor</code>.
     *
     * @param sourceOfValues "Source" <code>ChromeStyleDescriptor</code>.
     * @param deficientStyle <code>ChromeStyleDescriptor</code> to be resolved.
     */
    static void resolveStyle(ChromeStyleDescriptor sourceOfValues, ChromeStyleDescriptor deficientStyle)
    {
        // Does nothing when the source is null, which happens when the views map names a parent
        // style that was never parsed; deficientStyle itself must not be null. Only null fields
        // are copied, so values already set, including ones filled by an earlier call, are kept.
        // fontOpacity, selectionOpacity and barStyle are not among the copied fields and keep
        // their parsed values.
        if (sourceOfValues != null)
        {
            if (deficientStyle.backgroundColor == null)
            {
                deficientStyle.backgroundColor = sourceOfValues.backgroundColor;
            }

            if (deficientStyle.primaryColor == null)
            {
                deficientStyle.primaryColor = sourceOfValues.primaryColor;
            }

            if (deficientStyle.secondaryColor == null)
            {
                deficientStyle.secondaryColor = sourceOfValues.secondaryColor;
            }

            if (deficientStyle.fontColor == null)
            {
                deficientStyle.fontColor = sourceOfValues.fontColor;
            }

            if (deficientStyle.fontColorHighlighted == null)
            {
                deficientStyle.fontColorHighlighted = sourceOfValues.fontColorHighlighted;
            }

            if (deficientStyle.hyperlinkFontColor == null)
            {
                deficientStyle.hyperlinkFontColor = sourceOfValues.hyperlinkFontColor;
            }

            if (deficientStyle.fontFace == null)
            {
                deficientStyle.fontFace = sourceOfValues.fontFace;
            }

            if (deficientStyle.fontFaceHighlighted == null)
            {
                deficientStyle.fontFaceHighlighted = sourceOfValues.fontFaceHighlighted;
            }

            if (deficientStyle.hyperlinkFontFace == null)
            {
                deficientStyle.hyperlinkFontFace = sourceOfValues.hyperlinkFontFace;
            }

            if (deficientStyle.selectionColor == null)
            {
                deficientStyle.selectionColor = sourceOfValues.selectionColor;
            }

            if (deficientStyle.backgroundOpacity == null)
            {
                deficientStyle.backgroundOpacity = sourceOfValues.backgroundOpacity;
            }

            if (deficientStyle.fontOpacityHighlighted == null)
            {
                deficientStyle.fontOpacityHighlighted = sourceOfValues.fontOpacityHighlighted;
            }

            if (deficientStyle.hyperlinkFontOpacity == null)
            {
                deficientStyle.hyperlinkFontOpacity = sourceOfValues.hyperlinkFontOpacity;
            }

            if (deficientStyle.primaryOpacity == null)
            {
                deficientStyle.primaryOpacity = sourceOfValues.primaryOpacity;
            }

            if (deficientStyle.secondaryOpacity == null)
            {
                deficientStyle.secondaryOpacity = sourceOfValues.secondaryOpacity;
            }

            if (deficientStyle.fontSize == null)
            {
                deficientStyle.fontSize = sourceOfValues.fontSize;
            }
        }
    }


    /**
     * Only the exact, case-sensitive value "hidden" hides the sign-in entry; any other or absent
     * value keeps it.
     */
    public boolean shouldHideAuthenticationFromDrawer()
    {
        return (_currentThemeDescriptor != null) &&
               (_currentThemeDescriptor.signInVisibility != null) &&
               (_currentThemeDescriptor.signInVisibility.equals("hidden"));
    }

    /**
     * Same rule as the sign-in check, applied to menuVisibility.
     */
    public boolean shouldHideDrawer()
    {
        return (_currentThemeDescriptor != null) &&
               (_currentThemeDescriptor.menuVisibility != null) &&
               (_currentThemeDescriptor.menuVisibility.equals("hidden"));
    }

    /**
     * Describes the HUD visibility settings set by the theme manifest.
     */
    public enum HudVisibility
    {
        /**
         * HUD is always visible, including while the article is scrolling.
         */
        ALWAYS_ON("always-on"),

        /**
         * HUD is always invisible, for both the status bar and the navigation bar.
         */
        ALWAYS_OFF("always-off"),

        /**
         * Only the status bar is visible, and only when the article is not scrolling.
         */
        STATUS_BAR_ONLY("status-bar-only"),


        /**
         * Default HUD behavior, also used when no valid value is set.
         */
        DEFAULT("default");

        /**
         * The exact text expected in the manifest for this setting.
         */
        public final String parseValue;

        private HudVisibility(String parseValue)
        {
            this.parseValue = parseValue;
        }

        /**
         * Compares the given string with each constant's parse value in declaration order. Null or
         * an unknown string is logged and mapped to DEFAULT, so callers never receive null.
         */
        public static HudVisibility parse(String hudVisibilityStr)
        {
            for(HudVisibility hudVisibility : HudVisibility.values())
            {
                if (hudVisibility.parseValue.equals(hudVisibilityStr))
                {
                    return hudVisibility;
                }
            }

            DpsLog.d(DpsLogCategory.PARSING, "Found invalid HudVisibility value: %s", hudVisibilityStr);
            return DEFAULT;
        }

        @Override
        public String toString()
        {
            return parseValue;
        }
    }

    public enum PinchZoomArticleType {
        /**
         * Raster article
         */
        RASTER("raster"),

        /**
         * PDF article
         */
        PDF("pdf"),

        /**
         * HTML article
         */
        HTML("html"),

        /**
         * Unknown article
         */
        UNKNOWN("unknown");

        /**
         * Key looked up in the theme's pinch zoom map for this article type.
         */
        public final String parseValue;

        private PinchZoomArticleType(String parseValue)
        {
            this.parseValue = parseValue;
        }

        @Override
        public String toString()
        {
            return parseValue;
        }
    }

    /**
     * Only this group of the views section is read for style lookups.
     */
    private static final String DEFAULT_STYLES_KEY = "defaultStyles";

    /**
     * Null until a theme is set; every query treats null as no customization.
     */
    private ChromeThemeDescriptor _currentThemeDescriptor = null;
    /**
     * Cached HUD values; null means not yet computed for the current theme.
     */
    private HudVisibility _currentPhoneHudVisibility = null;
    private HudVisibility _currentTabletHudVisibility = null;

    /**
     * Filled by the injection binding after construction, so they are still null inside the
     * constructor.
     */
    @Inject FontUtils _fontUtils;
    @Inject ChromeParser _chromeParser;
}
