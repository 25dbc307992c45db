package com.elretor.destinations.articlemodel;

import android.net.Uri;

/**
 * An asset is a resource that provides some data for rendering in an article
 */

public abstract class Asset {


    /**
     * A URI to the source containing the asset's data. The URI can refer to any type of source but 
     * the asset subclass specifies the type.
     */
    public Uri uri;
    
    /**
     * The original information about the source of the asset's data before it was adapted into the
     * URI representation.
     */
	public String source;
	
	/**
	 * The size of the asset in pixels at 72 dpi. Note that some sources (such as SVGs) do not have 
	 * a fixed, canonical size. This means the client software must calculate a size for the source 
	 * dependent on its requirements.
	 */
	public Dimension size;
	
	/**
	 * Callers must pass a non-null URI. The assertion below runs only when assertions are enabled.
	 * Source and size are stored as given.
	 */
	public Asset(Uri uri, String source, Dimension size)
    {
	    assert uri != null;
	    this.uri = uri;
		this.source = source;
		this.size = size;
    }
}
