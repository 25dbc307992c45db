/*
 * A Glide cache key made from a string id and a signature key; DpsContentElementFetcher uses it to
 * derive the file names of pinned thumbnails.
 */
package com.elretor.destinations.glide;

import com.bumptech.glide.load.Key;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;

public class DpsOriginalKey implements Key {
    private final String id;
    private final Key signature;

    /**
     * Both arguments must be non-null, because equals, hashCode and updateDiskCacheKey use them
     * without checks.
     */
    public DpsOriginalKey(String id, Key signature) {
        this.id = id;
        this.signature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DpsOriginalKey that = (DpsOriginalKey) o;

        return id.equals(that.id) && signature.equals(that.signature);
    }

    @Override
    public int hashCode() {
        int result = id.hashCode();
        result = 31 * result + signature.hashCode();
        return result;
    }

    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest)
            throws UnsupportedEncodingException {
        // The id's UTF-8 bytes go into the digest before the signature's, so reordering these
        // calls changes every digest produced from a key.
        messageDigest.update(id.getBytes("UTF-8"));
        signature.updateDiskCacheKey(messageDigest);
    }
}
