package com.elretor.destinations.content.overlays.web;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.view.View;

import com.elretor.destinations.analytics.OverlayTracker;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.WebviewOverlay;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.content.IScalableContent;
import com.elretor.destinations.content.delegates.ContentLifecycleDelegateFactory;
import com.elretor.destinations.content.overlays.IOverlayView;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.webview.DpsAbstractWebView;
import com.elretor.destinations.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * Web view that shows a WebviewOverlay of an article. It is configured from the overlay data and
 * scaled to follow its base view.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements IScalableContent, IOverlayView {
	private final WebviewOverlay _overlay;
	private float _localScalingFactor;
	private final OverlayTracker _tracker;
	private int _origHeight;
	private int _origWidth;

	/*
	 *  Dependencies [INJECTED]
	 */
	@Inject
	ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

	public WebOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, WebviewOverlay overlay, SignalFactory signalFactory, ThreadUtils threadUtils) {
		super(IDpsWebViewSetting.WebViewType.OVERLAY, collectionContext, contentContext, overlay.id, ((Article) contentContext.getDynamicContent()).isMigrated());

		_overlay = overlay;
		_tracker = new OverlayTracker(overlay, (Article) contentContext.getDynamicContent(), collectionContext
				.getCollectionElement());

		// set up instance variables from the overlay data
		_uri = _overlay.uri;
		_scaleContentToFit = _overlay.scaleContentToFit;
		_useTransparentBackground = _overlay.useTransparentBackground;
		_userInteractionEnabled = _overlay.userInteractionEnabled;
		// The injected factory must already be set when this line runs inside the constructor; if
		// it is still null, this throws NullPointerException.
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(this, overlay.autoStart, overlay.autoStartDelay, _collectionContext, _backgroundExecutor, signalFactory, threadUtils);

		// Called only after the overlay fields and the lifecycle delegate are assigned. The web
		// view is touched only after this call.
		postConstructInitialize();
		if (_overlay.contentDescriptionForAutomation != null) {
			_dpsCordovaWebView.getView().setContentDescription(_overlay.contentDescriptionForAutomation);
		}

		// scale around the top-left corner
		_dpsCordovaWebView.getView().setPivotX(0.0F);
		// setScalingFactor depends on this pivot: with the top-left fixed, shrinking the layout
		// size keeps the scaled view at its original on-screen size.
		_dpsCordovaWebView.getView().setPivotY(0.0F);
	}

	public WebviewOverlay getArticleOverlay() {
		return _overlay;
	}

	@Override
	public void unloadContent() {
		super.unloadContent();
	}

	@Override
	public Overlay getData() {
		return _overlay;
	}

	@Override
	public DynamicContentContext getContentContext() {
		return _contentContext;
	}

	/*
	 * IScalableContent methods
	 * The web view is scaled relative to the anchor scaling factor so that its
	 * content follows the scaling of the base view.
	 */
	@Override
	public void setViewportWhenScaled(Rect parentViewport, boolean viewInMotion) {
		// nothing to do here; scaling is handled in setScalingFactor
	}

	@Override
	public void setScalingFactor(float anchorScalingFactor, float currentScalingFactor, Rect parentViewport, boolean onScaleEnd) {
		float prevScaleFactor = _localScalingFactor;

		// The scale is relative to the anchor: anchor 2.0 and current 3.0 give 1.5.
		// anchorScalingFactor must be non-zero.
		_localScalingFactor = currentScalingFactor / anchorScalingFactor;
		// Float.compare skips the view update when the ratio is unchanged. Since the field starts
		// at 0, the first call with a non-zero ratio always applies.
		if (Float.compare(_localScalingFactor, prevScaleFactor) != 0) {
			View webView = _dpsCordovaWebView.getView();
			webView.setScaleX(_localScalingFactor);
			webView.setScaleY(_localScalingFactor);

			// remember the original layout width and height of the web view
			if (null != webView.getLayoutParams()) {
				// The original size is read only while the stored value is below 1. Once a
				// positive size is kept, later calls never read back layout params already divided
				// by an earlier scale, so the scales do not compound.
				if (_origHeight < 1) {
					_origHeight = webView.getLayoutParams().height;
				}

				if (_origWidth < 1) {
					_origWidth = webView.getLayoutParams().width;
				}

				// divide the layout size by the scale factor so the scaled view keeps its original size on screen.
				// scaling happens around pivot point 0,0.

				webView.getLayoutParams().height = Math.round(_origHeight / _localScalingFactor);
				// Dividing by the scale cancels it on screen. An original width of 300 at a local
				// scale of 1.5 gives a layout width of 200, drawn as 200 × 1.5 = 300 pixels from
				// the top-left pivot.
				webView.getLayoutParams().width = Math.round(_origWidth / _localScalingFactor);
			}
		}
	}

	public OverlayTracker getTracker() {
		return _tracker;
	}
}
