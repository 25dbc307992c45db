package com.elretor.destinations.webview;

import android.content.res.AssetManager;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Web View path interceptor that intercepts extensible plugins loaded in the
 * HTML file.
 * 
 */
@Singleton
public class DpsPluginJSInterceptor {
	private static final Pattern filePattern = Pattern.compile("\"file\": ");
	/**
	 * Shared static matcher, reset for each line. It is used only by the single parsing run that
	 * _initialized allows.
	 */
	private static final Matcher fileMatcher = filePattern.matcher("");
	private static final AtomicBoolean _initialized = new AtomicBoolean(false);
	private static List<String> _pluginJSList = new ArrayList<String>();

	/**
	 * Constructor.
	 */
	@Inject
	public DpsPluginJSInterceptor() {
	}

	/**
	 * Lookup the path of an Extensibility extended JS file.
	 * 
	 * @param requestPath
	 *            Path to lookup
	 * @return Asset path under "www/", or null if no known plugin JS file matches
	 */
	public String getPluginJSAssetPath(String requestPath) {
		String newAssetPath = null;
		// The list is built lazily on the first lookup.
		initialize();

		for (String pluginJS : _pluginJSList) {
			// Suffix match where the first entry wins, so any request ending in "cordova.js" maps
			// to "www/cordova.js".
			if (requestPath.endsWith(pluginJS)) {
				newAssetPath = "www/" + pluginJS;
				break;
			}
		}
		return newAssetPath;
	}

	/**
	 * Initialize the list of Cordova core and plugin JS files from the
	 * cordova_plugins.js metadata file.
	 */
	private synchronized void initialize() {
		// The flag is set before parsing, so a failed read is never retried and the list keeps
		// only what was added up to that point.
		if (!_initialized.getAndSet(true)) {
			InputStream pluginJSList = null;

			try {
				_pluginJSList.add("cordova.js");
				_pluginJSList.add("cordova_plugins.js");

				AssetManager assetManager = MainApplication.getAppContext().getAssets();
				pluginJSList = assetManager.open("www/cordova_plugins.js");

				if (pluginJSList != null) {
					BufferedReader br = new BufferedReader(new InputStreamReader(pluginJSList, StandardCharsets.UTF_8));
					String jsFile = br.readLine();
					while (jsFile != null) {
						fileMatcher.reset(jsFile);
						if (fileMatcher.find()) {
							// Takes the text between quotes and assumes the line ends in a quote
							// plus one character. For example, the line "file": "plugins/a/b.js",
							// yields plugins/a/b.js.
							jsFile = jsFile.substring(fileMatcher.end() + 1, jsFile.length() - 2);
							_pluginJSList.add(jsFile);
						}
						jsFile = br.readLine();
					}
				}
			} catch (IOException e) {
				DpsLog.e(DpsLogCategory.PLUGIN, "cordova_plugins.js could not be read");
			} finally {
				if (pluginJSList != null) {
					try {
						pluginJSList.close();
					} catch (IOException e) {
						DpsLog.e(DpsLogCategory.PLUGIN, e, "InputStream for cordova_pluins.js could not be closed");
					}
				}
			}
		}
	}
}
