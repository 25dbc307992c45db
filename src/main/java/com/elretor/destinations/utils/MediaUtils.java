package com.elretor.destinations.utils;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RemoteControlClient;
import android.os.Build;

import com.elretor.destinations.content.MediaPlaybackManager;
import com.elretor.destinations.content.overlays.AudioPlayable;
import com.elretor.destinations.content.overlays.BackgroundAudioService;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Access to the platform's audio services: the audio manager, media players, the remote control
 * client of background audio and the background audio service.
 */
@Singleton
public class MediaUtils {

    private final Context _context;

    @Inject
    public MediaUtils(Context context) {
        _context = context.getApplicationContext();
    }

    public AudioManager getAudioManager() {
        return (AudioManager) _context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * @return a new media player on every call
     */
    public MediaPlayer getMediaPlayer() {
        return new MediaPlayer();
    }

    /**
     * Makes the receiver the target of the media buttons and registers a remote control client that
     * sends them to it.
     */
    public RemoteControlClient registerRemoteControlClient(MediaPlaybackManager receiver) {
        AudioManager audioManager = getAudioManager();
        ComponentName component = new ComponentName(_context, receiver.getClass());
        audioManager.registerMediaButtonEventReceiver(component);

        Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        mediaButtonIntent.setComponent(component);
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
        PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(_context, 0, mediaButtonIntent, flags);

        RemoteControlClient remoteControlClient = new RemoteControlClient(mediaPendingIntent);
        remoteControlClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY
                | RemoteControlClient.FLAG_KEY_MEDIA_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE
                | RemoteControlClient.FLAG_KEY_MEDIA_STOP);
        audioManager.registerRemoteControlClient(remoteControlClient);
        return remoteControlClient;
    }

    public void unregisterRemoteControlClient(RemoteControlClient remoteControlClient) {
        AudioManager audioManager = getAudioManager();
        audioManager.unregisterRemoteControlClient(remoteControlClient);
        audioManager.unregisterMediaButtonEventReceiver(new ComponentName(_context, MediaPlaybackManager.class));
    }

    /**
     * Sends the action (for example "PLAY_BACKGROUND_AUDIO") to the background audio service, which
     * acts on the playable that MediaPlaybackManager holds.
     */
    public void startBackgroundAudioService(AudioPlayable playable, String action) {
        Intent intent = new Intent(_context, BackgroundAudioService.class);
        intent.setAction(action);
        intent.putExtra("playable_uri", String.valueOf(playable.getAudioOverlay().uri));
        _context.startService(intent);
    }
}
