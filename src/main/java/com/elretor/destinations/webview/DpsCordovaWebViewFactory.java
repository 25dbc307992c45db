package com.elretor.destinations.webview;

import android.app.Activity;
import android.content.Context;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.utils.ExtensibilityUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.util.ArrayList;
import java.util.Stack;

import javax.inject.Inject;
import javax.inject.Singleton;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterfaceImpl;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.PluginEntry;

/**
 * Creates Cordova Web Views and counts the active ones.
 */
@Singleton
public class DpsCordovaWebViewFactory {
	/**
	 * Views created minus views released. It only changes under the _webViewPool lock, because
	 * createWebView is only reached through getWebView.
	 */
	private int _activeWebViews;
	/**
	 * Serves as the lock for _activeWebViews. getWebView always creates a new view and never takes
	 * one from this stack.
	 */
	private final Stack<DpsSystemWebView> _webViewPool;
	@Inject
	ExtensibilityUtils _extensibilityUtils;

	/**
	 * Constructs the factory.
	 * 
	 * @param executor - not used.
	 */
	@Inject
	public DpsCordovaWebViewFactory(BackgroundExecutor executor) {
		_activeWebViews = 0;
		_webViewPool = new Stack<DpsSystemWebView>();
	}
	
	/**
	 * Prepare the factory to operate. Currently does nothing.
	 * 
	 * @param context - the activity context.
	 */
	public void prime(Context context) {
	}
	
	/**
	 * Releases the given web view and decrements the active web view count.
	 * 
	 * @param webView - the web view to release.
	 */
	public void releaseWebView(DpsCordovaWebView webView) {
		synchronized(_webViewPool) {
			DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Released");
			((DpsSystemWebViewEngine)webView.getEngine()).getWebView();
			_activeWebViews--;
		}
	}
	
	/**
	 * Creates a new web view bound to the given context.
	 * 
	 * @param dpsWebViewContext - the web view context.
	 * @return a new web view instance.
	 */
	private DpsSystemWebView getWebView(DpsWebViewContext dpsWebViewContext) {
		synchronized(_webViewPool) {
			DpsSystemWebView webView = null;
			DpsLog.d(DpsLogCategory.WEBVIEW, "WebView Created - Pool Exhausted");
			webView = createWebView(dpsWebViewContext.getDpsActivity());
			webView.setContext(dpsWebViewContext);
			return webView;
		}
	}
	
	/**
	 * Creates a new web view and increments the active web view count.
	 * 
	 * @param context - the app context.
	 */
	private DpsSystemWebView createWebView(Context context) {
		// The caller must hold the _webViewPool lock, so that a concurrent releaseWebView cannot
		// lose this update.
		_activeWebViews++;
		return new DpsSystemWebView(context);
	}

	/**
	 * Each call builds a new system web view and raises the active count by one; callers pair it
	 * with releaseWebView.
	 */
	public DpsCordovaWebView createDpsCordovaWebView(DpsWebViewContext dpsWebViewContext) {
		CordovaPreferences preferences = new CordovaPreferences();
		ArrayList<PluginEntry> pluginEntries = new ArrayList<PluginEntry>();
		DynamicContentContext dcc = dpsWebViewContext.getContentContext();
		ContentElement ce = null;
		if (dcc != null)
			ce = dcc.getDynamicContent();
		CordovaInterfaceImpl cordovaInterface;
		cordovaInterface = new DpsCordovaInterfaceImpl(dpsWebViewContext);
		
		// With no dynamic content element, extensibility is assumed on, so config.xml preferences
		// and plugins are still loaded.
		boolean isExtensible = true;
		if (ce != null) {
			isExtensible = _extensibilityUtils.isExtensibilityEnabled(ce);
		}

		// When not extensible, the view gets empty default preferences and no plugin entries.
		if (isExtensible) {
			Activity activity = dpsWebViewContext.getDpsActivity();
			ConfigXmlParser parser = new ConfigXmlParser();
			parser.parse(activity);
			preferences = parser.getPreferences();
			preferences.setPreferencesBundle(activity.getIntent().getExtras());
			// Configure app specific settings here
			preferences.set("applicationId", MainApplication.getAppContext().getPackageName());
			
			pluginEntries = parser.getPluginEntries();
		}

		// Create DpsSystemWebViewEngine
		DpsSystemWebViewEngine dpsSystemWebViewEngine = new DpsSystemWebViewEngine(getWebView(dpsWebViewContext), preferences);
		
		DpsCordovaWebViewImpl dpsCordovaWebView = new DpsCordovaWebViewImpl(dpsSystemWebViewEngine);
		
		if (!dpsCordovaWebView.isInitialized()) {
			dpsCordovaWebView.init(cordovaInterface, pluginEntries, preferences);
		}
		// Must follow init, since the plugin manager is only set up during initialization.
		cordovaInterface.onCordovaInit(dpsCordovaWebView.getPluginManager());

		return dpsCordovaWebView;
	}
}
