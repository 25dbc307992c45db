/*
 * Runs a foreground service whose single ongoing notification shows collection pinning, kept in
 * step with the pin stack that PinManager holds. Callers use the static update methods, which send
 * intents back to this service through PinUtils. onStartCommand routes the display action to a
 * full refresh of title, pending list and progress, the progress action to a progress-only
 * refresh, and the navto action to CollectionActivity. Both refreshes read the top of the pin
 * stack and stop the service when it is empty or its operation has ended. The last title, pending
 * titles and progress are cached, so the notification is reposted only when something shown
 * changed.
 */
package com.elretor.destinations.collectionview.pinning;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.operation.OperationState;
import com.elretor.destinations.operation.pinning.PinCollectionOperationList;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.inject.Inject;

public class PinNotificationService extends Service {

    /**
     * Read once at class load and used to address intents to this service, both here and from
     * PinUtils.
     */
    static final String PACKAGE_NAME = MainApplication.getAppContext().getPackageName();
    static final String CANONICAL_CLASS_NAME = PinNotificationService.class.getCanonicalName();
    /**
     * Set by the static injection adapter rather than by the constructor's inject call; the static
     * update methods depend on it.
     */
    @Inject
    static PinUtils _pinUtils;
    public static final CharSequence NOTIFICATION_CHANNEL_NAME = "FCM Notifications Channel";
    /**
     * Set by the inject call in the constructor, so it is ready before onCreate reads the pin
     * stack.
     */
    @Inject
    PinManager _pinManager;
    private final String NOTIFICATION_SUBTEXT = MainApplication.getResourceString(R.string.downloading);
    /**
     * Caps the pending titles listed in the expanded view; a first entry or an ellipsis may follow
     * as one more line.
     */
    private final int MAX_LARGE_NOTIFICATION_LINES = 4;
    private NotificationCompat.Builder _notificationBuilder = null;
    private String _title = null;
    /**
     * -1 in both progress fields marks the indeterminate bar. Starting at 0 means a first real
     * progress of 0 / 0 does not count as a change.
     */
    private long _maxProgress = 0;
    private long _currentProgress = 0;
    /**
     * Titles last shown, in stack order; null until the first full refresh, which forces that
     * refresh to build the list.
     */
    private List<String> _pendingCollections = null;

    public PinNotificationService() {
        // Injection runs in the constructor so the fields are set before the framework calls
        // onCreate.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        DpsLog.i(DpsLogCategory.PINNING, "Pin notification service %d created.", hashCode());

        _notificationBuilder = _pinUtils.createNotificationBuilder(this);

        // Initialize notification
        _notificationBuilder.setOngoing(true);
        _notificationBuilder.setVisibility(Notification.VISIBILITY_PUBLIC);
        _notificationBuilder.setCategory(Notification.CATEGORY_PROGRESS);
        _notificationBuilder.setPriority(Notification.PRIORITY_LOW);
        _notificationBuilder.setSmallIcon(android.R.drawable.stat_sys_download);
        _notificationBuilder.setTicker("");

        // Set description
        _notificationBuilder.setContentText(NOTIFICATION_SUBTEXT);

        // The first refresh runs before startForeground, so the first posted notification already
        // has title, list and progress; if the stack is empty it calls stopSelf, yet
        // startForeground below still runs.
        updateOperation();
        // Up to Android 7.1 no channel is used; later versions need a channel id on the builder
        // and a registered channel.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1) {
            startForeground(111, _notificationBuilder.build());
        }
        else {
            // PinUtils builds its swipeable download notifications with this same channel id.
            _notificationBuilder.setChannelId("notification_channel_id");
            NotificationChannel channel = new NotificationChannel("notification_channel_id", NOTIFICATION_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            // Configure the notification channel.
            channel.setDescription("");
            // A null sound keeps the channel silent, although progress reposts it often.
            channel.setSound(null, null);
            NotificationManager _notificationManager = getSystemService(NotificationManager.class);
            _notificationManager.createNotificationChannel(channel);
            // Id 111 is also used by the notify calls in both refresh methods, so they replace
            // this foreground notification instead of adding new ones.
            startForeground(111, _notificationBuilder.build());
        }

    }

    /**
     * Only sends an intent, so any code can call it; the service is started if it is not running
     * and then runs a full refresh.
     */
    public static void updateNotificationDisplay() {
        _pinUtils.sendServiceAction(PinUtils.PIN_PROGRESS_UPDATE_DISPLAY_ACTION, PACKAGE_NAME, CANONICAL_CLASS_NAME);
    }

    /**
     * Same path as the display update, but the service runs only the progress refresh.
     */
    public static void updateNotificationProgress() {
        _pinUtils.sendServiceAction(PinUtils.PIN_PROGRESS_UPDATE_PROGRESS_ACTION, PACKAGE_NAME, CANONICAL_CLASS_NAME);
    }

    /**
     * Full refresh: ends the service when nothing is active; otherwise it updates title and
     * content intent, pending list and progress as needed, and reposts once if any of them
     * changed.
     */
    private void updateOperation() {
        final PinManager.CollectionToPin collectionToPin = _pinManager.getTopPinCollection();
        final PinCollectionOperationList operation = collectionToPin == null ? null : collectionToPin.getOperation();
        if (collectionToPin == null || operation == null) {
            // Clearing the cached title makes a later refresh rebuild the title and content
            // intent.
            _title = null;
            stopSelf();
            DpsLog.d(DpsLogCategory.PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
        }
        else {
            boolean changed = false;
            final OperationState state = operation.getState();

            switch (state) {
                case COMPLETED:
                case CANCELLED:
                // Terminal states stop the service without reposting the notification.
                case FAILED: {
                    // We're done, so dismiss the notification
                    DpsLog.d(DpsLogCategory.PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
                    stopSelf();
                }
                break;
                default: {
                    String title = collectionToPin.collection.getTitle();
                    // A null title is treated as empty, so equals can run and the comparison with
                    // the cached title stays stable.
                    if (title == null) {
                        title = "";
                    }
                    // Only a title change rebuilds the content intent, so a new top collection
                    // with the same title keeps the intent already set.
                    if (!title.equals(_title)) {
                        // We need to create a pending intent to bring the user back to the
                        // collection being downloaded
                        final Intent intent = _pinUtils.getNavToIntent(collectionToPin.collection);
                        // Route the intent to this service
                        intent.setClassName(PACKAGE_NAME, CANONICAL_CLASS_NAME);
                        // Create a pending intent from the above intent
                        final PendingIntent navToPendingIntent = PendingIntent.getService(this, 0, intent, 0);
                        // Set the notification pending intent
                        _notificationBuilder.setContentIntent(navToPendingIntent);
                        // Cached only after the intent is attached, so the cached title matches
                        // the intent last set.
                        _title = title;
                        _notificationBuilder.setContentTitle(_title);
                        changed = true;
                    }

                    // Compared with the cached titles first by size, then title by title;
                    // TextUtils.equals treats two nulls as equal.
                    Stack<PinManager.CollectionToPin> pendingCollectionsClone = _pinManager.getPendingCollectionsClone();
                    boolean updateCollectionList = false;
                    if (_pendingCollections == null || pendingCollectionsClone.size() != _pendingCollections.size()) {
                        updateCollectionList = true;
                    }
                    else {
                        // The loop keeps going after a mismatch; one hit is enough to set the
                        // flag.
                        for (int i = 0; i < pendingCollectionsClone.size(); i++) {
                            String collectionToDownloadTitle = _pendingCollections.get(i);
                            String currentCollectionToDownloadTitle = pendingCollectionsClone.get(i).collection.getTitle();
                            if (!TextUtils.equals(collectionToDownloadTitle, currentCollectionToDownloadTitle)) {
                                updateCollectionList = true;
                            }
                        }
                    }

                    if (updateCollectionList) {
                        _pendingCollections = new ArrayList<String>();
                        for (PinManager.CollectionToPin currentCollectionToPin : pendingCollectionsClone) {
                            _pendingCollections.add(currentCollectionToPin.collection.getTitle());
                        }

                        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                        // With one or no pending titles, no lines are added and only the empty
                        // style is set.
                        if (_pendingCollections.size() > 1) {
                            inboxStyle.setSummaryText(NOTIFICATION_SUBTEXT);
                            // Lines run from index size-2 down to this start, skipping the last
                            // entry. With 7 titles, start = max(0, 7-1-4) = 2, so indexes 5 to 2
                            // are listed and then an ellipsis. With 6, start is 1, indexes 4 to 1
                            // are listed and index 0 is added as a fifth line. With 3, start is 0
                            // and indexes 1 and 0 are listed.
                            int startIndexCollectionsToShow = Math.max(0, _pendingCollections.size() - 1 - MAX_LARGE_NOTIFICATION_LINES);
                            for (int i = _pendingCollections.size() - 2; i >= startIndexCollectionsToShow; i--) {
                                // The last pending collection is skipped.
                                inboxStyle.addLine(_pendingCollections.get(i));
                            }
                            if (startIndexCollectionsToShow == 1) {
                                inboxStyle.addLine(_pendingCollections.get(0));
                            }
                            else if (startIndexCollectionsToShow > 1) {
                                // Ellipsis denotes "etc"
                                inboxStyle.addLine("...");
                            }
                        }
                        _notificationBuilder.setStyle(inboxStyle);
                        // Display the number of downloads if it's greater than 1
                        if (_pendingCollections.size() > 1) {
                            // The count includes the entry left out of the inbox lines.
                            _notificationBuilder.setNumber(_pendingCollections.size());
                        }
                        else {
                            // Hide the number of downloads
                            _notificationBuilder.setNumber(0);
                        }
                        changed = true;
                    }

                    // Called even if the list already changed, because it also updates the cached
                    // progress; its result can only add to changed.
                    if (updateProgress(operation)) {
                        changed = true;
                    }

                    if (changed) {
                        // Cancels any swipeable notification that PinUtils keyed by this
                        // collection's entity id hash, so the same collection does not show both
                        // notifications.
                        _pinUtils.dismissSwipeableDownloadNotification(collectionToPin.collection);
                        // Update the notification
                        NotificationManager notificationManager = _pinUtils.getNotificationManager(this);
                        notificationManager.notify(111, _notificationBuilder.build());
                        DpsLog.d(
                                DpsLogCategory.PINNING,
                                "Pin notification changed. " +
                                        "Updating pin notification with new text and state \"%s\" - \"%s\"",
                                title, state);
                    }
                }
                break;
            }
        }
    }

    /**
     * Progress-only refresh: same end checks as the full refresh, but it leaves title and list
     * alone, does not clear the cached title, and reposts only if progress changed.
     */
    private void updateProgress() {
        final PinManager.CollectionToPin collectionToPin = _pinManager.getTopPinCollection();
        final PinCollectionOperationList operation = collectionToPin == null ? null : collectionToPin.getOperation();
        if (collectionToPin == null || operation == null) {
            DpsLog.d(DpsLogCategory.PINNING, "Collection or operation at top of pin stack is null. Dismissing persistent pin notification.");
            stopSelf();
        }
        else {
            switch (operation.getState()) {
                case COMPLETED:
                case CANCELLED:
                case FAILED: {
                    // We're done, so dismiss the notification
                    DpsLog.d(DpsLogCategory.PINNING, "Pin operation cancelled, completed, or failed. Dismissing persistent pin notification.");
                    stopSelf();
                }
                break;
                default: {
                    if (updateProgress(operation)) {
                        // Update the notification
                        NotificationManager notificationManager = _pinUtils.getNotificationManager(this);
                        notificationManager.notify(111, _notificationBuilder.build());
                    }
                }
                break;
            }
        }
    }

    /**
     * Copies the operation's progress into the builder and the cached fields, and returns true
     * only when what the bar shows has changed.
     */
    private boolean updateProgress(PinCollectionOperationList operation) {
        boolean progressUpdated = true;

        // Update the display of the progress
        OperationProgress progress = operation.getProgress();

        // If there is no progress, make the progress indeterminate (spinning),
        // unless the operation FAILED.
        if (progress == null) {
            // Null progress switches to an indeterminate bar once. If both fields are already -1,
            // or the state is FAILED, nothing changes and false is returned.
            if (operation.getState() != OperationState.FAILED && (_maxProgress != -1 || _currentProgress != -1)) {
                _maxProgress = -1;
                _currentProgress = -1;
                _notificationBuilder.setProgress(0, 0, true);
                DpsLog.v(DpsLogCategory.PINNING, "Pin notification progress changed to indeterminate. %s", operation.getState());
            }
            else {
                progressUpdated = false;
            }
        }
        else {
            // Otherwise, set the indicator to show progress
            long maxProgress = progress.getMaxProgress();
            long currentProgress = progress.getCurrentProgress();
            if (maxProgress != _maxProgress || currentProgress != _currentProgress) {
                _maxProgress = maxProgress;
                _currentProgress = currentProgress;
                // The long values are narrowed to int here, so counts beyond the int range do not
                // carry over intact.
                _notificationBuilder.setProgress((int) _maxProgress, (int) _currentProgress, false);
                DpsLog.v(DpsLogCategory.PINNING, "Pin notification progress changed to %d / %d.", _currentProgress, _maxProgress);

            }
            else {
                progressUpdated = false;
            }
        }
        return progressUpdated;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started through intents; binding returns null.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        DpsLog.v(DpsLogCategory.PINNING, "Pin notification service %d received action %s", hashCode(), action);
        if (PinUtils.PIN_PROGRESS_UPDATE_DISPLAY_ACTION.equals(action)) {
            this.updateOperation();
        }
        else if (PinUtils.PIN_PROGRESS_UPDATE_PROGRESS_ACTION.equals(action)) {
            this.updateProgress();
        }
        else if (PinUtils.PIN_PROGRESS_NAVTO_ACTION.equals(action)) {
            final Uri uri = intent.getData();
            DpsLog.d(DpsLogCategory.PINNING, "Pin notification service received %s", uri);
            // If a CollectionActivity is on top, it navigates in place. Otherwise a new task is
            // started with CLEAR_TASK, so the collection screen opens in a fresh task; NEW_TASK is
            // needed because a service starts it.
            final Activity topActivity = MainApplication.getCurrentActivity();
            if (topActivity instanceof CollectionActivity) {
                DpsLog.v(DpsLogCategory.PINNING, "Current activity is a CollectionActivity. Calling navto method on it.");
                ((CollectionActivity)topActivity).navigateTo(uri);
            }
            else {
                DpsLog.v(DpsLogCategory.PINNING, "Current activity is not a CollectionActivity. Starting a new activity for the navto.");
                final Intent openCollectionIntent = new Intent(this, CollectionActivity.class);
                openCollectionIntent.setAction(PinUtils.PIN_PROGRESS_NAVTO_ACTION);
                openCollectionIntent.setData(uri);
                openCollectionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                this.startActivity(openCollectionIntent);
            }
        }
        else {
            DpsLog.e(DpsLogCategory.PINNING, "Unhandled intent action: %s", action);
        }
        // If the process is killed, the system does not recreate the service; the next action sent
        // starts it again.
        return Service.START_NOT_STICKY;
    }
}
