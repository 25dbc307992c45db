/*
 * Holds a parsed slideshow overlay: assets by id, a layout of buttons with bounds and image ids,
 * and playback and gesture settings. The field initializers supply each setting's value until a
 * parser assigns one.
 */
package com.elretor.destinations.articlemodel.parser;

import android.graphics.Rect;

import com.elretor.destinations.articlemodel.Asset;
import com.elretor.destinations.articlemodel.Overlay;

import java.util.LinkedHashMap;
import java.util.List;

class SlideshowOverlay extends Overlay {

	public SlideshowOverlay(final String id) {
		super(id);
	}
	
	static final class Layout {
		public List<Button> buttons;
		public Rect displayBounds;
	}
	
	static final class Button {
		public Rect bounds;
		public String defaultId;
		public String selectedId;
		public String targetId;
		public boolean stopEnabled;
	}

	/**
	 * LinkedHashMap keeps assets in the order they were inserted, so iteration follows insertion
	 * order.
	 */
	public LinkedHashMap<String, Asset> assets;
	public Layout layout;
	
	public boolean crossFadeImages                  = true;
	public float crossFadeImageDelay                = 0.5f;
	public boolean defaultSelected                  = true;
	public boolean autoStart                        = false;
	public float autoStartDelay                     = 0f;
	public int loopCount                            = -1;
	public boolean reverseImageOrder                = false;
	public boolean tapEnabled                       = true;
	public boolean swipeEnabled                     = true;
	public boolean swipeStop                        = false;
	public float autoTransitionDuration             = 2.0f;
    public boolean autoPlayStopAtLast               = false;
}
