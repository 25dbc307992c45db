package com.elretor.destinations.articlemodel;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class AdOverlay extends Overlay {



	/**
	 * The name of the target ad provider.
	 */
	public String provider = "";

	/**
	 * A unique identifier for the ad's placement content in the article asset's JSON descriptor file.
	 */
	public String slotName = "";

	/**
	 * A list of targeting criteria for the ad.
	 */
	public Set<String> keywords;

	/**
	 * A list of blocking criteria for the ad.
	 */
	public Set<String> blockingKeywords;

	/**
	 * A set of targeting criteria for the ad in key-value form.
	 */
	public Map<String, String> keyValues;

    /**
     * Creates a new ad overlay.
     * @param id the identifier for this ad overlay
     */
	public AdOverlay(String id) {        
        super(id);
        // Linked collections keep keywords and key-values in insertion order. A repeated keyword
        // is stored once, and a repeated key keeps its latest value.
        keywords = new LinkedHashSet<String>();
        blockingKeywords = new LinkedHashSet<String>();
        keyValues = new LinkedHashMap<String, String>();
	}
}
