package com.elretor.destinations.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.articlemodel.parser.OverlayType;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.io.File;
import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Handler for launching external intents (other apps) using actions.
 */
@Singleton
public class ExternalIntentHandler {

    @Inject
    AnalyticsTracker _tracker;
    @Inject
    FileUtils _fileUtils;
    @Inject
    UriUtils _uriUtils;

    @Inject
    public ExternalIntentHandler(){
        // Fills the @Inject fields from the application graph, so an instance made with plain new
        // still gets its tracker and utilities.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Only uris that UriUtils.isHttpUri accepts are tracked. Tracking happens before the launch
     * attempt, so a click is recorded even when no app can open the uri.
     */
    public boolean handleUriWithAnalytics(Uri uri, String overlayName, OverlayType overlayType) {
        if (UriUtils.isHttpUri(uri)) {
            _tracker.trackURLClick(uri.toString(), AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
        }

        return handleUri(uri);
    }

    /**
     * <p>Handles an external uri, opening it using an external intent (if available).</p>
     *
     * @param uri The uri that represents the resource to open externally.
     * @return True if the uri was successfully passed along with an external intent; otherwise False.
     */
    public boolean handleUri(Uri uri) {
        boolean successfullyHandled = false;
        boolean isFileUri  = UriUtils.isFileUri(uri);
        // A file uri whose path is missing gets one retry with its URL-fragment-escaped form, e.g.
        // "/a b/c.html" becomes "/a%20b/c.html". If escaping changes nothing, or the escaped file
        // is missing too, nothing is launched and false is returned.
        if (isFileUri) {
            String initialFilePath = uri.getPath();
            File escapedFile = new File(initialFilePath);
            if (!_fileUtils.fileExists(escapedFile)) {
                String escapedFilePath = _fileUtils.getEscapedPath(initialFilePath);
                if (!initialFilePath.equals(escapedFilePath)) {
                    escapedFile = new File(escapedFilePath);
                    if (!_fileUtils.fileExists(escapedFile)) {
                        DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER,
                                "File path and escaped file path do not exist. Unable to open with external intent. path=\"%s\", escapedPath=\"%s\"",
                                initialFilePath, escapedFilePath);
                        return false;
                    } else {
                        // From here on the mime type and content uri use the escaped file. It is
                        // still a file uri, so isFileUri stays accurate.
                        uri = Uri.fromFile(escapedFile);
                        DpsLog.w(DpsLogCategory.EXTERNAL_INTENT_HANDLER,
                                "Initial uri did not exist. Escaped path \"%s\" to \"%s\" to get a valid file.",
                                initialFilePath, escapedFilePath);
                    }
                } else {
                    DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "File path does not exist. %s", initialFilePath);
                    return false;
                }
            }
        }
        String mimeType = UriUtils.getMimeType(uri);

        DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Opening uri with an external intent. uri=%s, mimeType=%s", uri, mimeType);

        // If this is a file with an HTML mime type, we'll try to open it in a web browser activity.
        // If Google Chrome cannot handle it, we'll try the Android Open Source Browser.
        if (isFileUri && mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html")) {
            DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri in a web browser.");
            Intent googleChromeIntent = new Intent(Intent.ACTION_VIEW);
            // Other apps can't read this app's file paths, so a content uri is passed with a read
            // grant. setFlags replaces any flags set before it.
            Uri contentUri = _uriUtils.getContentUriFromFileUri(uri);
            googleChromeIntent.setDataAndType(contentUri, mimeType);
            googleChromeIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            googleChromeIntent.setClassName("com.android.chrome", "com.android.chrome.Main");
            Intent otherAospBrowserIntent = new Intent(Intent.ACTION_VIEW);
            otherAospBrowserIntent.setDataAndType(contentUri, mimeType);
            otherAospBrowserIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            otherAospBrowserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");
            // The second browser activity is tried only when the first reports failure, because ||
            // short-circuits.
            if (handleIntent(googleChromeIntent) || handleIntent(otherAospBrowserIntent)) {
                successfullyHandled = true;
            }
        } else {
            DpsLog.d(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "Attempting to open the uri with a generic VIEW intent.");
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // Gives the same result as isFileUri, since a replaced uri is always built with
            // Uri.fromFile.
            if (UriUtils.isFileUri(uri)) {
                // If we are passing a file Uri, we should pass a content Uri so other apps can read it.
                Uri contentUri = _uriUtils.getContentUriFromFileUri(uri);
                intent.setDataAndType(contentUri, mimeType);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            } else {
                intent.setData(uri);
            }

            if (handleIntent(intent)) {
                successfullyHandled = true;
            }
        }

        if (!successfullyHandled) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No available activity for %s", uri);
        }

        return successfullyHandled;
    }

    /**
     * Handles an intent by launching it via the current Activity.
     * 
     * @param intent The intent to launch as an external intent.
     * @return True if the intent was handled and launched; otherwise False.
     */
    public boolean handleIntent(Intent intent) {
        boolean successfullyHandled = false;
        // Launches from the current Activity. With no Activity in front, nothing is started and
        // false is returned.
        Context context = MainApplication.getCurrentActivity();
        if (context == null) {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No context available for the external intent: %s", intent.getDataString());
        } else {
            successfullyHandled = handleIntent(intent, context);
        }
        return successfullyHandled;
    }

    /**
     * <p>Launched an intent in the provided context, so long as at least one application can
     * handle the intent.</p>
     * 
     * @param intent The intent to launch.
     * @param context The context to use for launching the intent.
     * @return True if the intent was launched; otherwise False.
     */
    private boolean handleIntent(Intent intent, Context context) {
        boolean successfullyHandled = false;
        // Check for available activities that can resolve the intent.
        PackageManager packageManager = context.getPackageManager();
        // Checks first whether any activity resolves the intent, so an unmatched intent returns
        // false without reaching startActivity.
        List<ResolveInfo> resolveInfoList = packageManager.queryIntentActivities(intent, 0);

        // Only allow the intent if there are resolveInfo entries.
        if (resolveInfoList != null && resolveInfoList.size() > 0) {
            try {
                // An ActivityNotFoundException is logged and not rethrown, so callers never see an
                // exception from the launch.
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }
            successfullyHandled = true;
        } else {
            DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, "No activities available that can perform intent: " + intent.getDataString());
        }
        return successfullyHandled;
    }

}
