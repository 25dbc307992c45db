package com.elretor.destinations.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.BitmapUtils;
import com.elretor.destinations.utils.DeviceUtils;

import java.util.ArrayDeque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Hands out reference counted bitmaps and takes them back on their last release, to hand them out
 * again for the same width, height and config instead of allocating new ones.
 *
 * The bitmaps the pool knows (held and idle) stay within the app's memory limit; idle bitmaps take
 * at most a quarter of it, the least recently returned being freed first.
 */
@Singleton
public class BitmapPool {
    private final BitmapUtils _bitmapUtils;
    private final DeviceUtils _deviceUtils;

    /**
     * Idle bitmaps by size and config; the map is in access order, so the first key was used least
     * recently.
     */
    private final LinkedHashMap<String, ArrayDeque<Bitmap>> _idleBitmaps = new LinkedHashMap<String, ArrayDeque<Bitmap>>(16, 0.75f, true);
    private long _idleBytes = 0;
    /**
     * Bytes of each bitmap handed out and not yet back, as counted when it was handed out.
     */
    private final Map<Bitmap, Integer> _heldBitmaps = new IdentityHashMap<Bitmap, Integer>();
    private long _heldBytes = 0;
    private long _maxBytes = -1;

    @Inject
    public BitmapPool(BitmapUtils bitmapUtils, DeviceUtils deviceUtils) {
        _bitmapUtils = bitmapUtils;
        _deviceUtils = deviceUtils;
    }

    /**
     * @param erase clear a reused bitmap to transparent before handing it out.
     * @return a mutable bitmap of exactly this size and config, or null when it does not fit in
     * memory.
     */
    public synchronized RefCountedBitmap getBitmap(Dimension size, Bitmap.Config config, boolean erase) {
        Bitmap bitmap = takeIdleBitmap(size.width, size.height, config);
        if (bitmap != null) {
            if (erase) {
                bitmap.eraseColor(0);
            }
        } else {
            bitmap = createBitmap(size.width, size.height, config);
            if (bitmap == null) {
                return null;
            }
        }
        return hold(new RefCountedBitmap(this, bitmap, null));
    }

    /**
     * Counts references to a bitmap made elsewhere; it joins the pool on its last release.
     */
    public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap, Options options) {
        return bitmap == null ? null : hold(new RefCountedBitmap(this, bitmap, options));
    }

    public synchronized RefCountedPdfBitmap refCountPdfBitmap(Bitmap bitmap, Options options) {
        return bitmap == null ? null : hold(new RefCountedPdfBitmap(this, bitmap, options));
    }

    /**
     * @return whether a new bitmap of this size fits beside the bitmaps the pool knows.
     */
    public synchronized boolean canCreateBitmap(int width, int height, Bitmap.Config config) {
        return _heldBytes + _idleBytes + _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config) <= getMaxBytes();
    }

    /**
     * Frees all idle bitmaps.
     */
    public synchronized void drain() {
        trimIdleBitmaps(0);
    }

    /**
     * Frees all idle bitmaps and stops counting the bitmaps still held.
     */
    public synchronized void releaseResources() {
        drain();
        _heldBitmaps.clear();
        _heldBytes = 0;
    }

    /**
     * Called by RefCountedBitmap on its last release.
     */
    synchronized void returnBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        Integer heldBytes = _heldBitmaps.remove(bitmap);
        if (heldBytes != null) {
            _heldBytes -= heldBytes;
        }
        if (bitmap.isRecycled()) {
            return;
        }
        int bytes = sizeOf(bitmap);
        long maxIdleBytes = getMaxBytes() / 4;
        if (!bitmap.isMutable() || bytes > maxIdleBytes) {
            bitmap.recycle();
            return;
        }
        trimIdleBitmaps(maxIdleBytes - bytes);
        String key = key(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
        ArrayDeque<Bitmap> bitmaps = _idleBitmaps.get(key);
        if (bitmaps == null) {
            bitmaps = new ArrayDeque<Bitmap>();
            _idleBitmaps.put(key, bitmaps);
        }
        bitmaps.push(bitmap);
        _idleBytes += bytes;
    }

    private <R extends RefCountedBitmap> R hold(R refBitmap) {
        int bytes = sizeOf(refBitmap.getBitmap());
        Integer previous = _heldBitmaps.put(refBitmap.getBitmap(), bytes);
        _heldBytes += bytes - (previous == null ? 0 : previous);
        return refBitmap;
    }

    private Bitmap takeIdleBitmap(int width, int height, Bitmap.Config config) {
        String key = key(width, height, config);
        ArrayDeque<Bitmap> bitmaps = _idleBitmaps.get(key);
        if (bitmaps == null) {
            return null;
        }
        Bitmap bitmap = bitmaps.poll();
        if (bitmaps.isEmpty()) {
            _idleBitmaps.remove(key);
        }
        if (bitmap != null) {
            _idleBytes -= sizeOf(bitmap);
        }
        return bitmap;
    }

    private Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        long bytes = _bitmapUtils.getEstimatedBitmapSizeInBytes(width, height, config);
        if (_heldBytes + bytes > getMaxBytes()) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool: no room for a %dx%d bitmap", width, height);
            return null;
        }
        // Make room by freeing idle bitmaps of other sizes, least recently used first.
        trimIdleBitmaps(getMaxBytes() - _heldBytes - bytes);
        try {
            return Bitmap.createBitmap(width, height, config);
        } catch (OutOfMemoryError e) {
            drain();
            try {
                return Bitmap.createBitmap(width, height, config);
            } catch (OutOfMemoryError e2) {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool: out of memory for a %dx%d bitmap", width, height);
                return null;
            }
        }
    }

    /**
     * Frees idle bitmaps, least recently used sizes first, until they take at most maxIdleBytes.
     */
    private void trimIdleBitmaps(long maxIdleBytes) {
        Iterator<Map.Entry<String, ArrayDeque<Bitmap>>> entries = _idleBitmaps.entrySet().iterator();
        while (_idleBytes > maxIdleBytes && entries.hasNext()) {
            ArrayDeque<Bitmap> bitmaps = entries.next().getValue();
            while (_idleBytes > maxIdleBytes && !bitmaps.isEmpty()) {
                Bitmap bitmap = bitmaps.pollLast();
                _idleBytes -= sizeOf(bitmap);
                bitmap.recycle();
            }
            if (bitmaps.isEmpty()) {
                entries.remove();
            }
        }
    }

    private long getMaxBytes() {
        if (_maxBytes < 0) {
            _maxBytes = _deviceUtils.getMaxMemory() * 1024L * 1024L;
        }
        return _maxBytes;
    }

    private static int sizeOf(Bitmap bitmap) {
        return bitmap.getAllocationByteCount();
    }

    private static String key(int width, int height, Bitmap.Config config) {
        return width + "x" + height + "/" + config;
    }
}
