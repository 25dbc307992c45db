/*
 * Maps each overlay kind to the string used for it in content, and toString returns that string.
 */
package com.elretor.destinations.articlemodel.parser;

public enum OverlayType {
	AD("ad"),
	APPLICATION("application"),
	AUDIO("audio"),
	BUTTON("button"),
	CONTAINER("container"),
	HYPERLINK("hyperlink"),
	IMAGE("image"),
	IMAGE_PAN("imagepan"),
	IMAGE_SEQUENCE("360"),
	PANORAMA("panorama"),
	SCROLLABLE_FRAME("scrollable frame"),
	SLIDESHOW("slideshow"),
	VIDEO("video"),
	WEBVIEW("webview"),
	;

    private String _name;

    OverlayType(String name) {
        _name = name;
    }

    @Override
    public String toString() {
        return _name;
    }

    /**
     * Matches are exact and case-sensitive, so "360" gives IMAGE_SEQUENCE but "Image" matches
     * nothing. Null or unmatched text throws IllegalArgumentException.
     */
    public static OverlayType fromString(String s) {
        if (s != null) {
            for (OverlayType v : OverlayType.values()) {
                if (s.equals(v.toString())) {
                    return v;
                }
            }
        }
        throw new IllegalArgumentException("Unknown overlay type");
    }
}
