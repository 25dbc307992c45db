package com.elretor.destinations.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A bitmap shared by reference count. It starts with one reference, held by whoever got it from
 * the {@link BitmapPool}; when the last reference is released the bitmap goes back to the pool (or
 * to the bitmap this one was made from, see {@link #toPdf()}), and {@link #getBitmap()} returns null
 * from then on.
 */
public class RefCountedBitmap {
    private final BitmapPool _pool;
    private final RefCountedBitmap _source;
    private final AtomicInteger _refCount = new AtomicInteger(1);
    private volatile Bitmap _bitmap;
    private Options _options;
    private Rect _viewport = null;
    private Rect _drawRect = null;
    private float _scalingFactor = 1f;

    /**
     * A bitmap that goes back to the pool on its last release.
     */
    RefCountedBitmap(BitmapPool pool, Bitmap bitmap, Options options) {
        _pool = pool;
        _source = null;
        _bitmap = bitmap;
        _options = options;
    }

    /**
     * A second holder of source's bitmap. It keeps one reference on source, released with its own
     * last reference.
     */
    RefCountedBitmap(RefCountedBitmap source) {
        source.retain();
        _pool = null;
        _source = source;
        _bitmap = source.getBitmap();
        _options = source._options;
    }

    public Bitmap getBitmap() {
        return _bitmap;
    }

    public void setOptions(Options options) {
        _options = options;
    }

    public Rect getViewport() {
        return _viewport;
    }

    public void setViewport(Rect viewport) {
        _viewport = viewport;
    }

    public Rect getDrawRect() {
        return _drawRect;
    }

    public void setDrawRect(Rect drawRect) {
        _drawRect = drawRect;
    }

    public float getScalingFactor() {
        return _scalingFactor;
    }

    public void setScalingFactor(float scalingFactor) {
        _scalingFactor = scalingFactor;
    }

    /**
     * @return a new {@link RefCountedPdfBitmap} over the same bitmap, with its own reference; this
     * one still has to be released by its holder.
     */
    public RefCountedPdfBitmap toPdf() {
        return new RefCountedPdfBitmap(this);
    }

    /**
     * Adds a reference.
     */
    void retain() {
        if (_refCount.getAndIncrement() <= 0) {
            _refCount.decrementAndGet();
            throw new IllegalStateException("RefCountedBitmap retained after its last release");
        }
    }

    /**
     * Drops a reference; the last one gives the bitmap back.
     */
    public void release() {
        int count = _refCount.decrementAndGet();
        if (count > 0) {
            return;
        }
        if (count < 0) {
            _refCount.incrementAndGet();
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "RefCountedBitmap released more often than retained");
            return;
        }
        Bitmap bitmap = _bitmap;
        _bitmap = null;
        if (_source != null) {
            _source.release();
        } else if (_pool != null) {
            _pool.returnBitmap(bitmap);
        }
    }
}
