package com.elretor.destinations.image;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import com.elretor.destinations.articlemodel.Asset;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.content.MemoryManager;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.BitmapUtils;
import com.elretor.destinations.utils.FileUtils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory to create a {@link Bitmap}. If the image is too large, this
 * class will automatically sample the image, causing it to be loaded at the
 * desired size.
 */
@Singleton
public class BitmapFactory {
    /**
     * Computed once when the class loads, from the system display size; always either 2048 or
     * 4096.
     */
    public static final int MAX_BITMAP_SIZE = getMaxBitmapSize();

    private final FileUtils _fileUtils;
    private final BitmapUtils _bitmapUtils;
    private final BitmapPool _bitmapPool;
    private final MemoryManager _memoryManager;

    @Inject
    public BitmapFactory(FileUtils fileUtils, BitmapUtils bitmapUtils, BitmapPool bitmapPool,
                         MemoryManager memoryManager) {
        _fileUtils = fileUtils;
        _bitmapUtils = bitmapUtils;
        _bitmapPool = bitmapPool;
        _memoryManager = memoryManager;
    }

    /**
     * Returns the options used, with the decoded bitmap in inBitmap, or null there if decoding
     * failed or ran out of memory. A non-null inBitmap is reused only when inSampleSize is 1 and
     * its size matches the asset exactly. Given options without inBitmap keep their own
     * inSampleSize.
     */
    public Options decodeAssetWithoutBitmapPool(final Overlay overlay, final IContentLifecycle.LifecycleState state, final Asset asset, final Options options) {
        final Options opts;
        if (options == null) {
            opts = new Options();
            opts.inMutable = true;
            opts.inSampleSize = getMinimumInSampleSize(asset.size);
        } else {
            // if the current options has different asset dimensions then reload the bitmap asset as if the options is empty.
            if ((options.inBitmap != null) && ((options.inSampleSize != 1) || (asset.size.width != options.inBitmap.getWidth()) || (asset.size.height != options.inBitmap.getHeight()))) {
                // The decoder can only reuse a bitmap of matching size, so a sampled or
                // differently sized one is recycled and the asset is decoded fresh at the minimum
                // safe sample size.
                options.inBitmap.recycle();
                options.inBitmap = null;
                options.inSampleSize = getMinimumInSampleSize(asset.size);
            }
            opts = options;
        }

        Bitmap bitmap = null;
        final String filepath = asset.uri.getPath();
        try {
            bitmap = BitmapFactoryInstrumentation.decodeFile(filepath, opts);
        } catch (OutOfMemoryError e) {
            _memoryManager.onOutOfMemory(overlay, state);
        }
        // Overwrites any previous inBitmap, so after a failed decode the caller sees null here.
        opts.inBitmap = bitmap;

        return opts;
    }

    /**
     * Retrieves the bitmap, without putting it into the bitmap pool.
     *
     * @param file      image file
     * @param maxWidth  maxWidth
     * @param maxHeight maxHeight
     * @return decoded bitmap
     */
    public Bitmap decodeFileWithoutBitmapPool(final File file, final int maxWidth, final int maxHeight) {
        Bitmap bitmap = null;
        final String filepath = file.getAbsolutePath();
        final Dimension origDimension = getDimensions(filepath);

        // Integer ratio of the original size to the bounds. For example, 3000x2000 into 1000x1000
        // gives 3 and 2. maxWidth and maxHeight must be positive, or this throws
        // ArithmeticException.
        final int widthInPixels = origDimension.width / maxWidth;
        final int heightInPixels = origDimension.height / maxHeight;

        final int minimumInSampleSize = getMinimumInSampleSize(origDimension);
        // Never below the memory-safe minimum. For 3000x2000 with a limit of 2048, this is max(2, 3)
        // = 3. Values of 0 or 1 decode at full size.
        final int inSampleSize = Math.max(minimumInSampleSize, Math.max(widthInPixels, heightInPixels));

        final Options opts = new Options();
        opts.inMutable = true;
        opts.inSampleSize = inSampleSize;

        try {
            Bitmap tmpBmp = BitmapFactoryInstrumentation.decodeFile(filepath, opts);

            final int bmpWidth = tmpBmp.getWidth();
            final int bmpHeight = tmpBmp.getHeight();

            final float widthRatio = (float) maxWidth / bmpWidth;
            final float heightRatio = (float) maxHeight / bmpHeight;

            // Fits inside the bounds while keeping the aspect ratio; the smaller ratio decides.
            // For example, 1500x1000 into 1000x1000 scales to 1000x666.
            if (widthRatio > heightRatio) {
                final float desiredWidth = bmpWidth * heightRatio;
                bitmap = createScaledBitmap(tmpBmp, (int) desiredWidth, maxHeight);
            } else {
                final float desiredHeight = bmpHeight * widthRatio;
                bitmap = createScaledBitmap(tmpBmp, maxWidth, (int) desiredHeight);
            }

            if (bitmap != tmpBmp) {
                tmpBmp.recycle();
            }
        } catch (OutOfMemoryError e) {
            // The bitmap stays null, so callers get null on out-of-memory.
            _memoryManager.onOutOfMemory(filepath, null);
        }

        return bitmap;
    }

    /**
     * Returns the same instance when the size already matches; otherwise returns a new ARGB_8888
     * bitmap and leaves the source untouched for the caller to recycle.
     */
    public Bitmap createScaledBitmap(final Bitmap bitmap, final int requestedWidth, final int requestedHeight) {
        Bitmap tmp = bitmap;
        final int srcWidth = tmp.getWidth();
        final int srcHeight = tmp.getHeight();

        DpsLog.d(DpsLogCategory.PINNING, "createScaledBitmap requestedWidth=%d, requestedHeight=%d, srcWidth=%d, srcHeight=%d",
                requestedWidth, requestedHeight, srcWidth, srcHeight);

        if (requestedWidth != srcWidth || requestedHeight != srcHeight) {
            final Bitmap scaledBitmap = Bitmap.createBitmap(requestedWidth, requestedHeight, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas();
            final Paint paint = new Paint();
            // Filtering smooths the result when the bitmap is resized.
            paint.setFilterBitmap(true);

            canvas.setBitmap(scaledBitmap);
            // A null source rect stretches the whole bitmap into the destination.
            canvas.drawBitmap(tmp, null, new Rect(0, 0, requestedWidth, requestedHeight), paint);

            tmp = scaledBitmap;
        }

        return tmp;
    }

    /**
     * Returns null if decoding fails. Unsampled images are decoded into a pooled bitmap of the
     * exact size; sampled ones go into a new bitmap that the pool then ref-counts.
     */
    public RefCountedBitmap decodeFile(final String str) {
        final String filepath = _fileUtils.normalizeUnicodeInFilePath(str);
        final Dimension origDimension = getDimensions(filepath);
        final int inSampleSize = getMinimumInSampleSize(origDimension);
        final Dimension dimension = getScaledDimensions(origDimension, inSampleSize);

        RefCountedBitmap refBitmap;
        if (inSampleSize == 1) {
            /*
             * If the original asset bitmap doesn't have to be downsampled, let it use the BitmapPool
             */
            refBitmap = _bitmapPool.getBitmap(dimension, Bitmap.Config.ARGB_8888, false);
            if (refBitmap != null) {
                final Options options = _bitmapUtils.createOptionsToRecycle(refBitmap.getBitmap(), inSampleSize);
                final Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(filepath, options);
                // The decoder may return null or a different bitmap than the one offered for
                // reuse; the pooled reference is then released rather than kept with stale pixels.
                if ((bitmap == null) || (bitmap != refBitmap.getBitmap())) {
                    refBitmap.release();
                    refBitmap = null;
                } else {
                    refBitmap.setOptions(options);
                }
            }
        } else {
            /*
             * If the original asset bitmap must be sampled, decode it into a new bitmap
             * and let the BitmapPool ref-count it.
             */
            final Options options = _bitmapUtils.createOptionsToRecycle(null, inSampleSize);
            final Bitmap bitmap = BitmapFactoryInstrumentation.decodeFile(filepath, options);
            refBitmap = _bitmapPool.refCountBitmap(bitmap, options);
        }
        if (refBitmap == null) {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.decodeFile failed.");
        }
        return refBitmap;
    }

    /**
     * Integer division truncates. For example, 5000x3000 at 4 gives 1250x750. A sample size of 1
     * returns the same instance.
     */
    public Dimension getScaledDimensions(final Dimension origDimension, final int inSampleSize) {
        if (inSampleSize < 1) {
            throw new IllegalArgumentException("inSample size must be greater than 0");
        }

        return (inSampleSize != 1)
                ? new Dimension(origDimension.width / inSampleSize, origDimension.height / inSampleSize)
                : origDimension;
    }

    /**
     * Copies the bitmap and wraps the copy in a ref-counted PDF bitmap.
     *
     * @param bitmap bitmap
     * @return new ref-counted bitmap reference
     */
    public RefCountedPdfBitmap copyAndCreateRefCountedPdfBitmap(final Bitmap bitmap) {
        RefCountedPdfBitmap bmpRef = null;

        if (bitmap != null) {
            // Free pooled memory if there is not enough room for the copy
            if (!_bitmapPool.canCreateBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig())) {
                _bitmapPool.drain();
            }
            final Bitmap bmpCopy = bitmap.copy(bitmap.getConfig(), bitmap.isMutable());
            // The copy is full size, so its options carry a sample size of 1.
            final Options options = _bitmapUtils.createOptionsToRecycle(bmpCopy, 1);
            bmpRef = _bitmapPool.refCountPdfBitmap(bmpCopy, options);
        }

        return bmpRef;
    }

    /**
     * Releases resources held by the bitmap pool
     */
    public void releaseResources() {
        _bitmapPool.releaseResources();
    }

    /**
     * This function returns the minimum in sample size that is required to sample a bitmap without
     * causing an out of memory error. Note: The sample size is a power of 2.
     *
     * @param dimension The {@link Dimension} of the image
     * @return int The minimum sample size that can be used for the bitmap.
     */
    public int getMinimumInSampleSize(final Dimension dimension) {
        int inSampleSize = 1;

        // The result is a power of two that brings the longer side within MAX_BITMAP_SIZE. For
        // 5000x3000 with a limit of 2048: ceil(5000/2048) = 3, the next power of two is 4, giving
        // 1250x750.
        if ((dimension.width > MAX_BITMAP_SIZE) || (dimension.height > MAX_BITMAP_SIZE)) {
            final int logarithmValue;

            if (dimension.width > dimension.height) {
                logarithmValue = (int) Math.ceil(Math.ceil((double) dimension.width / MAX_BITMAP_SIZE));
            } else {
                logarithmValue = (int) Math.ceil(Math.ceil((double) dimension.height / MAX_BITMAP_SIZE));
            }

            final int exponent = (int) Math.ceil(Math.log(logarithmValue) / Math.log(2));
            inSampleSize = (int) Math.pow(2, exponent);
        }
        return inSampleSize;
    }

    private Dimension getDimensions(final String filepath) {
        final Options options = new Options();
        // Reads only the header for outWidth and outHeight; no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactoryInstrumentation.decodeFile(filepath, options);
        return new Dimension(options.outWidth, options.outHeight);
    }

    // Device dependent value, derived from the screen size and capped at 4096 pixels.
    private static int getMaxBitmapSize() {
        // System resources give display metrics during static init without needing a Context.
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        final int maxBitmapSizeInPixels;

        final int maxDimension = Math.max(metrics.widthPixels, metrics.heightPixels);

        if (maxDimension <= 2048) {
            maxBitmapSizeInPixels = 2048;
        } else if ((maxDimension > 2048) && (maxDimension <= 4096)) {
            maxBitmapSizeInPixels = 4096;
        } else {
            DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize NOT SUPPORTED(%d)", maxDimension);
            maxBitmapSizeInPixels = 4096;
        }
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapFactory.getMaxBitmapSize = %d", maxBitmapSizeInPixels);

        return maxBitmapSizeInPixels;
    }
}
