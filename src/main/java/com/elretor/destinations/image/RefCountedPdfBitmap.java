package com.elretor.destinations.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.graphics.Rect;

/**
 * A rendered PDF page patch: the bitmap, with the source rect it was rendered from and the page's
 * crop box.
 */
public class RefCountedPdfBitmap extends RefCountedBitmap {
    private Rect _sourceRect = null;
    private Rect _cropBox = null;

    RefCountedPdfBitmap(BitmapPool pool, Bitmap bitmap, Options options) {
        super(pool, bitmap, options);
    }

    RefCountedPdfBitmap(RefCountedBitmap source) {
        super(source);
    }

    public void setSourceRect(Rect sourceRect) {
        _sourceRect = sourceRect;
    }

    public Rect getCropBox() {
        return _cropBox;
    }

    public void setCropBox(Rect cropBox) {
        _cropBox = cropBox;
    }
}
