/*
 * Singleton holder for the Android Context supplied through its injected constructor.
 */
package com.elretor.destinations.utils;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * AssetUtils
 */
@Singleton
public class AssetUtils {
	
	/**
	 * The context
	 */
	private Context _context;
	
	/**
	 * Constructor
	 */
	@Inject
	public AssetUtils(Context context){
		_context = context;
	}
	
	
}
