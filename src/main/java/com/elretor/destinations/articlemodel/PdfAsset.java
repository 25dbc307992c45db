/*
 * An asset for one page of a PDF. The page number is kept in pageIndex, and the source is passed
 * through PdfUtils.getSourceWithoutPageIndex before Asset stores it.
 */
package com.elretor.destinations.articlemodel;

import android.net.Uri;

import com.adobe.mupdf.LinkInfo;
import com.elretor.destinations.utils.PdfUtils;

public class PdfAsset extends Asset {
public int pageIndex = 0;
public LinkInfo[] hyperLinks = null;
public PdfAsset(Uri uri, String source, int pageIndex, Dimension size) {
    super(uri, PdfUtils.getSourceWithoutPageIndex(source), size);
    this.pageIndex = pageIndex;
}
}
