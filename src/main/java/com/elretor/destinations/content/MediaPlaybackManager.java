package com.elretor.destinations.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.RemoteControlClient;
import android.view.KeyEvent;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.AudioOverlay;
import com.elretor.destinations.collectionview.CollectionFragment;
import com.elretor.destinations.collectionview.model.VideoOverlayViewModel;
import com.elretor.destinations.content.delegates.IPlayable;
import com.elretor.destinations.content.overlays.AudioPlayable;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.MediaUtils;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Class for managing media playback: keeps the fullscreen video overlay, the foreground
 * playable content and the background audio playable
 */
@Singleton
public class MediaPlaybackManager extends BroadcastReceiver {

	@Inject MediaUtils _mediaUtils;

	private VideoOverlayViewModel _fullscreenVideoOverlay = null;
	private IPlayableContent _foregroundPlayable = null;
	/**
	 * Static, so the background audio reference is shared across all instances of this class.
	 */
	private static AudioPlayable _backgroundAudioPlayable = null;
	private RemoteControlClient _backgroundAudioRemoteControlClient = null;
	private CollectionFragment _fragment = null;

	@Inject
	public MediaPlaybackManager() {
		// The constructor injects itself from the application graph when an application exists.
		// The adapter's get() also injects members, so _mediaUtils can be assigned twice.
		if (MainApplication.getApplication() != null) {
			MainApplication.getApplication().getApplicationGraph().inject(this);
		}
	}

	/**
	 * Set the fullscreen playable video overlay.
	 * @param videoOverlay the playable video overlay
	 */
	public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel videoOverlay) {
		_fullscreenVideoOverlay  = videoOverlay;
	}

	/**
	 * Get the fullscreen playable video overlay.
	 * @return the playable video overlay previously set or null if none has been set
	 */
	public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
		return _fullscreenVideoOverlay;
	}

	/**
	 * Set the focus content which in many cases will be an IPlayableContent. The previous
	 * foreground content is stopped, and the background audio too unless the new content is null.
	 * @param playableContent content (usually an overlay or tile) to set as foreground playable content
	 */
	public void setFocusContent(IPlayableContent playableContent, CollectionFragment fragment) {
		// Passing the same instance again is a no-op, including any fragment change.
		if(_foregroundPlayable != playableContent) {
			// The current foreground playable is always stopped and cleared. Background audio is
			// stopped only when the new content is non-null.
			stopPlayables(playableContent != null, true);
			_foregroundPlayable = playableContent;

			// The old handler is removed on any fragment change, and _fragment is replaced by the
			// new fragment, which may be null.
			if (_fragment != fragment) {
				if (_fragment != null)
					_fragment.getStoppedSignal().remove(_fragmentPausedHandler);

				_fragment = fragment;
				if (fragment != null) {
					_fragment.getStoppedSignal().add(_fragmentPausedHandler);
				}
			}
		}
	}

	public void setBackgroundAudioPlayable(AudioPlayable audioPlayable) {
		if(_backgroundAudioPlayable != audioPlayable) {
			// The current background audio is always stopped on a change. Foreground playback is
			// stopped only when the new audio is non-null.
			stopPlayables(true, audioPlayable != null);
			// Detaching the listener first keeps the old playable's state changes from updating
			// the notification or remote control.
			if(_backgroundAudioPlayable != null) 
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(null);
			_backgroundAudioPlayable = audioPlayable;
			if(_backgroundAudioPlayable != null) {
				_backgroundAudioPlayable.getPlayDelegate().setOnPlayStateChangedListener(_backgroundAudioPlayStateListener);
				// Pushes the current state at once so the notification and remote control match it
				// without waiting for a change.
				_backgroundAudioPlayStateListener.onPlayStateChange(_backgroundAudioPlayable,
						_backgroundAudioPlayable.getPlayDelegate().getPlayState());
			}
		}

		// Runs even when the playable did not change, so each call re-registers the remote control
		// client and republishes the metadata.
		if(_backgroundAudioPlayable != null) {
			// Register this object as the remote control receiver and publish the metadata:
			// the title, the subtext as author, artist and album, and the playback duration.
			_backgroundAudioRemoteControlClient = _mediaUtils.registerRemoteControlClient(this);
			String subText = _backgroundAudioPlayable.getDisplaySubtext();
			  RemoteControlClient.MetadataEditor metaDataEditor = _backgroundAudioRemoteControlClient.editMetadata(true)
					      .putString(MediaMetadataRetriever.METADATA_KEY_TITLE, _backgroundAudioPlayable.getDisplayTitle())
					      .putString(MediaMetadataRetriever.METADATA_KEY_AUTHOR, subText)
					      .putString(MediaMetadataRetriever.METADATA_KEY_ARTIST, subText)
					      .putString(MediaMetadataRetriever.METADATA_KEY_ALBUM, subText)
					      .putLong(MediaMetadataRetriever.METADATA_KEY_DURATION, _backgroundAudioPlayable.getDuration());
			  metaDataEditor.apply();
			  // Playback state is published from the playable's actual state.
			  _backgroundAudioRemoteControlClient.setPlaybackState(
					  _backgroundAudioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING ?
							  RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
		}
		else if(_backgroundAudioRemoteControlClient != null){
			_mediaUtils.unregisterRemoteControlClient(_backgroundAudioRemoteControlClient);
			_backgroundAudioRemoteControlClient = null;
		}
	}

	/**
	 * Pause and release the foreground and background playables
	 * @param stopBackground if true stop the background audio playback
	 * @param stopForeground if true stop the foreground playback and clear it
	 */
	private void stopPlayables(boolean stopBackground, boolean stopForeground) {
		// The background reference is kept after release; only the foreground reference is
		// cleared.
		if (_backgroundAudioPlayable != null && stopBackground) {
			_backgroundAudioPlayable.getPlayDelegate().pause();
			_backgroundAudioPlayable.getPlayDelegate().release();
		}
		if(_foregroundPlayable != null && stopForeground) {
			_foregroundPlayable.getPlayDelegate().pause();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}

	/**
	 * Get the last content set as focus (via setFocusContent)
	 */
	public IPlayableContent getFocusContent() {
		return _foregroundPlayable;
	}

	/**
	 * Get the last playable background audio
	 */
	public AudioPlayable getBackgroundAudioPlayable() {
		return _backgroundAudioPlayable;
	}

	/**
	 * Invoked when the focus entity is changed to reset the foreground playable content
	 */
	public void onFocusEntityChanged() {
		if(_foregroundPlayable != null) {
			// Uses reset rather than pause before releasing and clearing the reference.
			_foregroundPlayable.getPlayDelegate().reset();
			_foregroundPlayable.getPlayDelegate().release();
			_foregroundPlayable = null;
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		// The key event is read for every action, but it is dereferenced only in the media button
		// branch.
		KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);

		if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(action)) {
			// Pause any audio playback when the audio output may have changed.
			if(_foregroundPlayable instanceof AudioPlayable) {
				IPlayable playDelegate = _foregroundPlayable.getPlayDelegate();
				AudioOverlay overlay = ((AudioPlayable) _foregroundPlayable).getAudioOverlay();
				DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing foreground audio. %s", overlay.id);
				playDelegate.pause();
			}
			if (_backgroundAudioPlayable != null) {
				DpsLog.d(DpsLogCategory.AUDIO, "Received ACTION_AUDIO_BECOMING_NOISY event. Audio output may have changed. Pausing background audio. %s", _backgroundAudioPlayable.getAudioOverlay().id);
				_backgroundAudioPlayable.getPlayDelegate().pause();
			}
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(action) && _backgroundAudioPlayable != null) {
			// Only key-up acts, so each press triggers a single action. Other key codes are
			// ignored.
			if (event.getAction() == KeyEvent.ACTION_UP) {
				String playback_action = null;

				switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					playback_action = "PLAY_BACKGROUND_AUDIO"; break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					playback_action = "PAUSE_BACKGROUND_AUDIO"; break;
				case KeyEvent.KEYCODE_MEDIA_STOP:
					playback_action = "STOP_BACKGROUND_AUDIO"; break;
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					playback_action = "TOGGLE_BACKGROUND_AUDIO"; break;
				}

				if (playback_action != null) {
					_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable, playback_action);
				}
			}
		}

	}

	private final IPlayable.OnPlayStateChangedListener _backgroundAudioPlayStateListener = new IPlayable.OnPlayStateChangedListener() {

		@Override
		public void onPlayStateChange(IPlayableContent content, IPlayable.PlayState playstate) {
			// Ignores callbacks from a playable that is no longer the background one.
			if(_backgroundAudioPlayable == content) {
				_mediaUtils.startBackgroundAudioService(_backgroundAudioPlayable,
						"UPDATE_BACKGROUND_AUDIO_NOTIFICATION");
				if(_backgroundAudioRemoteControlClient != null)
					_backgroundAudioRemoteControlClient.setPlaybackState(
							playstate == IPlayable.PlayState.PLAYING ?
									RemoteControlClient.PLAYSTATE_PLAYING : RemoteControlClient.PLAYSTATE_PAUSED);
			}
		}
	};

	private final Signal.Handler<Void> _fragmentPausedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void o) {

			// In order to avoid stopping the foreground view if the activity
			// has been paused and resumed due to the configuration change of
			// the screen such as orientation, the check on the change of
			// configuration is required.
			if(_fragment.getActivity() == null ||
					_fragment.getActivity().isChangingConfigurations() ||
					_foregroundPlayable == null)
				return;

			// The media object needs to be paused
			_foregroundPlayable.getPlayDelegate().pause();

			// It should also release the instance used by the media player.
			_foregroundPlayable.getPlayDelegate().release();

			// If the app is being destroyed, we also need to clean the reference,
			// to the content which is being viewed, up to avoid the leakage.
			if (_fragment.getActivity().isFinishing())
				_foregroundPlayable = null;
		}
	};
}
