/*
 * Maps a PDF page onto a render surface. calculateOverlayRect scales the page size by the chosen
 * scaling behavior, caps it at the window size and places it by the vertical and horizontal
 * justification. calculateOverlaySrcRectClippedToViewport reuses that placement through
 * calculateOverlayOffset, clips the zoomed page to a viewport and turns the result back into
 * page-local coordinates, so both methods share one set of placement rules. The remaining helpers
 * scale a dimension, derive an anchor scale from the bitmap size limit, and strip a trailing page
 * index from a source string. _preferencesService is filled from outside by static injection.
 */
package com.elretor.destinations.utils;

import android.graphics.Point;
import android.graphics.Rect;

import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.HorizontalJustification;
import com.elretor.destinations.articlemodel.PdfAsset;
import com.elretor.destinations.articlemodel.ScalingBehavior;
import com.elretor.destinations.articlemodel.VerticalJustification;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.image.BitmapFactory;

import javax.inject.Inject;

public class PdfUtils
{   
    @Inject static PreferencesService _preferencesService;
    public static boolean enableMuPDF = true;
   
    /**
     * Multiplies each side by zoomScale and rounds to the nearest int, e.g. 612x792 at 1.5 gives
     * 918x1188.
     */
    public static Dimension calScaledSize(Dimension dimension, double zoomScale)
    {
        double newWidth = dimension.width * zoomScale; 
        double newHeight = dimension.height * zoomScale;
        
        return new Dimension((int) Math.round(newWidth), (int) Math.round(newHeight));
    }
    
    /**
     * Calculates size and offset of the overlay for a given viewing context.
     * <p>
     * The "viewport" is the render surface dimensions (specified via "windowSize" parameter)
     * The "crop box" is the page dimensions (specified via "cropBoxSize" parameter)
     */
    public static Rect calculateOverlayRect(Dimension windowSize, Dimension cropBoxSize,
                                            ScalingBehavior scalingBehavior, double zoomLevel,
                                            VerticalJustification vertJustification, HorizontalJustification horzJustification) {
        // Stays null when either size is null or reports isNull; an error is logged in that case.
        Rect overlayRect = null;

        if (windowSize != null && !windowSize.isNull()) {
            if (cropBoxSize != null && !cropBoxSize.isNull()) {
                // Per-axis fit scales, e.g. window 1024x768 and page 612x792 give scaleX about
                // 1.673 and scaleY about 0.9697.
                double scaleX = (double) windowSize.width / (double) cropBoxSize.width;
                double scaleY = (double) windowSize.height/ (double) cropBoxSize.height;

                if (scalingBehavior == ScalingBehavior.ISOMORPHIC) {
                    // Takes the smaller scale so the whole page fits with its aspect ratio kept;
                    // in the example both axes become about 0.9697.
                    scaleX = scaleY = Math.min(scaleX, scaleY);
                }
                else if (scalingBehavior == ScalingBehavior.ANISOMORPHIC) {
                    // keep the independent window-fit scales
                }
                else
                {
                    // Any other behavior ignores the window-fit scales and applies zoomLevel to
                    // both axes.
                    scaleX = zoomLevel;
                    scaleY = zoomLevel;
                }

                // The destination size is the scaled page capped at the window, so it never
                // exceeds the window; in the example 612*0.9697 rounds to 593 and 792*0.9697 to
                // 768.
                int srcWidth  = cropBoxSize.width;
                int srcHeight = cropBoxSize.height;

                // Calculate size and offset of overlay size
                int dstWidth  = (int) Math.min(Math.round(srcWidth*scaleX),  (double) windowSize.width);
                int dstHeight = (int) Math.min(Math.round(srcHeight*scaleY), (double) windowSize.height);

                int dstOffsetX = 0;
                int dstOffsetY = 0;

                // TOP keeps offset 0, BOTTOM anchors to the lower edge, and anything else centers
                // with integer division rounding down.
                if (vertJustification != VerticalJustification.TOP) {
                    if (vertJustification == VerticalJustification.BOTTOM)
                        dstOffsetY = windowSize.height - dstHeight;
                    else // centered
                        dstOffsetY = (windowSize.height - dstHeight) / 2;
                }

                // Same rule for the horizontal axis; the example centers to (1024-593)/2 = 215.
                if (horzJustification != HorizontalJustification.LEFT) {
                    if (horzJustification == HorizontalJustification.RIGHT)
                        dstOffsetX = windowSize.width - dstWidth;
                    else // centered
                        dstOffsetX = (windowSize.width - dstWidth) / 2;
                }

                // Rect takes left, top, right, bottom, so right and bottom are offset plus size;
                // the example yields (215, 0, 808, 768).
                overlayRect = new Rect(dstOffsetX, dstOffsetY, dstOffsetX + dstWidth, dstOffsetY + dstHeight);
            }
            else {
                DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect cropBoxSize is null");
            }
        }
        else {
            DpsLog.e(DpsLogCategory.PDF, "PdfUtils.calculateOverlayRect windowSize is null");
        }

        return overlayRect;
    }

    /**
     * Calculate overlay <i>SOURCE</i> Rect clipped to the viewport (scaled
     * page dimensions clipped to viewport dimensions).  Also offsets are
     * accounted for.
     */
    public static Rect calculateOverlaySrcRectClippedToViewport(Dimension windowSize, Dimension cropBoxSize, 
                                                                Rect viewport, ScalingBehavior scalingBehavior, 
                                                                double zoomLevel, VerticalJustification vertJustification,
                                                                HorizontalJustification horzJustification) {
        // The source size always uses zoomLevel, while the offset below comes from
        // calculateOverlayRect and so follows scalingBehavior.
        int scaledSrcWidth = (int) Math.round(cropBoxSize.width * zoomLevel);
        int scaledSrcHeight = (int) Math.round(cropBoxSize.height * zoomLevel);

        Rect overlaySrcRect = new Rect(0, 0, scaledSrcWidth, scaledSrcHeight);
        Point overlayOffset = PdfUtils.calculateOverlayOffset(windowSize, cropBoxSize, scalingBehavior,
                                                              zoomLevel, vertJustification, horzJustification);

        // Moves the page rect into window coordinates so that it can be compared with the
        // viewport.
        overlaySrcRect.offset(overlayOffset.x, overlayOffset.y);

        // Clip source rect to view port
        if (viewport != null && !viewport.isEmpty()) {
            // Rect.intersect shrinks the rect in place only when the two overlap; with no overlap
            // the rect is emptied. A null or empty viewport skips clipping entirely.
            if (!overlaySrcRect.intersect(viewport)) {
                overlaySrcRect.setEmpty();
            }
        }

        // Overlay (physical) offset may push the overlay source area beyond
        // view viewport.physical (if overlay is partially offscreen), so make
        // corrections to source rect.
        int left = (overlaySrcRect.left >= overlayOffset.x ? overlaySrcRect.left
                                                            - overlayOffset.x
                                                           : overlaySrcRect.left);
        int top = (overlaySrcRect.top  >= overlayOffset.y ? overlaySrcRect.top
                                                            - overlayOffset.y
                                                           : overlaySrcRect.top);

        // Width and height stay the same and only the origin moves back. For example, offset
        // (215,0) and a clipped rect (300,100,700,500) become the source rect (85,100,485,500).
        overlaySrcRect.set(left, top,
                           overlaySrcRect.width() + left,
                           overlaySrcRect.height() + top);

        return overlaySrcRect;
    }
    
    /**
     * Returns MAX_BITMAP_SIZE divided by the page's larger side, computed in float because the
     * cast applies before the division; for a 612x792 page that is MAX_BITMAP_SIZE/792. Returns 1
     * when pdf is null or its size isNull.
     */
    public static float calculateMaxAnchorScalingFactor(PdfAsset pdf) {
        float scaleFactor = 1f;
        if (pdf != null && !pdf.size.isNull()) {    
            int maxDim = Math.max(pdf.size.width, pdf.size.height);
            scaleFactor = (float) BitmapFactory.MAX_BITMAP_SIZE / maxDim;
        }
        return scaleFactor;
    }

    /**
     * The top-left corner of the overlay rect computed with the same arguments.
     */
    private static Point calculateOverlayOffset(Dimension windowSize, Dimension cropBoxSize,
                                                ScalingBehavior scalingBehavior, double zoomLevel,
                                                VerticalJustification vertJustification, HorizontalJustification horzJustification) {
        Rect  overlayRect = PdfUtils.calculateOverlayRect(windowSize, cropBoxSize, scalingBehavior, zoomLevel, vertJustification, horzJustification);
        return new Point(overlayRect.left, overlayRect.top);
    }
    
    /**
     * Removes a '#' followed by digits only at the end of the string: "doc.pdf#12" becomes
     * "doc.pdf", while "a#3b" is unchanged.
     */
    public static String getSourceWithoutPageIndex(String source)
    {
        return source.replaceAll("#[0-9]+$", "");
    }
}
