/*
 * Object whose @JavascriptInterface methods are called from page JavaScript, each returning true
 * or a flag as a synchronous result. Toggle, navigation-change and gesture-release calls are
 * forwarded to the one registered OnNavigationListener. The class holds the viewer-navigation
 * flag, which starts enabled and changes only through setViewerNavigationEnabled.
 * createNavigationChangedJavaScript builds the script that reports such a change back to the page.
 */
package com.elretor.destinations.webview;

import android.webkit.JavascriptInterface;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

public class NavigationHandler {

	public interface OnNavigationListener {
		void onToggleNavigationUI();
		void onViewerNavigationChange(boolean isViewerNavigationEnabled);
		void onRelinquishCurrentGesture();
	}

	private OnNavigationListener _listener;
	private boolean _isViewerNavigationEnabled = true;
	private String _apiVersion;
	private String _apiRevision;

	public static String createNavigationChangedJavaScript(boolean isViewerNavigationEnabled) {
		// Concatenating the boolean inserts the literal true or false, so a disabled state yields
		// dispatch(false); as the call.
		return "adobeDPS.Gesture.navigationChangedSignal.dispatch(" + isViewerNavigationEnabled + ");";
	}

	@JavascriptInterface
	public boolean toggleNavigationUI() {
		DpsLog.i(DpsLogCategory.WEBVIEW, "Received toggleNavigationUI()");

		if (_listener != null)
			_listener.onToggleNavigationUI();
		return true; // Returning true provides a synchronous result back to the JS caller
	}

	@JavascriptInterface
	public boolean setViewerNavigationEnabled(boolean isViewerNavigationEnabled) {
		DpsLog.i(DpsLogCategory.WEBVIEW,
			"Received setViewerNavigationEnabled(" + isViewerNavigationEnabled + ") from JavaScript.");

		// The flag is stored before the listener is notified, so a listener that reads
		// isViewerNavigationEnabled sees the new value.
		_isViewerNavigationEnabled = isViewerNavigationEnabled;
		_listener.onViewerNavigationChange(isViewerNavigationEnabled); // Notify change
		return true;
	}

	@JavascriptInterface
	public boolean relinquishCurrentGesture() {
		DpsLog.i(DpsLogCategory.WEBVIEW, "Received relinquishCurrentGesture() from JavaScript.");
		if (_listener != null)
			_listener.onRelinquishCurrentGesture();
		return true;
	}

	@JavascriptInterface
	public boolean isViewerNavigationEnabled() {
		return _isViewerNavigationEnabled;
	}

	@JavascriptInterface
	public boolean onSetApiVersion(String buildVersion, String buildRevision) {
		_apiVersion = buildVersion;
		_apiRevision = buildRevision;
		return true;
	}

	/**
	 * Replaces any earlier listener. Until one is set, toggleNavigationUI and
	 * relinquishCurrentGesture log their call and do nothing more.
	 */
	public void setOnNavigationListener(OnNavigationListener listener) {
		_listener = listener;
	}
}
