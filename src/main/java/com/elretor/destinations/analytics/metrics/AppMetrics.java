/*
 * Gathers application-level analytics values once, in the constructor, into the shared metrics
 * map, each key prefixed with APP_PREFIX by setData. It reads the build type, viewer version,
 * package name and publication id, then asks PackageManager for the app label as the title.
 */
package com.elretor.destinations.analytics.metrics;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.ConfigurationUtils;

/**
 * The Application's Analytics metrics.
 * <p/>
 *
 */

public class AppMetrics extends AnalyticsMetrics {

	/**
	 * The prefix to use.
	 */
	public static String APP_PREFIX = "dps.app.";

	/**
	 * Instantiates a new App Data analytics metrics.
	 */
	public AppMetrics(final String publicationId) {
		Context context = MainApplication.getAppContext();

		setData("viewerType", ConfigurationUtils.isDevelopmentBuild(context) ? "Development" : "Distribution");
		setData("viewerVer", MainApplication.getViewerVersion());

		// Set the Application Viewer metrics.
		String packageName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		setData("pubName", packageName);
		// A null or blank publicationId leaves no pubId key, because setData removes the key for
		// such values.
		setData("pubId", publicationId);

		ApplicationInfo appInfo;
		try {
			// If this lookup fails, only pubTitle stays unset; the keys stored above remain.
			appInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
			setData("pubTitle", String.valueOf(pm.getApplicationLabel(appInfo)));
		} catch (PackageManager.NameNotFoundException e) {
			DpsLog.d(DpsLogCategory.ANALYTICS, "Could not get the application name, because the package name is invalid.");
		}

	}

	/* (non-Javadoc)
	 * @see com.elretor.destinations.analytics.metrics.AnalyticsMetrics#getPrefix()
	 */
	public String getPrefix() {
		// APP_PREFIX is public and not final, so reassigning it changes the keys every instance
		// uses afterwards.
		return APP_PREFIX;
	}
}
