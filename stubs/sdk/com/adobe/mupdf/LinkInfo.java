// Stand-in for the MuPDF library's LinkInfo (com.adobe.mupdf), which is not available to this
// build. MuPDFCore in this folder creates it from the links of a PDF page.
package com.adobe.mupdf;

import android.graphics.RectF;

/**
 * A link area on a page, in page units at zoom 1, origin top-left, y down.
 */
public class LinkInfo {
    public final RectF rect;
    /** Set by the viewer once the link is scaled to view pixels; null until then. */
    public RectF scaledRect;

    public LinkInfo(float l, float t, float r, float b) {
        rect = new RectF(l, t, r, b);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " " + rect;
    }
}
