package com.elretor.destinations.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A set of Utilities for dealing with bitmaps 
 * 
 * TODO: Get configuration from platform or constructor rather than assume Bitmap.Config.ARGB_8888
 */
@Singleton
public class BitmapUtils {
	
	/**
	 * Constructor
	 */	
	@Inject
	public BitmapUtils(){}
	
	/**
	 * Creates BitmapFactory.Options that decodes a Bitmap with temporary memory allocation reused to create the next
	 * Bitmap using the BitmapFactory.
	 * @param bitmapToRecycle
	 * @param inSampleSize
	 */
	public BitmapFactory.Options createOptionsToRecycle(final Bitmap bitmapToRecycle, int inSampleSize){
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inBitmap = bitmapToRecycle;
		options.inSampleSize = inSampleSize;
		options.inMutable = true;
		
		return options;
	}
	
	/**
	 * Gets the estimated size of the bitmap if decoded in memory, assumes ARGB_8888
	 * @param width
	 * @param height
	 */
	public int getEstimatedBitmapSizeInBytes(int width, int height){
		return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
	}
	
	/**
	 * Gets the estimated size of the bitmap if decoded in memory
	 * @param width
	 * @param height
	 * @param config
	 */
	public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config){
		return width * height * getBytesPerPixel(config);
	}
	
	/**
	 * Gets the number of bytes per pixel the given config maps to
	 * @param config
	 * @return the number of bytes per pixel
	 */
	public int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ARGB_8888) {
            return 4;
        } else if (config == Bitmap.Config.RGB_565) {
            return 2;
        } else if (config == Bitmap.Config.ARGB_4444) {
            return Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT ? 2 : 4;
        } else if (config == Bitmap.Config.ALPHA_8) {
            return 1;
        } else {
            // If this is a config we don't know about, throw an exception
            throw new IllegalArgumentException("Unsupported config: " + config);
        }
    }
	
}
