/*
 * Connects a web view's page script to the native viewer. The constructor injects ThreadUtils,
 * exposes a NavigationHandler to JavaScript and listens to it. Toggle requests and
 * navigation-state changes are posted to the UI thread: the first toggles the collection HUD, and
 * the second sends the new state back into the page. Gesture-release requests go straight to the
 * web view, and the navigation flag this class reports is kept in the handler.
 */
package com.elretor.destinations.webview;

import android.app.Activity;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import javax.inject.Inject;

public class JupiterHtmlContract implements IHtmlContract {
	private final DpsSystemWebView _webView;
	protected final NavigationHandler _navigationHandler = new NavigationHandler();

	@Inject
	protected ThreadUtils _threadUtils;

	protected final CollectionContext _context;

	@SuppressWarnings("ConstantConditions")
	public JupiterHtmlContract(DpsSystemWebView dpsAbstractWebView, CollectionContext context) {
		_webView = dpsAbstractWebView;
		_context = context;
		// Injection runs first so _threadUtils is set before the handler is exposed to page
		// script.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		_webView.addJavascriptInterface(_navigationHandler, "adobeDPSHTMLNative");

		_navigationHandler.setOnNavigationListener(new NavigationHandler.OnNavigationListener() {

			@Override
			public void onToggleNavigationUI() {
				_threadUtils.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Activity activity = _context.getActivity();
						// The toggle is ignored when the context's activity is not a
						// CollectionActivity, and also when it is null.
						if (activity instanceof CollectionActivity) {
							((CollectionActivity)activity).toggleHud();
						}
					}
				});
			}

			@Override
			public void onViewerNavigationChange(final boolean isViewerNavigationEnabled) {
				_threadUtils.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						_webView.evaluateJavascript(
							NavigationHandler.createNavigationChangedJavaScript(isViewerNavigationEnabled), null);
					}
				});
			}

			@Override
			public void onRelinquishCurrentGesture() {
				// Unlike the other two callbacks, this one is not posted to the UI thread.
				_webView.cancelCurrentGestureForWebView();
			}
		});
	}

	@Override
	public boolean isViewerNavigationEnabled() {
		return _navigationHandler.isViewerNavigationEnabled();
	}
}
