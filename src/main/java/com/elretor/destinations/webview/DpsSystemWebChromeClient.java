/*
 * Extends Cordova's chrome client to send page console output to DpsLog at a matching level. It
 * also answers JavaScript alerts without showing a dialog while alerts are disabled.
 */
package com.elretor.destinations.webview;

import android.webkit.ConsoleMessage;
import android.webkit.JsResult;
import android.webkit.WebView;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import org.apache.cordova.engine.SystemWebChromeClient;

public class DpsSystemWebChromeClient extends SystemWebChromeClient {
	/**
	 * While this is false, each alert is confirmed and reported as handled.
	 */
	private boolean _jsAlertsEnabled = false;
	
	public DpsSystemWebChromeClient(DpsSystemWebViewEngine parentEngine) {
		super(parentEngine);
	}
	
	/**
	 * this is to allow debugging of JS error messages 
	 */
	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		final String formatString = "%s\n    at %s:%s";
		// ERROR, LOG and WARNING map to error, info and warn; every other level falls through to
		// debug.
		if (ConsoleMessage.MessageLevel.ERROR.equals(consoleMessage.messageLevel()))
			DpsLog.e(DpsLogCategory.WEBVIEW, formatString, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		else if(ConsoleMessage.MessageLevel.LOG.equals(consoleMessage.messageLevel()))
			DpsLog.i(DpsLogCategory.WEBVIEW, formatString, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		else if(ConsoleMessage.MessageLevel.WARNING.equals(consoleMessage.messageLevel()))
			DpsLog.w(DpsLogCategory.WEBVIEW, formatString, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		else 
			DpsLog.d(DpsLogCategory.WEBVIEW, formatString, consoleMessage.message(), consoleMessage.sourceId(), consoleMessage.lineNumber());
		// Returning true tells the WebView the message was consumed, so it is not logged a second
		// time.
		return true;
	}
	
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// Alerts are logged and confirmed automatically unless JS alerts are enabled
		DpsLog.i(DpsLogCategory.JS_BRIDGE, "Message from JS: \"%s\"", message);
		boolean handled = false;
		if(!_jsAlertsEnabled) {
			// Confirming releases the script, which stays blocked on alert() until the result is
			// answered.
			result.confirm();	
			handled = true;
		}
		
		// Returning false leaves the alert to the WebView's default handling.
		return handled;
	}

}
