/*
 * Helpers for Android Uri values: resolving a relative link against a base, turning file URIs into
 * File objects or FileProvider content URIs, classifying schemes, and guessing MIME types.
 * handleUri uses these checks to send a link either to the in-app browser activity or to the
 * external intent handler. The external path relies on the two static collaborators, which must be
 * injected first. The instance methods also send download-started and download-completed events
 * for articles and dynamic banners to a LoggingService.
 */
package com.elretor.destinations.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.webkit.MimeTypeMap;

import com.elretor.destinations.InAppBrowserActivity;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.logging.LoggingService;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.SharedResource;

import java.io.File;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.io.FilenameUtils;

public class UriUtils {
    /**
     * Static so the static helpers can reach it. It stays null until static injection runs, and
     * handleUri's external branch dereferences it.
     */
    @Inject
    static ExternalIntentHandler _externalIntentHandler;

    /**
     * Used only by handleUri, to rewrite links of DynamicContent before they reach the external
     * handler.
     */
    @Inject
    static SharedResourceUtils _sharedResourceUtils;

    @Inject
    public UriUtils() {
    }

    public static Uri stringToAndroidUri(String uriString) {
        return Uri.parse(uriString);
    }

    /**
     * Absolute URLs come back unchanged, and relative ones are joined onto relativeTo. relativeTo
     * needs a scheme, because getScheme() is dereferenced. The Builder already holds the appended
     * path before the branch, but only the non-file branch builds from it.
     */
    public static Uri resolveUri(Uri relativeTo, String urlString) {
        Uri urlUri = stringToAndroidUri(urlString);

        if (!urlUri.isAbsolute()) {
            Uri.Builder builder = relativeTo.buildUpon();
            builder.appendEncodedPath(urlUri.getEncodedPath());
            String fragment = urlUri.getEncodedFragment();

            // file URLs are appended as a whole, unless they point to a page of a PDF ("x.pdf#3")
            if (relativeTo.getScheme().equalsIgnoreCase("file") &&
                    (fragment == null || !urlString.matches("^.*.[pP][dD][fF]#[0-9]+$"))) {
                // For a file base, the whole urlString is appended as a path. A link such as
                // "p.html#top" therefore keeps its fragment text inside the appended path rather
                // than setting it as a URI fragment.
                urlUri = Uri.withAppendedPath(relativeTo, urlString);
            } else {
                if (fragment != null) {
                    builder.encodedFragment(fragment);
                }

                // Replaces any query carried by relativeTo; when the link has no query, the base
                // query is kept by buildUpon.
                String encodedQuery = urlUri.getEncodedQuery();

                if (encodedQuery != null) {
                    builder.encodedQuery(encodedQuery);
                }

                urlUri = builder.build();
            }
        }

        return urlUri;
    }

    /**
     * Throws NullPointerException for null and IllegalArgumentException for relative or non-file
     * URIs, so the returned File always wraps the decoded path of an absolute file URI.
     */
    public static File fileFromUri(Uri fileUri) {
        if (fileUri == null) {
            throw new NullPointerException("URI must not be null.");
        } else if (fileUri.isRelative() || !isFileUri(fileUri)) {
            throw new IllegalArgumentException("The URI must be an absolute file URI.");
        }
        return new File(fileUri.getPath());
    }

    /**
     * The authority "<package name>.provider" must match a FileProvider declared for this app.
     * fileFromUri's checks apply first, and FileProvider rejects files outside its configured
     * roots with IllegalArgumentException.
     */
    public Uri getContentUriFromFileUri(Uri fileUri) {
        Context context = MainApplication.getAppContext();
        String authority = context.getPackageName() + ".provider";
        File file = fileFromUri(fileUri);
        Uri contentUri = FileProvider.getUriForFile(context, authority, file);
        DpsLog.d(DpsLogCategory.UTILS, "Converted fileUri \"%s\" to contentUri \"%s\"", fileUri, contentUri);
        return contentUri;
    }

    public static boolean isFileUri(Uri uri) {
        return "file".equalsIgnoreCase(uri.getScheme());
    }

    public static boolean isHttpUri(Uri uri) {
        return "http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * File URIs resolve only when the file exists, and http or https URIs only while networkUtils
     * reports online. Any other scheme, such as mailto, always counts as resolvable.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
        return (isFileUri(uri) && fileFromUri(uri).exists()) || !isFileUri(uri) && (!isHttpUri(uri) || networkUtils.isOnline());
    }

    /**
     * Joins the parts with one slash at the seam: "a/"+"b", "a"+"/b", "a/"+"/b" and "a"+"b" all
     * give "a/b". Only one slash is trimmed, so "a/"+"//b" gives "a//b".
     */
    public static String combinePathParts(String head, String tail) {
        if ((head.endsWith("/") && !tail.startsWith("/")) || (!head.endsWith("/") && tail.startsWith("/")))
            return head + tail;
        if (head.endsWith("/") && tail.startsWith("/"))
            return head + tail.substring(1);
        return head + "/" + tail;
    }

    /**
     * File URIs take the extension from the last path segment. Other URIs go through MimeTypeMap's
     * URL parsing. The result is null when MimeTypeMap knows no type for the extension.
     */
    public static String getMimeType(Uri uri) {
        String extension;
        if (isFileUri(uri)) {
            extension = FilenameUtils.getExtension(uri.getLastPathSegment());
        } else {
            extension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
        }

        String type = null;
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        return type;
    }

    /**
     * Uses the in-app browser only when openInApp is set and the MIME type is unknown or contains
     * "html", as "text/html" does. Everything else goes to the external handler, including an
     * openInApp link to a PDF.
     */
    public static void handleUri(ContentElement contentElement, Map<String, SharedResource> sharedResources, Uri uri, boolean openInApp) {
        String mimeType = getMimeType(uri);
        DpsLog.d(DpsLogCategory.UTILS, "handleUri uri=%s, openInApp=%b, mimeType=%s", uri, openInApp, mimeType);

        if (openInApp && (mimeType == null || mimeType.toLowerCase(Locale.ENGLISH).contains("html"))) {
            DpsLog.d(DpsLogCategory.UTILS, "Opening uri in the in-app browser.");
            // Without a current activity there is nothing to start the browser from, so the
            // request is only logged and dropped.
            Activity currentActivity = MainApplication.getCurrentActivity();
            if (currentActivity != null) {
                Intent intent = new Intent(currentActivity, InAppBrowserActivity.class);
                intent.putExtra("url", uri.toString());
                // Only Article and DynamicBanner elements pass their id; other elements open with
                // the url extra alone.
                if (contentElement instanceof Article) {
                    intent.putExtra("articleId", contentElement.getId());
                } else if (contentElement instanceof DynamicBanner) {
                    intent.putExtra("dynamicBannerId", contentElement.getId());
                }

                // A null or empty map adds no extra. Ids follow the map's value iteration order,
                // and the array is sized from size() so toArray fills it in place.
                if (sharedResources != null && !sharedResources.isEmpty()) {
                    SharedResource[] resources = new SharedResource[sharedResources.size()];
                    sharedResources.values().toArray(resources);
                    String[] sharedResourceIds = new String[resources.length];
                    for (int resourceIndex = 0; resourceIndex < sharedResourceIds.length; resourceIndex++) {
                        sharedResourceIds[resourceIndex] = resources[resourceIndex].getId();
                    }
                    intent.putExtra("sharedResourceIds", sharedResourceIds);
                }

                intent.addFlags(
                        Intent.FLAG_ACTIVITY_REORDER_TO_FRONT // reuse a running browser activity instead of stacking a new one
                );
                currentActivity.startActivity(intent);
            } else {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
            }
        } else {
            DpsLog.d(DpsLogCategory.UTILS, "Opening the uri with an external intent.");

            // Only DynamicContent links are rewritten for shared resources; other links reach the
            // external handler unchanged.
            if (contentElement instanceof DynamicContent) {
                uri = _sharedResourceUtils.convertSharedResourceUri((DynamicContent) contentElement, sharedResources, uri);
            }
            _externalIntentHandler.handleUri(uri);
        }
    }
    /**
     * Sends ArticleDownloadStarted or DynamicBannerDownloadStarted for the given id; other content
     * types send nothing. Any Exception, including one from a null logging service, is printed and
     * not rethrown.
     */
    public void finishStartedReport(String _dynamicContentClass, String _dynamicContentId,LoggingService _loggingService,DynamicContent _dynamicContent){
        try {
            String logMessage = "Started download and parse for " + _dynamicContentClass + ": " + _dynamicContentId;
            if (_dynamicContent instanceof Article) {
                _loggingService.createLogBuilder().setEntityId(_dynamicContentId).
                        setClientEvent(LoggingService.ClientEvent.ArticleDownloadStarted).setMessage(logMessage).send();
            } else if (_dynamicContent instanceof DynamicBanner) {
                _loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadStarted).setMessage(logMessage).send();
            }
        }
        catch (Exception e)
        {
           e.printStackTrace();
        }
    }
    /**
     * Same as finishStartedReport, but sends the completed events with a "Completed" message.
     */
    public void finishSuccessReport(String _dynamicContentClass, String _dynamicContentId,LoggingService _loggingService,DynamicContent _dynamicContent){
        try {
            String logMessage = "Completed download and parse for " + _dynamicContentClass + ": " + _dynamicContentId;
            if (_dynamicContent instanceof Article) {
                _loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.ArticleDownloadCompleted).setMessage(logMessage).send();
            } else if (_dynamicContent instanceof DynamicBanner) {
                _loggingService.createLogBuilder().setEntityId(_dynamicContentId).setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadCompleted).setMessage(logMessage).send();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
