/*
 * Checks BitmapPool's reference counting through RefCountedBitmap and its PDF view. A bitmap goes
 * back to the pool only when its count drops to zero, and a repeated release must not put it back
 * twice. Each test gets a fresh pool from setUp.
 */
package com.elretor.destinations.image;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;

import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.utils.BitmapUtils;
import com.elretor.destinations.utils.DeviceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The reference counting rules the PDF and image renderers rely on: a pooled bitmap is handed out
 * again only once no holder is left.
 */
@RunWith(RobolectricTestRunner.class)
public class BitmapPoolTest {

    /**
     * Every request uses this size and ARGB_8888, so the pool can match a released bitmap to the
     * next request.
     */
    private static final Dimension SIZE = new Dimension(40, 30);

    private BitmapPool _pool;

    @Before
    public void setUp() {
        _pool = new BitmapPool(new BitmapUtils(), new DeviceUtils());
    }

    @Test
    public void aBitmapSharedThroughToPdfComesBackOnlyAfterBothHoldersRelease() {
        RefCountedBitmap rendered = _pool.getBitmap(SIZE, Bitmap.Config.ARGB_8888, false);
        Bitmap bitmap = rendered.getBitmap();
        // PdfAssetRenderer keeps the PDF copy and releases the original right away.
        RefCountedPdfBitmap shown = rendered.toPdf();
        rendered.release();

        assertSame(bitmap, shown.getBitmap());
        assertNotSame(bitmap, _pool.getBitmap(SIZE, Bitmap.Config.ARGB_8888, false).getBitmap());

        // This release drops the count to zero: the PDF holder's bitmap becomes null, and the next
        // request of the same size gets the pooled bitmap back.
        shown.release();
        assertNull(shown.getBitmap());
        assertSame(bitmap, _pool.getBitmap(SIZE, Bitmap.Config.ARGB_8888, false).getBitmap());
    }

    @Test
    public void anExtraReleaseDoesNotHandOneBitmapToTwoHolders() {
        RefCountedBitmap held = _pool.getBitmap(SIZE, Bitmap.Config.ARGB_8888, false);
        held.release();
        // The same holder is released a second time. If that counted again, the bitmap would sit
        // in the pool twice and the two requests below would share it.
        held.release();

        RefCountedBitmap first = _pool.getBitmap(SIZE, Bitmap.Config.ARGB_8888, false);
        RefCountedBitmap second = _pool.getBitmap(SIZE, Bitmap.Config.ARGB_8888, false);
        assertNotSame(first.getBitmap(), second.getBitmap());
    }
}
