package com.elretor.destinations.glide;

import com.bumptech.glide.load.engine.cache.DiskCache;
import com.bumptech.glide.load.engine.cache.DiskLruCacheWrapper;

import java.io.File;

/**
 * Glide's disk cache, kept reachable outside Glide so that pinning can copy the images Glide has
 * already downloaded. Files are named by the same safe keys as {@link DpsSafeKeyGenerator} makes.
 */
public class DpsDiskLruCacheWrapper extends DiskLruCacheWrapper {

    private static DpsDiskLruCacheWrapper _wrapper = null;

    protected DpsDiskLruCacheWrapper(File directory, int maxSize) {
        super(directory, maxSize);
    }

    /**
     * Creates the cache on the first call; later calls return the same cache whatever their
     * arguments.
     */
    public static synchronized DiskCache get(File directory, int maxSize) {
        if (_wrapper == null) {
            _wrapper = new DpsDiskLruCacheWrapper(directory, maxSize);
        }
        return _wrapper;
    }

    /**
     * @return the cache, or null until Glide has created it
     */
    public static synchronized DpsDiskLruCacheWrapper get() {
        return _wrapper;
    }
}
