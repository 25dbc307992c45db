/*
 * Mutable set of parameters for one page bitmap request, with defaults of no page, zoom 1.0, and
 * left and top justification. MuPdfDocument reads only pageNum, zoomLevel, srcRect, declaredSize
 * and isOverlay, while TetraPdfDocument hands the whole request to its PageView.
 */
package com.elretor.destinations.pdf;

import android.graphics.Rect;

import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.HorizontalJustification;
import com.elretor.destinations.articlemodel.ScalingBehavior;
import com.elretor.destinations.articlemodel.VerticalJustification;

public class PdfPageBitmapRequest {
  public String filePath = null;
  public int pageNum = -1;
  public double zoomLevel = 1.0;
  public double anchorZoomLevel = 1.0;
  public Rect srcRect = null;
  public Dimension declaredSize = null;
  public Dimension windowSize = null;
  public Rect viewportRect = null;
  public Rect drawRect = null;
  public boolean isOverlay = false;
  public ScalingBehavior scalingBehavior = null;
  public HorizontalJustification horizontalJustification = HorizontalJustification.LEFT;
  public VerticalJustification verticalJustification = VerticalJustification.TOP;
}
