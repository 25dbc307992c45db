package com.elretor.destinations.collectionview.pinning;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;

import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.signature.EmptySignature;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.glide.DpsDiskLruCacheWrapper;
import com.elretor.destinations.glide.DpsOriginalKey;
import com.elretor.destinations.image.BitmapFactory;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.utils.UiUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A class for utility methods used in conjunction with pinning a collection. This class has the
 * ability to send service actions to pin progress notification
 */
@Singleton
public class PinUtils {
    // The action string when the notification display needs updated
    public static final String PIN_PROGRESS_UPDATE_DISPLAY_ACTION = "dps.action.UPDATE_PIN_DISPLAY";
    // The action string when the notification progress needs updated
    public static final String PIN_PROGRESS_UPDATE_PROGRESS_ACTION = "dps.action.UPDATE_PIN_PROGRESS";

    // The navigation action string for the PendingIntent within the pin notification
    public static final String PIN_PROGRESS_NAVTO_ACTION = "dps.action.NAVTO";

    private final SettingsService _settingsService;
    private final BitmapFactory _bitmapFactory;

    @Inject
    public PinUtils(
            SettingsService settingsService,
            BitmapFactory bitmapFactory) {
        _settingsService = settingsService;
        _bitmapFactory = bitmapFactory;
    }


    /**
     * Send an intent action to the pin notification service.
     * @param action The intent's action
     * @param packageName The package name of the service handling the intent
     * @param className The class name of the service handling the intent
     */
    public void sendServiceAction(String action, String packageName, String className) {
        DpsLog.d(DpsLogCategory.PINNING, "Sending intent with action %s", action);
        // Uses the application context, so callers need no context of their own.
        Intent intent = new Intent(action);
        // Address the intent to the given service
        intent.setClassName(packageName, className);
        MainApplication.getAppContext().startService(intent);
    }

    /**
     * Create a new notification builder for the specified context.
     * @return  the new notification builder for the specified context.
     */
    public NotificationCompat.Builder createNotificationBuilder(Context context) {
        return new NotificationCompat.Builder(context);
    }

    /**
     * Get the notification manager for the specified context.
     * @return  the notification manager for the specified context.
     */
    public NotificationManager getNotificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Create a navto intent for the specified collection.
     * @return  the navto intent for the specified collection.
     */
    public Intent getNavToIntent(Collection collection) {
        return new Intent(PinUtils.PIN_PROGRESS_NAVTO_ACTION, Uri.parse("navto://collection/" + collection.getName() + "?openTo=browsePage"));
    }

    /**
     * Show a download notification
     * @param collection The collection the notification is about
     * @param notificationText The notification's content text
     * @param notificationIconResourceId The notification's small icon
     */
    private void showDownloadNotification(Collection collection, String notificationText, int notificationIconResourceId) {
        // Posts a swipeable, non-ongoing notification per collection, keyed by the hash of its
        // entity id. A later notification for the same collection replaces the earlier one, and
        // dismissSwipeableDownloadNotification cancels it by the same key.
        Context context = MainApplication.getAppContext();
        NotificationCompat.Builder builder = null;
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            builder = new NotificationCompat.Builder(context);
        }
        else {
            builder = new NotificationCompat.Builder(context, "notification_channel_id");
        }
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setCategory(Notification.CATEGORY_PROGRESS);
        builder.setSmallIcon(notificationIconResourceId);

        // Use the collection's cached thumbnail as the large icon, if any.
        setNotificationLargeIcon(builder, collection);

        // Set one line text
        String resultCollectionTitle = collection.getTitle();
        if (resultCollectionTitle == null) {
            resultCollectionTitle = "";
        }
        builder.setContentTitle(resultCollectionTitle);

        // Set description
        builder.setContentText(notificationText);

        // We need to create a pending intent to bring the user back to the
        // collection being downloaded
        final Intent intent = this.getNavToIntent(collection);
        // Route the intent to the pin notification service
        intent.setClassName(PinNotificationService.PACKAGE_NAME, PinNotificationService.CANONICAL_CLASS_NAME);
        // Create a pending intent from the above intent
        final PendingIntent navToPendingIntent = PendingIntent.getService(
                context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        // Set the notification pending intent
        builder.setContentIntent(navToPendingIntent);
        // Auto cancel the notification if the user clicks on it.
        builder.setAutoCancel(true);

        // The id must match the one computed in dismissSwipeableDownloadNotification.
        int collectionGuidHashCode = collection.getEntityId().hashCode();
        NotificationManager notificationManager = this.getNotificationManager(context);
        notificationManager.notify(collectionGuidHashCode, builder.build());
    }

    public void showDownloadCompletedNotification(Collection collection) {
        String notificationText = MainApplication.getResourceString(R.string.pin_notification_download_complete);
        this.showDownloadNotification(collection, notificationText, android.R.drawable.stat_sys_download_done);
    }

    public void showDownloadFailedNoInternetNotification(Collection collection) {
        String notificationText = MainApplication.getResourceString(R.string.pin_notification_no_internet);
        this.showDownloadNotification(collection, notificationText, android.R.drawable.stat_sys_warning);
    }

    public void showDownloadFailedContentNotFoundNotification(Collection collection) {
        String notificationText = MainApplication.getResourceString(R.string.pin_notification_content_not_found);
        this.showDownloadNotification(collection, notificationText, android.R.drawable.stat_sys_warning);
    }

    public void dismissSwipeableDownloadNotification(Collection collection) {
        Context context = MainApplication.getAppContext();
        NotificationManager notificationManager = this.getNotificationManager(context);
        notificationManager.cancel(collection.getEntityId().hashCode());
    }

    /**
     * Looks only in the Glide disk cache and never downloads. Hrefs are tried in the order given,
     * and the first cached file wins. The target is a 64 dp square, roughly 192 px on a
     * 3.0-density screen. With no hit, or if decoding fails, the notification is simply posted
     * without a large icon.
     */
    private void setNotificationLargeIcon(NotificationCompat.Builder builder, Collection collection) {
        final Context appContext = MainApplication.getAppContext();
        final DisplayMetrics metrics = appContext.getResources().getDisplayMetrics();
        final int largeLargeIconWidth = UiUtils.dpToPx(metrics, 64.0f);
        final int largeLargeIconHeight = largeLargeIconWidth;
        File primaryThumbnailEntityFile = null;
        final List<String> thumbnailHrefs = collection.getDynamicThumbnailHref().getHrefsForAllSizes();
        for (String href : thumbnailHrefs) {
            String delivery = null;
            try {
                delivery = _settingsService.createDeliveryUrl(collection.getId(), href);
            }
            catch (IOException e) {
                DpsLog.e(DpsLogCategory.PINNING, e, "Failed to create url for notification icon for collection \"%s\"", collection.getName());
                continue;
            }
            GlideUrl glideUrl = new GlideUrl(delivery);
            DpsOriginalKey originalKey = new DpsOriginalKey(glideUrl.getCacheKey(), EmptySignature.obtain());
            // The cache wrapper may be absent; that counts as a miss.
            if (DpsDiskLruCacheWrapper.get() != null)
                primaryThumbnailEntityFile = DpsDiskLruCacheWrapper.get().get(originalKey);
            else
                primaryThumbnailEntityFile = null;
            if (primaryThumbnailEntityFile != null) {
                DpsLog.d(DpsLogCategory.PINNING, "Found glide cached thumbnail for href %s", href);
                break;
            }
        }
        if (primaryThumbnailEntityFile != null) {
            // The thumbnail was found. Decode it.
            final Bitmap primaryImage = _bitmapFactory.decodeFileWithoutBitmapPool(primaryThumbnailEntityFile, largeLargeIconWidth, largeLargeIconHeight);
            if (primaryImage != null) {
                DpsLog.d(
                        DpsLogCategory.PINNING,
                        "Setting large icon to notification - width=%d, height=%d, collection=%s",
                        primaryImage.getWidth(),
                        primaryImage.getHeight(),
                        collection.getName());
                builder.setLargeIcon(primaryImage);
            }
            else {
                DpsLog.d(
                        DpsLogCategory.PINNING,
                        "Failed to decode bitmap for file %s",
                        primaryThumbnailEntityFile);
            }
        }
        else {
            // The thumbnail wasn't found. Log and don't display anything.
            DpsLog.d(
                    DpsLogCategory.PINNING,
                    "Glide did not have a cached thumbnail to display for the download notification for collection \"%s\"",
                    collection.getName());
        }
    }

    /**
     * Returns true for no network, not enough space, HTTP 401 or 403 with any error code, and
     * BAD_RESPONSE with a status of 500 or more. Every other case, including other 4xx statuses,
     * returns false.
     */
    public boolean isRecoverableException(DistributionException exception) {
        final ViewerExceptionCode exceptionCode = exception.getErrorCode();
        final int responseCode = exception.getResponseCode();
        return exceptionCode == ViewerExceptionCode.NETWORK_UNAVAILABLE ||
                exceptionCode == ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD ||
                responseCode == 401 || // Unauthorized
                responseCode == 403 || // Forbidden
                (exceptionCode == ViewerExceptionCode.BAD_RESPONSE && responseCode >= 500); // Assume server error
    }
}
