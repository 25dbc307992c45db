/*
 * Shows a PdfAsset page, or a region of it, as an AssetView and makes its hyperlinks tappable. On
 * the first posted bitmap, the asset's links are clipped to the rendered region, moved to that
 * region's origin and copied. Each later change of scaling factor rescales their hit rectangles
 * into scaledRect. A confirmed single tap is turned into view coordinates and tested against every
 * scaledRect, and hits are sent to the context's navigation controller. When a preference enables
 * it, link outlines are drawn into each bitmap before it is posted.
 */
package com.elretor.destinations.content;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.adobe.mupdf.LinkInfo;
import com.adobe.mupdf.LinkInfoExternal;
import com.adobe.mupdf.LinkInfoInternal;
import com.adobe.mupdf.LinkInfoRemote;
import com.elretor.destinations.articlemodel.PdfAsset;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.gesture.HasOnDoubleTapListener;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.image.RefCountedBitmap;
import com.elretor.destinations.image.RefCountedPdfBitmap;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.PreferencesService;

import java.util.ArrayList;

import javax.inject.Inject;

/**
 * An AssetView for displaying PdfAssets.
 */
public class PdfAssetView extends AssetView implements HasOnDoubleTapListener, HasOnGestureListener {

    private final PdfAsset _pdfAsset;
    private final RectF _subPageRegion;
    /**
     * Stays true until the first postBitmap, so the link list is built once and lazily, when the
     * first rendered bitmap arrives.
     */
    private boolean _firstPostBitmap = true;

    @Inject
    PreferencesService _preferencesService;

    /**
     * Read once from the EnablePdfHyperlinkOutliner preference, defaulting to false; it gates
     * outline drawing for the life of the view.
     */
    private final boolean _hyperlinkOutlinerEnabled; 

    public PdfAssetView(CollectionContext context, PdfAsset asset, PdfAssetRenderer renderer, 
            LoadPriority.ContentType type, float scalingFactor, float bkgdRetile, SignalFactory signalFactory) {
        super(context, asset, renderer, type, scalingFactor, bkgdRetile, signalFactory);
        _pdfAsset = asset;

        // Region of the page rendered by this view; hyperlinks are clipped to it. A renderer of the
        // whole page has none: its region is the whole page, at the page's own origin.
        Rect subPageRegion = renderer.getSubPageRegion();
        // For example, a region of (100,200)-(400,600) is kept as is, while a null region becomes
        // (0,0)-(width,height) of the asset.
        _subPageRegion = subPageRegion != null ? new RectF(subPageRegion) : new RectF(0, 0, asset.size.width, asset.size.height);
        _hyperlinkOutlinerEnabled = _preferencesService.getBoolean("EnablePdfHyperlinkOutliner", false);
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        // The same listener instance serves both the gesture and the double-tap callbacks.
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    /**
     * Null until fetchAndUpdateHyperLinks finds links on the asset, then holds per-view copies in
     * region coordinates whose scaledRect is updated in place.
     */
    private ArrayList<LinkInfo> _hyperLinksInSubPageRegion = null;

    @Override
    public void setScalingFactor(float anchorScale, float scalingFactor, Rect rectRequested, boolean mayUsePriorAnchorScale) {
        super.setScalingFactor(anchorScale, scalingFactor, rectRequested, mayUsePriorAnchorScale);
        // Recomputes the hit rectangles so taps and outlines follow the new zoom; this does
        // nothing while the link list is still null.
        updateHyperLinks();
    }

    @Override
    protected synchronized void postBitmap(RefCountedBitmap bitmap) {
        if (_firstPostBitmap) {
            _firstPostBitmap = false;
            fetchAndUpdateHyperLinks();
        }

        // The cast requires the renderer to deliver a RefCountedPdfBitmap; any other type throws
        // ClassCastException.
        RefCountedPdfBitmap pdfBitmap = (RefCountedPdfBitmap)bitmap;

        if (_hyperlinkOutlinerEnabled) {
            // Outlines are drawn into the bitmap's pixels before it goes to the superclass, so the
            // posted image already shows them.
            outlinePdfHyperlink(pdfBitmap);
        }

        super.postBitmap(pdfBitmap);
    }

    private void fetchAndUpdateHyperLinks() {
        // With no asset or no link array, the list stays null and taps are not consumed.
        if (_pdfAsset == null || _pdfAsset.hyperLinks == null) {
            return;
        }
        _hyperLinksInSubPageRegion = new ArrayList<LinkInfo>();
        LinkInfo[] hyperLinksInPage = _pdfAsset.hyperLinks;
        for (int i = 0; i < hyperLinksInPage.length; ++i) {
            LinkInfo link = hyperLinksInPage[i];
            RectF intersected = new RectF(link.rect);
            // intersect shrinks the copy to the overlap, or returns false and drops the link.
            // Example: a link at (50,50)-(150,150) with region (100,100)-(400,400) becomes
            // (100,100)-(150,150), and after the offset it is (0,0)-(50,50).
            if (intersected.intersect(_subPageRegion)) {
                intersected.offset(-_subPageRegion.left, -_subPageRegion.top);
                _hyperLinksInSubPageRegion.add(copyLinkInfoWithNewRect(link, intersected));
            }
        }

        // The scaling factor may already have been set before this list existed, so the current
        // value is applied right away.
        updateHyperLinks();
    }

    private void updateHyperLinks() {
        if (_hyperLinksInSubPageRegion == null || _hyperLinksInSubPageRegion.isEmpty()) {
            return;
        }

        for (int i = 0; i < _hyperLinksInSubPageRegion.size(); ++i) {
            LinkInfo link = _hyperLinksInSubPageRegion.get(i);
            RectF origRect = link.rect;
            // Example: a rect of (0,0)-(50,50) at scaling factor 2 gives (0,0)-(100,100), in the
            // view's own pixel coordinates.
            RectF adjRect = new RectF(origRect.left * _scalingFactor, origRect.top * _scalingFactor,
                  origRect.right * _scalingFactor, origRect.bottom * _scalingFactor);
            // Only the copies made for this view are changed; the asset's own link array keeps its
            // original rects.
            link.scaledRect = adjRect;
        }
    }

    private void outlinePdfHyperlink(RefCountedPdfBitmap pdfBitmap) {
        if (_hyperLinksInSubPageRegion == null || _hyperLinksInSubPageRegion.isEmpty() || pdfBitmap == null) {
            return;
        }
        Bitmap bitmap = pdfBitmap.getBitmap();
        // The Canvas draws straight into the posted bitmap, so that bitmap has to be mutable.
        Canvas canvas = new Canvas(bitmap);
    
        for (int i = 0; i < _hyperLinksInSubPageRegion.size(); ++i) {
            LinkInfo link = _hyperLinksInSubPageRegion.get(i);
            // Links not yet scaled have no on-screen rect, so they are skipped.
            if (link.scaledRect != null) {
                Paint rectPaint = new Paint();
                rectPaint.setColor(Color.BLUE);
                rectPaint.setStrokeWidth(2);
                rectPaint.setStyle(Paint.Style.STROKE);
                canvas.drawRect(link.scaledRect.left, link.scaledRect.top, link.scaledRect.right, link.scaledRect.bottom, rectPaint);
            }
        }
    }

    /**
     * Builds a link of the same subtype with the same target fields and the clipped rect. An
     * unrecognised subtype is logged and null is returned.
     */
    private LinkInfo copyLinkInfoWithNewRect(LinkInfo sourceLink, RectF intersected) {
        LinkInfo targetLink = null;
        if (sourceLink instanceof LinkInfoExternal) {
            targetLink = new LinkInfoExternal(intersected.left, intersected.top, 
                  intersected.right, intersected.bottom, ((LinkInfoExternal)sourceLink).url);
        } else if (sourceLink instanceof LinkInfoInternal) {
            targetLink = new LinkInfoInternal(intersected.left, intersected.top,
                  intersected.right, intersected.bottom, ((LinkInfoInternal)sourceLink).pageNumber);
        } else if (sourceLink instanceof LinkInfoRemote) {
            targetLink = new LinkInfoRemote(intersected.left, intersected.top,
                  intersected.right, intersected.bottom, ((LinkInfoRemote)sourceLink).fileSpec,
                  ((LinkInfoRemote)sourceLink).pageNumber,
                  ((LinkInfoRemote)sourceLink).newWindow);
        } else {
            DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Invalid LinkInfo");
        }
        return targetLink; 
    }

    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent me) {
            // Claim the down event so that a following single tap is reported.
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent me) {
            // This is set only by an external or internal link hit; remote and unknown links leave
            // it false.
            boolean consumeEvent = false;
            LinkInfo link = null;

            if (_hyperLinksInSubPageRegion == null || _hyperLinksInSubPageRegion.isEmpty()) {
                return false;
            }

            // Convert the raw screen position of the tap into coordinates relative to this view.
            int[] targetRawXY = new int[2]; 
            // Fills the array with this view's top-left corner in screen pixels.
            getLocationOnScreen(targetRawXY); 

            PointF coordsContentSpace = new PointF();
            // Example: a tap at raw x 300 on a view whose left edge is at 100 gives x 200, which
            // matches the space of scaledRect.
            coordsContentSpace.x = me.getRawX() - targetRawXY[0];
            coordsContentSpace.y = me.getRawY() - targetRawXY[1];

            int linkCount = 0;
            // Scanning continues after a hit, so every link whose rect contains the point is acted
            // on.
            while (linkCount < _hyperLinksInSubPageRegion.size()) {
                link = _hyperLinksInSubPageRegion.get(linkCount);

                if (link.scaledRect != null && link.scaledRect.contains(coordsContentSpace.x, coordsContentSpace.y)) {
                    // Hit on the hyperlink
                    if (link instanceof LinkInfoExternal) {
                        DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "ExternalHyperlink: %s is tapped.", ((LinkInfoExternal)link).url);
                        String uriString = ((LinkInfoExternal)link).url;
                        Uri uri = Uri.parse(uriString);
                        // URIs that begin with navto go to the navto handler; any other URL goes
                        // to the general handler with a null first argument and true.
                        if (uri.toString().startsWith("navto")) {
                            _context.getNavigationController().handleNavToUri(uri);
                        } else {
                            _context.getNavigationController().handleUri(null, uri, true);
                        }
                        consumeEvent = true;
                   } else if (link instanceof LinkInfoInternal) {
                       DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "InternalHyperlink: %d is tapped.", ((LinkInfoInternal)link).pageNumber);
                       String uriString = "navto://relative/current#" + Integer.toString((((LinkInfoInternal)link).pageNumber));
                       _context.getNavigationController().handleNavToUri(Uri.parse(uriString));
                       consumeEvent = true;
                   } else if (link instanceof LinkInfoRemote) {
                       // TODO: Handle remote link.
                       DpsLog.v(DpsLogCategory.PDF_HYPER_LINK, "RemoteHyperlink: %s %d is tapped.",
                             ((LinkInfoRemote)link).fileSpec, ((LinkInfoRemote)link).pageNumber);
                   } else {
                       DpsLog.e(DpsLogCategory.PDF_HYPER_LINK, "Unknown Hyperlink is tapped: %s", link.toString());
                  }
                }
                linkCount++;
            }
            // Returning false lets the tap pass on to other handlers when no external or internal
            // link was hit.
            return consumeEvent;
        }
    };
}
