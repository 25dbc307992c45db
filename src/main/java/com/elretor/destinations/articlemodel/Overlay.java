package com.elretor.destinations.articlemodel;

import android.graphics.Rect;

import com.elretor.destinations.model.Tile;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay defines a virtual graphic element of an article. Overlays support dual-level hierarchy.
 * The parent is the column while children are objects overlaid on top of the column. Not all overlays 
 * have children, only those which represent a virtual column can have children.
 * 
 * All overlays are positioned absolutely within their parent column. Their position is further 
 * constrained by editorial positions.
 * 
 */

public abstract class Overlay {


	/**
	 * A unique identifier for the overlay.
	 */
	public String id;
	
	/**
	 * The bounds of the overlay in "article units". An "article unit" can be thought of as a 
	 * canonical measurement which is used consistently across an article regardless of its actual 
	 * rendered dimensions.
	 */
	public Rect bounds;
	
	/**
	 * Tiles are individual fragments of the article that are rendered separately. Exactly how tiles 
	 * are used depends on the overlay subclass.
	 */
	public final List<Tile> tiles;
	
	/**
	 * Acts as a human readable description for the purpose of automation. For example, the alt 
	 * attribute for an image; the title attribute for a video; the aria-describedby attribute for 
	 * interactive charts, etc.
	 */
	public String contentDescriptionForAutomation;

	/**
	 * Creates a new overlay.
	 * @param id the identifier for the overlay
	 */
	protected Overlay(String id) {
        // The id is stored as given. bounds and contentDescriptionForAutomation remain null until
        // a caller assigns them.
        this.id = id;
        // The list is created once per overlay so subclasses can add tiles directly. The final
        // reference is never replaced.
        tiles = new ArrayList<Tile>();
	}
}
