/*
 * Shows a large image or PDF asset through a pannable, optionally zoomable window the size of the
 * overlay bounds. The constructor injects its factories, builds the content (a single AssetView
 * for rasters, or a crossfade between two PDF views), wraps it in a 2D scroll view and derives
 * scaling limits and an initial scroll position from the bounds and initial viewport. Lifecycle
 * events are forwarded to the content view. The overlay starts disabled with the content hidden; a
 * single tap enables panning, while a double tap or losing focus disables it and returns it to the
 * initial scale and position.
 */
package com.elretor.destinations.content.overlays;

import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.ImagePanOverlay;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.PdfAsset;
import com.elretor.destinations.articlemodel.RasterAsset;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.content.AssetView;
import com.elretor.destinations.content.CrossfadeView;
import com.elretor.destinations.content.IContent;
import com.elretor.destinations.content.LoadPriority;
import com.elretor.destinations.content.RendererFactory;
import com.elretor.destinations.content.ScrollView2D;
import com.elretor.destinations.content.delegates.ContentLifecycleDelegate;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.factories.ViewFactory;

import javax.inject.Inject;

public class ImagePanOverlayView implements IOverlayView {

  /**
   * Package-visible so the inject adapter can assign them; filled by the application-graph
   * injection in the constructor.
   */
  @Inject RendererFactory _rendererFactory;
  @Inject ViewFactory _viewFactory;

  private final ScrollView2D _scrollView;

  private final ContentLifecycleDelegate _lifecycleDelegate;
  private final IContent _contentView;

  private final DynamicContentContext _contentContext;
  private final ImagePanOverlay _overlay;
  private final boolean _scalingEnabled;
  private final int _initialScrollX;
  private final int _initialScrollY;

  public ImagePanOverlayView(final CollectionContext context,
                             final DynamicContentContext contentContext,
                             final ImagePanOverlay imagePanOverlay,
                             final float anchorScalingFactor,
                             final SignalFactory signalFactory) {
    if (context == null || contentContext == null || imagePanOverlay == null) {
      throw new IllegalArgumentException("context and overlay must not be null");
    }

    // Must run before _rendererFactory and _viewFactory are used below, or they are still null.
    MainApplication.getApplication().getApplicationGraph().inject(this);

    _contentContext = contentContext;
    _overlay = imagePanOverlay;

    // Without an initial viewport, the whole asset is the initial view.
    Rect initialViewport =
        (_overlay.initialViewport == null) ?
            new Rect(0, 0, _overlay.asset.size.width, _overlay.asset.size.height) :
            _overlay.initialViewport;

    // create the image asset view
    if (_overlay.asset instanceof RasterAsset) {
      _contentView = new AssetView(context,
          _overlay.asset,
          _rendererFactory.rendererForAsset(_overlay.asset),
          LoadPriority.ContentType.OVERLAY,
          anchorScalingFactor,
          1.0f,
          signalFactory);
    } else if (_overlay.asset instanceof PdfAsset) {
      // A PDF gets two views of the same asset: one from the normal renderer and one from a
      // viewport renderer loaded at OVERLAY_VIEWPORT priority, combined in a CrossfadeView.
      final AssetView foreground = new AssetView(context,
          _overlay.asset,
          _rendererFactory.rendererForAsset(_overlay.asset),
          LoadPriority.ContentType.OVERLAY,
          anchorScalingFactor,
          1.0f,
          signalFactory);

      final AssetView viewport = new AssetView(context,
          _overlay.asset,
          _rendererFactory.rendererForPdfAsset((PdfAsset) _overlay.asset, true, null),
          LoadPriority.ContentType.OVERLAY_VIEWPORT,
          anchorScalingFactor,
          1.0f,
          signalFactory);

      _contentView = new CrossfadeView(context.getActivity(),
          LoadPriority.ContentType.OVERLAY,
          null,
          foreground,
          viewport,
          signalFactory,
          200);
    } else {
      // Any asset that is neither raster nor PDF is rejected here.
      throw new IllegalArgumentException("Unhandled asset type " + _overlay.asset);
    }

    // create a lifecycle delegate
    _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
      @Override
      public void onInView() {
        super.onInView();
        _contentView.getLifecycleDelegate().onInView();
      }

      @Override
      public void onNear(int scaleToken, WindowLocation windowLocation) {
        super.onNear(scaleToken, windowLocation);
        _contentView.getLifecycleDelegate().onNear(scaleToken, windowLocation);
      }

      @Override
      public void onFar(int scaleToken, WindowLocation windowLocation) {
        super.onFar(scaleToken, windowLocation);
        _contentView.getLifecycleDelegate().onFar(scaleToken, windowLocation);
      }

      @Override
      public void onOutside() {
        super.onOutside();
        _contentView.getLifecycleDelegate().onOutside();
      }

      @Override
      public void onExitFar() {
        super.onExitFar();
        _contentView.getLifecycleDelegate().onExitFar();
      }

      @Override
      public void onFocus() {
        super.onFocus();
      }

      @Override
      public void onUnfocus() {
        super.onUnfocus();
        setOverlayEnabled(false);
      }

      @Override
      public IContentLifecycle.ReadyState getReadyState() {
        return IContentLifecycle.ReadyState.FULL;
      }

    };

    // create the scroll view
    _scrollView = _viewFactory.createScrollView(context.getActivity());
    _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

    final float overlayViewportWidth = _overlay.bounds.width();
    final float overlayViewportHeight = _overlay.bounds.height();
    // Content extent expressed in overlay-sized chunks: a 2000-pixel-wide asset in 500-pixel
    // bounds gives 4.0.
    final float horizontalChunkCount = _overlay.asset.size.width / overlayViewportWidth;
    final float verticalChunkCount = _overlay.asset.size.height / overlayViewportHeight;
    _scrollView.setDimensionsOfScrollableContent(
        ScrollView2D.SnappingType.NONE,
        _overlay.bounds.width(),
        horizontalChunkCount,
        _overlay.bounds.height(),
        verticalChunkCount,
        false);

    final float maxScalingSize = 1.0f;
    // The minimum scale is the larger of the two bounds-to-asset ratios, capped at 1, so at
    // minimum zoom the asset still covers the bounds in both axes. Bounds 500x400 with asset
    // 2000x800 give max(0.25, 0.5) = 0.5. The initial scale makes the initial viewport cover the
    // bounds, clamped to the range from minimum to 1.
    final float minScalingSize = Math.min(Math.max(overlayViewportWidth / _overlay.asset.size.width,
        overlayViewportHeight / _overlay.asset.size.height), maxScalingSize);
    final float initialScaling = Math.min(Math.max(
        Math.max(overlayViewportWidth / initialViewport.width(),
            overlayViewportHeight / initialViewport.height()), minScalingSize), maxScalingSize);

    // add content to scroll view
    _scrollView.addView(_contentView.getView(), 0, new RelativeLayout.LayoutParams(
        _overlay.asset.size.width, _overlay.asset.size.height));

    // turn on/off overlay scaling
    _scalingEnabled = minScalingSize != maxScalingSize;
    _scrollView.setScalingEnabled(_scalingEnabled);

    _scrollView.setScalingLimits(minScalingSize, maxScalingSize,  initialScaling, true);

    _scrollView.setDoubletapEnabled(false);

    // this gives the final position when initially scaled.
    _initialScrollX = (int) (initialViewport.left + _overlay.anchorPoint.x * overlayViewportWidth * (initialScaling - 1));
    _initialScrollY = (int) (initialViewport.top + _overlay.anchorPoint.y * overlayViewportHeight * (initialScaling - 1));
    _scrollView.setVerticalScrollBarEnabled(false);
    _scrollView.setHorizontalScrollBarEnabled(false);

    // handle tap on the scrollview
    _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
      @Override
      public boolean onSingleTapConfirmed(MotionEvent event) {
        // A single tap enables the overlay only while its content is hidden, and reports the tap
        // as handled only then.
        boolean handled = false;
        if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
          setOverlayEnabled(true);
          handled = true;
        }
        return handled;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        // A double tap disables the overlay only while its content is shown.
        boolean handled = false;
        if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
          setOverlayEnabled(false);
          handled = true;
        }
        return handled;
      }
    });

    // set the initial state
    setOverlayEnabled(false);

  } // end constructor

  /**
   * Set the enabled state of the overlay.
   *
   * @param enabled True to enable user to pan around the asset. False to reset back to initial
   *                position.
   */
  private void setOverlayEnabled(boolean enabled) {
    // Enabling shows the content and turns scrolling back on, and turns scaling on only if the
    // scaling limits allow it.
    if (enabled) {
      _scrollView.getContentView().setVisibility(View.VISIBLE);
      _scrollView.setScrollingEnabled(true);
      _scrollView.setScalingEnabled(_scalingEnabled);
    } else {
      // Disabling hides the content and blocks input, then resets the scale and finishes any
      // animation before moving to the initial scroll position, so that position is set last.
      _scrollView.getContentView().setVisibility(View.INVISIBLE);
      _scrollView.setScrollingEnabled(false);
      _scrollView.setScalingEnabled(false);
      _scrollView.setScaleToDefault();
      _scrollView.finishAnimation();
      _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY, false, true);
    }
  }

  @Override
  public View getView() {
    // The scroll view, not the content view, is what the caller lays out.
    return _scrollView;
  }

  @Override
  public IContentLifecycle getLifecycleDelegate() {
    return _lifecycleDelegate;
  }

  @Override
  public boolean setLayerType(int layerType) {
    // Layer type and memory estimate are taken from the wrapped content view.
    return _contentView.setLayerType(layerType);
  }

  @Override
  public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
    return _contentView.getMemoryEstimate(state);
  }

  @Override
  public Overlay getData() {
    return _overlay;
  }

  @Override
  public DynamicContentContext getContentContext() {
    return _contentContext;
  }
}
