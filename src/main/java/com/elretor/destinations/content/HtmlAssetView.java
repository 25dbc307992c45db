/*
 * An HTML article web view that saves its scroll position to the collection element, restores it,
 * jumps to named anchors and holds back touch gestures that start in the drawer's edge zone. The
 * constructor validates the uri, builds the lifecycle delegate from the injected factory and
 * initializes the view. It then restores the saved scroll position unless a named anchor was
 * given. onScrollChanged stores an offset divided by the current scale factor.
 * scrollToLastSavedPosition multiplies it back, and it first turns a percentage position into
 * pixels using the content height measured by JavaScript.
 */
package com.elretor.destinations.content;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.os.Build;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.controller.NavigationController;
import com.elretor.destinations.collectionview.view.CollectionDrawerLayout;
import com.elretor.destinations.content.delegates.ContentLifecycleDelegateFactory;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.ArticleScrollPosition;
import com.elretor.destinations.model.ScrollPosition;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.CalledFromWrongThreadException;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.webview.DpsAbstractWebView;
import com.elretor.destinations.webview.IDpsWebViewSetting;

import javax.inject.Inject;

/**
 * Class to hold the web view containing the web content pages
 */
@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView {

	/**
	 * Set only on ACTION_DOWN and returned for every later event, so one decision covers the whole
	 * gesture.
	 */
	private boolean _forceRejectGesture = false;

	@Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;
	@Inject ThreadUtils _threadUtils;
	@Inject ChromeCustomization _chromeCustomization;

	private final LoadPriority.ContentType _contentType;

	/**
	 * Construct an HTML asset view for the given uri and initialize it
	 */
	public HtmlAssetView(CollectionContext collectionContext,
			DynamicContentContext contentContext,
			Uri uri,
			LoadPriority.ContentType contentType,
			String namedAnchor,
			SignalFactory signalFactory,
			boolean isMigrated)
	{
		super(IDpsWebViewSetting.WebViewType.ARTICLE, collectionContext, contentContext, "HTMLArticle", isMigrated);
		// This check runs only after the super constructor has already completed.
		if(uri == null) {
			throw new IllegalArgumentException("Uri is null");
		}
		_contentType = contentType;
		_namedAnchor.set(namedAnchor);
		_uri = uri;
		_scaleContentToFit = true;
		_useTransparentBackground = false;
		_userInteractionEnabled = true;

		// Reads _contentLifecycleDelegateFactory and _threadUtils, which this class never assigns,
		// so they must already be injected when the super constructor returns; otherwise this
		// throws NullPointerException.
		_lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(
				this,
				_contentType,
				signalFactory,
				_threadUtils);
		postConstructInitialize();
		getView().setContentDescription(_contentContext.getDynamicContent().getTitle()); 
		
		// A named anchor takes precedence; the saved position is restored only when no anchor is
		// set.
		if(_namedAnchor.get() == null) {
			scrollToLastSavedPosition();
		}
	}

	/**
	 * Update the active named anchor and reload
	 * @param namedAnchor named anchor to jump to
	 */
	@SuppressLint("NewApi")
	public void navToNamedAnchor(String namedAnchor) {
		if(!_threadUtils.isMainThread()) 
			throw new CalledFromWrongThreadException("Must be called on main/ui thread");
		
		String navToNamedAnchor = "window.location.hash=\"" + namedAnchor + "\";";
		// Below KitKat the hash is changed in place through a javascript: URL; on later versions
		// the anchor is stored and the content is reloaded instead.
		if(android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			loadUrl("javascript:"  + navToNamedAnchor);
		}
		else {
			_namedAnchor.set(namedAnchor);
			reloadContent();
		}
	}
	
	@Override
	public void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		// If the scroll has actually changed since last time we recorded #s and the webview has
		// actually started loading.
		if (((l != oldl) || (t != oldt)) && _hasLoadRequested && _contentContext != null && _dpsCordovaWebView != null) {
			// Stores an unscaled offset, e.g. t=600 at scale factor 2.0 saves 300, together with
			// the initial scale factor.
			float pixelOffset = t / getWebViewClient().getScaleFactor();
			ScrollPosition scrollPosition = new ArticleScrollPosition((int) pixelOffset, getWebViewClient().getInitialScaleFactor());
			_contentContext.getCollectionElement().setScrollPosition(scrollPosition,
					new NavigationController.ScrollDescriptor(this, false), false);
			DpsLog.d(DpsLogCategory.WEBVIEW, "onScrollChanged(%s), scrollPosition saved (%s)", t, scrollPosition);
		}
	}

	@Override
	public boolean rejectOnTouchEvent(MotionEvent event) {
		// When the drawer is hidden, no gesture is rejected.
		boolean _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();
		if(event.getAction() == MotionEvent.ACTION_DOWN) {
			// Reject the gesture when it starts near the edge and the drawer may be opened.
			if(_isDrawerDisabled || event.getRawX() >= CollectionDrawerLayout.SWIPE_OPEN_THRESHOLD) {
				_forceRejectGesture = false;
			} else {
				_forceRejectGesture = true;
			}
		}
		// Example: a down event with rawX below SWIPE_OPEN_THRESHOLD while the drawer is shown
		// makes this true until the next ACTION_DOWN.
		return _forceRejectGesture;
	}
	
	/** The scroll position is only saved after some scrolling has been done. This reads the saved position
	 * and scrolls the view there.
	 */
	public void scrollToLastSavedPosition() {
		// The cast throws ClassCastException if the element holds any other ScrollPosition type.
		final ArticleScrollPosition scrollPosition = (ArticleScrollPosition) _contentContext.getCollectionElement().getScrollPosition();
		
		if (scrollPosition != null) {
			if(scrollPosition.isPercentage()) {
				// Convert the percentage to a pixel offset once the content height is known.
				WebView webView = (WebView) getView();
				webView.evaluateJavascript("document.body.scrollHeight", new ValueCallback<String>()
				{
					@Override
					public void onReceiveValue(String scrollHeightString)
					{
						DpsLog.d(DpsLogCategory.WEBVIEW, "scrollHeight=%s for %s", scrollHeightString,
								_contentContext.getDynamicContent().getName());
						// parseInt throws NumberFormatException if the returned value is not a
						// plain integer; a height of zero leaves the scroll untouched.
						Integer scrollHeight = Integer.parseInt(scrollHeightString);
						if (scrollHeight > 0) {
							// Example: a fraction offset of 25 gives 0.25, so a scroll height of
							// 4000 yields an offset of 1000, saved with the current scale factor.
							double fractionOffset = scrollPosition.getFractionOffset() / 100.0;
							int unscaledOffset = (int) Math.round(scrollHeight * fractionOffset);
							ArticleScrollPosition newScrollPosition = new ArticleScrollPosition(unscaledOffset, getWebViewClient().getScaleFactor());
							_contentContext.getCollectionElement().setScrollPosition(
									newScrollPosition,
									new NavigationController.ScrollDescriptor(this, false), false);
							// Re-reads the position just saved; if it is no longer a percentage,
							// this call ends in the scrollTo branch below.
							scrollToLastSavedPosition();
						}
					}
				});
				
			}
			else {
				int pixelOffset = scrollPosition.getPixelOffset();
				float scaleFactor = scrollPosition.getScaleFactor();
				// A NaN scale factor is treated as 1, so the stored offset is used unscaled.
				if (Float.isNaN(scaleFactor)) scaleFactor = 1f;
				// Reverses the division in onScrollChanged, e.g. 300 at scale factor 2.0 scrolls
				// to 600.
				int scaledPixelOffset = (int) (pixelOffset * scaleFactor);
				DpsLog.d(DpsLogCategory.WEBVIEW, "scrollTo(%s) scaleFactor=%s, pixelOffset=%s", scaledPixelOffset, scaleFactor, pixelOffset);
				scrollTo(0, scaledPixelOffset);
			}
		}
	}
}
