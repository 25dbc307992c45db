package com.elretor.destinations.debug.log;

/**
 * Enum of logging categories
 *
 * Each category maps to the tag we use in the logging system on Android.
 */
public enum DpsLogCategory {
	/**
	 * The second argument overrides the default of enabled. A false value silences every level for
	 * that category, including toasts.
	 */
	ACQUISITION_TRACKING("ACQUISITION_TRACKING", true),
	ACTIVITY("ACTIVITY"),
	ANALYTICS("ANALYTICS", false),
	ARTICLE_CONTROLLER("ARTICLE_CONTROLLER"),
	ARTICLE_UPDATE("ARTICLE_UPDATE"),
	ARTICLE_VIEW("ARTICLE_VIEW"),
	AUDIO("AUDIO"),
	AUTHENTICATION("AUTHENTICATION"),
	AUTH_VIEW("AUTH_VIEW"),
	BACKDOOR("BACKDOOR"),
	BITMAP_POOLING("BITMAP_POOLING", false),
	BROWSE_PAGE_DOWNLOAD("BROWSE_PAGE_DOWNLOAD"),
	BROWSE_VIEW("BROWSE_VIEW"),
	CARD_VIEW("CARD_VIEW"),
	CHUNKS("CHUNKS"),
	CHROME_CUSTOMIZATION("CHROME_CUSTOMIZATION", true),
	CONFIG("CONFIG"),
	CONTENT_DOWNLOAD("CONTENT_DOWNLOAD"),
	CONTENT_LIFECYCLE("CONTENT_LIFECYCLE"),
	CONTENT_PROCESSING("CONTENT_PROCESSING"),
	CONTENT_UPDATE("CONTENT_UPDATE"),
	DATABASE("DATABASE"),
	DELIVERY("DELIVERY"),
	DOWNLOAD("DOWNLOAD"),
	IMAGE_SIZE_OPTIMIZATION("IMAGE_SIZE_OPTIMIZATION", false),
	DRAWER("DRAWER"),
	ENTITLEMENT("ENTITLEMENT"),
	ENTITY_DOWNLOAD("ENTITY_DOWNLOAD"),
	EXTERNAL_INTENT_HANDLER("EXTERNAL_INTENT_HANDLER"),
	FILE_PURGE("FILE_PURGE"),
	FILTERED_COLLECTIONS("FILTERED_COLLECTIONS"),
	FRAGMENT("FRAGMENT"),
	GESTURE("GESTURE", false),
	HTML("HTML"),
	HUD("HUD"),
	HYPERLINKS("HYPERLINKS"),
	JS_BRIDGE("JS_BRIDGE"),
	LOGGING("LOGGING"),
	MEMORY("MEMORY"),
	METERING("METERING"),
	MODEL("MODEL"),
	MSO("MSO"),
	NAVIGATION_CONTROLLER("NAVIGATION_CONTROLLER"),
	NETWORK("NETWORK"),
	OFFERS("OFFERS"),
	OPERATIONS("OPERATIONS"),
	OVERLAYS("OVERLAYS"),
	PARSING("PARSING"),
	PDF("PDF"),
	PDF_FIT_WIDTH("PDF_FIT_WIDTH"),
	PDF_HYPER_LINK("PDF_HYPER_LINK"),
	PERFORMANCE("PERFORMANCE", false),
	PINNING("PINNING"),
	PLUGIN("PLUGIN"),
	PLUGIN_APPLICATION("PLUGIN_APPLICATION"),
	PLUGIN_CONTEXT("PLUGIN_CONTEXT"),
	PLUGIN_DEVICE("PLUGIN_DEVICE"),
	PLUGIN_ENTITLEMENT("PLUGIN_ENTITLEMENT"),
	PLUGIN_USER("PLUGIN_USER"),
	PREFETCH("PREFETCH"),
	PREFLIGHT("PREFLIGHT"),
	PROOFING("PROOFING"),
	PURCHASING("PURCHASING"),
	PUSH("PUSH"),
	RENDERER("RENDERER", false),
	SCROLL_VIEW("SCROLL_VIEW"),
	SETTINGS("SETTINGS"),
	SHARED_RESOURCE("SHARED_RESOURCE"),
	TEMPORARY("TEMPORARY"),
	TEST("TEST"),
	UPGRADE("UPGRADE"),
	UTILS("UTILS"),
	VIDEO("VIDEO"),
	VIEW_CONTROLLER("VIEW_CONTROLLER"),
	WEBVIEW("WEBVIEW"),
	;

	/**
	 * True if messages from this category should be logged, to be set at construction, false if not
	 */
	private boolean _isEnabled = true;

	/**
	 * The LogCat tag for messages from this category
	 */
	private final String _tag;

	/**
	 * @param tag String, the desired string to use as the LogCat tag.
	 *            Note that the maximum allowable tag length is 23 characters.  If the string is longer than this maximum,
	 *            it will be trimmed to fit; if it's shorter - well, it's shorter that's all.
	 */
	DpsLogCategory(String tag) {
		// A null tag becomes "INVALIDTAG". Tags longer than 23 characters are cut to the first 23;
		// IMAGE_SIZE_OPTIMIZATION is exactly 23, so every tag here is kept whole.
		if (null == tag) {
			tag = "INVALIDTAG";
		}

		// trim the tag to at most 23 characters
		_tag = (tag.length() > 23) ? tag.substring(0, 23) : tag;
	}

	/**
	 * @param tag       String, the desired string to use as the LogCat tag.
	 *                  Note that the maximum allowable tag length is 23 characters.  If the string is longer than this maximum,
	 *                  it will be trimmed to fit; if it's shorter - well, it's shorter that's all.
	 * @param isEnabled boolean true if messages from this category should be logged, false if not
	 */
	DpsLogCategory(String tag, boolean isEnabled) {
		this(tag);
		// The field initializer to true runs inside this(tag), so this assignment comes after it
		// and wins.
		_isEnabled = isEnabled;
	}

	/**
	 * @return _isEnabled boolean true if enabled (set at construction)
	 */
	public boolean isEnabled() {
		// Fixed per constant: nothing shown changes the flag after construction.
		return _isEnabled;
	}

	/**
	 * Return the String used as the LogCat tag for this category
	 *
	 * @return _tag the string tag for this class
	 */
	public String getTag() {
		return _tag;
	}
}
