package com.elretor.destinations.glide;

import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.LruCache;
import com.bumptech.glide.util.Util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Turns a Glide key into the file name that Glide's disk cache stores it under: the hex SHA-256 of
 * the key's disk cache bytes. Pinned thumbnails are saved under the same names, so they can be found
 * with the keys Glide loads them by.
 */
@Singleton
public class DpsSafeKeyGenerator {

    private final LruCache<Key, String> _loadIdToSafeHash = new LruCache<Key, String>(1000);

    @Inject
    public DpsSafeKeyGenerator() {
    }

    public String getSafeKey(Key key) {
        String safeKey;
        synchronized (_loadIdToSafeHash) {
            safeKey = _loadIdToSafeHash.get(key);
        }
        if (safeKey == null) {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
                key.updateDiskCacheKey(messageDigest);
                safeKey = Util.sha256BytesToHex(messageDigest.digest());
            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
            synchronized (_loadIdToSafeHash) {
                _loadIdToSafeHash.put(key, safeKey);
            }
        }
        return safeKey;
    }
}
