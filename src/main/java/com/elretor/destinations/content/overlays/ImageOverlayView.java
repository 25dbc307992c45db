/*
 * Draws an overlay image or PDF page inside a view, either by handing sizing and drawing entirely
 * to AssetView or by laying the bitmap out itself. With asset scaling off, the constructor sizes
 * the screen rect and crop box from the overlay and asset, sets a scale-to-fit factor and passes
 * the same layout settings to the renderer. onSizeChanged keeps the screen rect and renderer
 * window in step with the view. Each onDraw first adopts any newly posted bitmap, then updateRects
 * places it and the overlay rect, and the area around the overlay is filled with its background
 * colour.
 */
package com.elretor.destinations.content.overlays;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import com.elretor.destinations.articlemodel.Asset;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.ImageOverlay;
import com.elretor.destinations.articlemodel.PdfAsset;
import com.elretor.destinations.articlemodel.RasterAsset;
import com.elretor.destinations.articlemodel.ScalingBehavior;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.content.AbstractRenderer;
import com.elretor.destinations.content.AssetView;
import com.elretor.destinations.content.LoadPriority;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.image.RefCountedPdfBitmap;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView {

  private final ImageOverlay _overlay;

  /**
   * Drawing area, starting at the overlay bounds size until onSizeChanged supplies the real view
   * size; null, like the other rect and dimension fields, when asset scaling is used.
   */
  private final Rect _screenRect;
  /**
   * Where the content sits within the screen rect, recomputed on every draw by updateRects.
   */
  private final Rect _overlayRect;

  private final Dimension _overlayDimensions;
  private final Dimension _assetDimensions;
  /**
   * Starts as the full asset size and is replaced by a PDF bitmap's own crop box whenever that box
   * is non-empty.
   */
  private final Rect _cropBox;

  private final DynamicContentContext _contentContext;
  /**
   * When true every rect and dimension field is null, so onSizeChanged and onDraw must take the
   * superclass branch before any of them is touched.
   */
  private final boolean _useAssetScaling;


  /**
   * Four reusable bands that frame the overlay rect, plus their paint, so drawing the background
   * allocates nothing per frame.
   */
  private class Background {
    public final Rect above = new Rect();
    public final Rect bottom = new Rect();
    public final Rect left = new Rect();
    public final Rect right = new Rect();
    public final Paint paint = new Paint();
  }

  private final Background _background = new Background();

  public ImageOverlayView(CollectionContext context,
                                 DynamicContentContext contentContext,
                                 ImageOverlay overlay,
                                 Asset asset,
                                 AbstractRenderer renderer,
                                 LoadPriority.ContentType contentType,
                                 float anchorScalingFactor,
                                 SignalFactory signalFactory,
                                 boolean useAssetScaling) {
    super(context, asset, renderer, contentType, anchorScalingFactor, 1.0f, signalFactory);

    if (contentContext == null) {
      throw new IllegalArgumentException("Context is null");
    }

    if (overlay == null) {
      throw new IllegalArgumentException("Overlay is null");
    }

    _contentContext = contentContext;

    _overlay = overlay;

    _useAssetScaling = useAssetScaling;

    if (_useAssetScaling) {
      _screenRect = null;
      _cropBox = null;
      _overlayRect = null;
      _overlayDimensions = null;
      _assetDimensions = null;
    } else {
      _screenRect = new Rect();
      _cropBox = new Rect();
      _overlayRect = new Rect();

      _screenRect.set(0, 0, _overlay.bounds.width(), _overlay.bounds.height());
      _overlayDimensions = new Dimension(_overlay.bounds.width(), _overlay.bounds.height());
      // Raster sizes come from overlay.asset rather than _asset, and construction fails if that
      // size is missing.
      if (_asset instanceof RasterAsset) {
        if (overlay.asset.size == null) {
          throw new IllegalArgumentException("pdfAsset size is null");
        }
        _cropBox.set(0, 0, overlay.asset.size.width, overlay.asset.size.height);
        _assetDimensions = new Dimension(overlay.asset.size.width, overlay.asset.size.height);
      } else {
        _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
        _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
      }

      // Scale-to-fit factor: overlay 400x300 and asset 800x400 give min(0.5, 0.75) = 0.5, so the
      // whole asset fits in both axes.
      if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
        _scalingFactorAdjuster = Math.min((float) _overlayDimensions.width / (float) _assetDimensions.width,
            (float) _overlayDimensions.height / (float) _assetDimensions.height);
      }

      // The renderer gets the same scaling behaviour, sizes and justification that updateRects
      // uses, so rendered bitmaps match the layout they are drawn into.
      _renderer.setScalingBehavior(_overlay.scalingBehavior);
      _renderer.setContentDeclaredSize(_assetDimensions);
      _renderer.setWindowSize(_overlayDimensions);
      _renderer.setHorizontalJustification(_overlay.horizontalJustification);
      _renderer.setVerticalJustification(_overlay.verticalJustification);
    }


  }



  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {

    if (_useAssetScaling) {
      super.onSizeChanged(w, h, oldw, oldh);

    } else {
      // Screen rect and renderer window are updated together so the next updateRects and the next
      // render use the same size.
      _screenRect.set(0, 0, w, h);
      _renderer.setWindowSize(new Dimension(w, h));

      DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true,
          _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
    }

  }

  @Override
  public void onDraw(Canvas canvas) {

    if (_useAssetScaling) {
      super.onDraw(canvas);
      return;
    }

    // The newest posted bitmap replaces the current one: the old one is released first so it is
    // not leaked, and the posted slot is cleared so the bitmap is adopted only once.
    if (_postedBitmap != null) {
      if (_canvasBitmap != null) {
        _canvasBitmap.release();
        _canvasBitmap = null;
      }

      _canvasBitmap = _postedBitmap;
      _postedBitmap = null;
    }

    // For a scalable viewport, a bitmap is drawn only when its scaling factor matches the current
    // one and the view is scaled away from the anchor factor; otherwise the canvas is cleared to
    // transparent.
    if (_renderer.isViewportScalable()) {
      if (_canvasBitmap != null &&
          _canvasBitmap.getDrawRect() != null &&
          !_canvasBitmap.getDrawRect().isEmpty() &&
          _scalingFactor != _anchorScalingFactor &&
          _canvasBitmap.getScalingFactor() == _scalingFactor) {
        updateRects(_canvasBitmap.getDrawRect());

        try {
          canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
        }
        catch (Exception e) {
          DpsLog.e(DpsLogCategory.PDF, e);
        }
      } else {
        canvas.drawColor(Color.TRANSPARENT);
      }
    } else {
      // Before any bitmap exists, the current viewport stands in as the source rect.
      Rect viewport = _canvasBitmap == null ? _currentViewport : _canvasBitmap.getDrawRect();

      updateRects(viewport);


      paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);

      if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
        canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
      } else {
        // With no bitmap to draw, only the bitmap rect is filled with the PDF background colour,
        // because the clip limits drawColor to that rect.
        canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
        canvas.drawColor(_overlay.pdfBackgroundColor);
      }
    }
  }

  /**
   * Bands above and below span the full canvas width, while the left and right bands cover only
   * the overlay's rows, so no two bands overlap. With a 100x200 canvas and overlay (10,20,90,180)
   * they are (0,0,100,20), (0,180,100,200), (0,20,10,180) and (90,20,100,180). A band is empty and
   * skipped when the overlay touches that edge.
   */
  private void paintBackgroundColor(Canvas canvas, Rect overlayRect, int backgroundColor) {
    _background.above.set(0, 0, canvas.getWidth(), overlayRect.top);
    _background.bottom.set(0, overlayRect.bottom, canvas.getWidth(), canvas.getHeight());
    _background.left.set(0, overlayRect.top, overlayRect.left, overlayRect.bottom);
    _background.right.set(overlayRect.right, overlayRect.top, canvas.getWidth(), overlayRect.bottom);

    _background.paint.setColor(backgroundColor);

    if (!_background.above.isEmpty()) {
      canvas.drawRect(_background.above, _background.paint);
    }

    if (!_background.left.isEmpty()) {
      canvas.drawRect(_background.left, _background.paint);
    }

    if (!_background.right.isEmpty()) {
      canvas.drawRect(_background.right, _background.paint);
    }

    if (!_background.bottom.isEmpty()) {
      canvas.drawRect(_background.bottom, _background.paint);
    }
  }

  private void updateRects(Rect sourceRect) {
    Rect cropBox = null;

    // A crop box is read only from a PDF bitmap that still holds pixels; an empty or missing box
    // leaves the previous crop box in place.
    if (_canvasBitmap instanceof RefCountedPdfBitmap &&
        _canvasBitmap.getBitmap() != null) {
      cropBox = ((RefCountedPdfBitmap) _canvasBitmap).getCropBox();
    }

    if (cropBox != null && !cropBox.isEmpty()) {
      _cropBox.set(cropBox);
    }

    // The overlay rect comes from the screen size, crop box size, scaling behaviour, current
    // scaling factor and both justifications.
    _overlayRect.set(PdfUtils.calculateOverlayRect(
        new Dimension(_screenRect.width(), _screenRect.height()),
        new Dimension(_cropBox.width(), _cropBox.height()),
        _overlay.scalingBehavior, _scalingFactor, _overlay.verticalJustification, _overlay.horizontalJustification));


    int tx = _overlayRect.left;
    int ty = _overlayRect.top;

    // intersect the overlay Rect with the source Rect to allow scaling.
    if (sourceRect != null && !sourceRect.isEmpty()) {
      // The origin moves to the later of the two edges: overlay left 10 and source left 40 give tx
      // = 40.
      tx = Math.max(tx, sourceRect.left);
      ty = Math.max(ty, sourceRect.top);
    }

    // A scalable PDF bitmap is placed at its own pixel size, so it is drawn unscaled; in every
    // other case it is stretched to the overlay rect's size.
    if (_asset instanceof PdfAsset && _renderer.isViewportScalable() &&
        _canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
      _canvasBitmapRect.set(tx,
          ty,
          _canvasBitmap.getBitmap().getWidth() + tx,
          _canvasBitmap.getBitmap().getHeight() + ty);
    } else {
      _canvasBitmapRect.set(tx,
          ty,
          _overlayRect.width() + tx,
          _overlayRect.height() + ty);
    }

    // Snapping applies only to isomorphic scaling where the overlay and asset sizes are equal and
    // the crop box is within 2 pixels of the asset size. Each edge within 2 pixels of the matching
    // screen edge is snapped to it, so a right edge at 1022 on a 1024-wide screen becomes 1024.
    // The overlay rect then follows, so the background leaves no thin gap.
    if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC &&
        _overlayDimensions.equals(_assetDimensions)) {
      if (Math.abs(_assetDimensions.width - _cropBox.width()) < 3 &&
          Math.abs(_assetDimensions.height - _cropBox.height()) < 3) {
        //Completely snap overlay to fit the screen size
        _canvasBitmapRect.left =
            Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3 ? _screenRect.left : _canvasBitmapRect.left;
        _canvasBitmapRect.top =
            Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3 ? _screenRect.top : _canvasBitmapRect.top;
        _canvasBitmapRect.right =
            Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ? _screenRect.right : _canvasBitmapRect.right;
        _canvasBitmapRect.bottom =
            Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ? _screenRect.bottom : _canvasBitmapRect.bottom;

        _overlayRect.set(_canvasBitmapRect);
      }
    }
  }

  @Override
  public ImageOverlay getData() {
    return _overlay;
  }

  @Override
  public DynamicContentContext getContentContext() {
    return _contentContext;
  }
}
