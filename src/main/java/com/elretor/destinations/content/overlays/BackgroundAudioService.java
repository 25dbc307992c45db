/*
 * Foreground service that shows an ongoing notification for the background audio playable held by
 * MediaPlaybackManager and carries out the play, pause, toggle, stop and refresh actions sent to
 * it as intents. Every start command first re-reads the playable from the manager and re-posts the
 * notification, or stops the service when there is none. The notification's play/pause and close
 * buttons send intents back to this service by explicit class name, so the button handling and the
 * intent handling form a loop through onStartCommand.
 */
package com.elretor.destinations.content.overlays;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.content.MediaPlaybackManager;
import com.elretor.destinations.content.delegates.IPlayable;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import javax.inject.Inject;

public class BackgroundAudioService extends Service {

    /**
     * Evaluated when the class loads, so the application object must already exist by then.
     */
    public static final String PACKAGE_NAME           = MainApplication.getApplication().getPackageName();
    public static final String CLASS_NAME             = BackgroundAudioService.class.getCanonicalName();
    public static final String ACTION_DISPLAY_NOTIFY  = "UPDATE_BACKGROUND_AUDIO_NOTIFICATION";
    public static final String ACTION_START_AUDIO     = "PLAY_BACKGROUND_AUDIO";
    public static final String ACTION_PAUSE_AUDIO     = "PAUSE_BACKGROUND_AUDIO";
    public static final String ACTION_TOGGLE_AUDIO    = "TOGGLE_BACKGROUND_AUDIO";
    public static final String ACTION_STOP_AUDIO      = "STOP_BACKGROUND_AUDIO";
    
    @Inject MediaPlaybackManager _mediaPlaybackManager;
    @Inject OverlayFactory       _overlayFactory;

    private AudioPlayable                 _playable;
    private RemoteViews                   _remoteView;
    private NotificationCompat.Builder    _builder;

    public BackgroundAudioService() {
        _playable   = null;
        _remoteView = null;
        _builder    = null;
    }

    @Override
    public void onCreate() {
        // Injection must come first, since the notification setup below reads _overlayFactory.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _remoteView = _overlayFactory.getViewForAudioNotification();
        _remoteView.setImageViewResource(R.id.audio_notification_icon, R.drawable.ic_launcher);
        _builder = _overlayFactory.getBuilderForAudioNotification(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            _builder.setSmallIcon(R.drawable.ic_action_play);
        } else {
            _builder.setSmallIcon(R.drawable.ic_media_play);
        }
        _builder.setOngoing(true);
        _builder.setContent(_remoteView);
        _builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        updatePlayable();
    }

    private void updatePlayable() {
        // Re-read on every call so the notification always follows the playable currently
        // registered with the manager.
        _playable = _mediaPlaybackManager.getBackgroundAudioPlayable();
        if (_playable == null) {
            DpsLog.d(DpsLogCategory.AUDIO, "Background audio playable is null. Will not display notification.");
            stopSelf();
        } else {
            String title = _playable.getDisplayTitle();
            _builder.setTicker(title);
            _remoteView.setTextViewText(R.id.audio_notification_article_title, title);
            _remoteView.setTextViewText(R.id.audio_notification_publication_title, _playable.getDisplaySubtext());

            // Toggle and stop share request code 0 but have different actions, so they yield two
            // distinct PendingIntents; FLAG_UPDATE_CURRENT refreshes their playable_uri extra.
            Intent playIntent = new Intent(ACTION_TOGGLE_AUDIO);
            playIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            playIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.audio_notification_play_pause, PendingIntent.getService(MainApplication.getAppContext(), 0, playIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            Intent stopIntent = new Intent(ACTION_STOP_AUDIO);
            stopIntent.putExtra("playable_uri", String.valueOf(_playable.getAudioOverlay().uri));
            stopIntent.setClassName(PACKAGE_NAME, CLASS_NAME);
            _remoteView.setOnClickPendingIntent(R.id.audio_notification_close, PendingIntent.getService(MainApplication.getAppContext(), 0, stopIntent, PendingIntent.FLAG_UPDATE_CURRENT));

            // The same notification id is used in updatePlayState, so each call replaces the
            // notification instead of adding one.
            startForeground(11, _builder.build());
        }
    }

    private void updatePlayState() {
        // Only the play/pause icon changes; a RESET playable stops the service without re-posting
        // the notification.
        switch (_playable.getPlayDelegate().getPlayState()) {
            case PAUSED:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_action_play);
                } else {
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_media_play);
                }
                break;

            case PLAYING:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_action_pause);
                } else {
                    _remoteView.setImageViewResource(R.id.audio_notification_play_pause, R.drawable.ic_media_pause);
                }
                break;

            case RESET:
                stopSelf();
                return;

            default:
                // Do nothing. Ignore all other states
                break;
        }
        startForeground(11, _builder.build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent
        String action = intent != null ? intent.getAction() : null;
        // Runs before dispatching the action; when no playable is registered it already called
        // stopSelf and the action is skipped.
        updatePlayable();

        if(_playable != null) {
            IPlayable delegate = _playable.getPlayDelegate();
            if(ACTION_TOGGLE_AUDIO.equals(action)) {
                switch(delegate.getPlayState()) {
                    case PAUSED:
                        delegate.play();
                        break;

                    case PLAYING:
                        delegate.pause();
                        break;

                    // Toggling a reset playable ends the service; any state not listed leaves it
                    // unchanged.
                    case RESET:
                        stopSelf();
                        break;
                }
            } else if(ACTION_START_AUDIO.equals(action)) {
                delegate.play();
            } else if(ACTION_PAUSE_AUDIO.equals(action)) {
                delegate.pause();
            } else if(ACTION_DISPLAY_NOTIFY.equals(action)) {
                updatePlayState();
            } else if(ACTION_STOP_AUDIO.equals(action)) {
                delegate.reset();
                // Clearing the manager's playable makes any later start command find none and stop
                // the service.
                _mediaPlaybackManager.setBackgroundAudioPlayable(null);
                stopSelf();
            }
        }

        // After a sticky restart the intent is null, so no action matches and only the
        // notification is rebuilt if a playable still exists.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Controlled only through start intents; binding is not supported.
        return null;
    }
}
