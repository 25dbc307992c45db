/*
 * Result of a page bitmap request: status, page number, bitmap and crop box, with status and page
 * number at -1 until set.
 */
package com.elretor.destinations.pdf;

import android.graphics.Rect;

import com.elretor.destinations.image.RefCountedPdfBitmap;

public class PdfPageBitmapResponse {
  public int status = -1;
  public int pageNum = -1;
  public RefCountedPdfBitmap refPdfBitmap = null;
  public Rect cropBox = null;
}
