/*
 * Wraps one audio overlay of an article in an Android MediaPlayer, driving it through a play-state
 * delegate that play, pause, reset, release and volume requests all go through. play() lazily
 * registers the overlay with the MediaPlaybackManager, either as background audio or as focus
 * content of the fragment, then creates the player and prepares it asynchronously. onPrepared
 * restores the saved position and volume and starts playback only if the delegate is still
 * PLAYING. The current position, duration and prepared flag are shared between the delegate, the
 * media callbacks and a self-rescheduling progress runnable that reports to an optional listener.
 * Audio focus changes pause, duck, restore or release the same delegate.
 */
package com.elretor.destinations.content.overlays;

import android.media.AudioManager;
import android.media.MediaPlayer;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.AudioOverlay;
import com.elretor.destinations.articlemodel.OnEventOverlayBinding;
import com.elretor.destinations.articlemodel.OverlayAction;
import com.elretor.destinations.articlemodel.PauseOverlayAction;
import com.elretor.destinations.articlemodel.StartOverlayAction;
import com.elretor.destinations.articlemodel.StopOverlayAction;
import com.elretor.destinations.collectionview.CollectionFragment;
import com.elretor.destinations.content.IPlayableContent;
import com.elretor.destinations.content.MediaPlaybackManager;
import com.elretor.destinations.content.delegates.ContentPlayDelegate;
import com.elretor.destinations.content.delegates.IPlayable;
import com.elretor.destinations.content.overlays.binding.IOverlayActionTarget;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.utils.MediaUtils;
import com.elretor.destinations.utils.concurrent.CalledFromWrongThreadException;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

public class AudioPlayable implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, IPlayableContent, IOverlayActionTarget {

    /**
     * Created lazily by play() and set back to null by reset() and release(), so a null player
     * means "not prepared yet or already torn down".
     */
    private MediaPlayer                 _mediaPlayer;
    /**
     * Playback position in milliseconds; kept after release() so the next preparation seeks back
     * to it, and zeroed by reset() so it starts over.
     */
    private int                         _seekProgress;
    private int                         _duration;
    private boolean                     _hasDeviceAudioFocus;
    private boolean                     _isMediaPlayerPrepared;
    /**
     * Number of pause versions of the audio; when positive it shortens the progress interval in
     * onPrepared.
     */
    private final int                   _pauseAssetCount;
    private ProgressListener            _progressListener;
    /**
     * Delay between progress reports; starts at 314 and can only be lowered by onPrepared.
     */
    private int                         _progressUpdateInterval;
    private final ThreadUtils           _threadUtils;
    private final MediaUtils            _mediaUtils;
    private final AudioManager          _audioManager;
    private final CollectionFragment    _fragment;
    private final MediaPlaybackManager  _mediaPlaybackManager;
    private final Article               _article;
    private final AudioOverlay          _audioOverlay;
    private final IPlayable             _playDelegate;

    /**
     * Reports once per run and reposts itself only while the player is playing, so updates stop by
     * themselves on pause or completion and restart when gainFocusAndStartPlaying posts it again.
     */
    private final Runnable   _progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (_progressListener != null) {
                if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                    boolean isMediaPlaying = false;
                    try {
                        isMediaPlaying = _mediaPlayer.isPlaying();
                        _seekProgress  = _mediaPlayer.getCurrentPosition();
                    } catch (IllegalStateException e) {
                        // Ignore exceptions when accessing a deleted/released media player
                    }
                    // If the player was already released, the last saved position is reported with
                    // isMediaPlaying false, which ends the rescheduling.
                    _progressListener.onProgress(isMediaPlaying, _seekProgress, _duration);
                    if (isMediaPlaying) {
                        _threadUtils.postOnUiThread(_progressRunnable, _progressUpdateInterval, true);
                    }
                } else {
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
            }
        }
    };

    public interface ProgressListener {
        void onProgress(boolean isMediaPlaying, int progress, int duration);
    }

    public AudioPlayable(
            Article article,
            AudioOverlay overlay,
            int pauseAssetCount,
            ThreadUtils threadUtils,
            MediaUtils mediaUtils,
            MediaPlaybackManager mediaManager,
            CollectionFragment fragment) {

        _mediaPlayer            = null;
        _seekProgress           = 0;
        _duration               = 0;
        _hasDeviceAudioFocus    = false;
        _isMediaPlayerPrepared  = false;
        _progressListener       = null;
        _progressUpdateInterval = 314;

        _pauseAssetCount = pauseAssetCount;
        _threadUtils     = threadUtils;
        _mediaUtils      = mediaUtils;
        _audioManager    = _mediaUtils.getAudioManager();

        _mediaPlaybackManager = mediaManager;
        _article     = article;
        _fragment    = fragment;
        _audioOverlay = overlay;

        // All threading checks live here: play, pause, release and reset throw when not on the
        // main thread, while changeVolume may be called from any thread.
        _playDelegate = new ContentPlayDelegate(this) {
            @Override
            public boolean play() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call play() on main thread");
                }
                boolean result = super.play();
                if (result) {
                    // With no player yet, play() only starts preparation; the actual start happens
                    // in onPrepared once the state is still PLAYING.
                    if (_mediaPlayer == null) {
                        try {
                            DpsLog.d(DpsLogCategory.AUDIO, "Audio media player is null. Preparing player for playback. continuePlayingInBackground=%b, id=%s", _audioOverlay.continuePlayingInBackground, _audioOverlay.id);
                            if (_audioOverlay.continuePlayingInBackground) {
                                _mediaPlaybackManager.setBackgroundAudioPlayable(AudioPlayable.this);
                            } else {
                                _mediaPlaybackManager.setFocusContent(AudioPlayable.this, _fragment);
                            }
                            // Note: play() is also responsible for preparing the media player
                            _mediaPlayer = _mediaUtils.getMediaPlayer();
                            _mediaPlayer.setOnCompletionListener(AudioPlayable.this);
                            _mediaPlayer.setOnErrorListener(AudioPlayable.this);
                            _mediaPlayer.setOnPreparedListener(AudioPlayable.this);
                            _mediaPlayer.setDataSource(MainApplication.getAppContext(), _audioOverlay.uri);
                            _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                            _mediaPlayer.prepareAsync();
                        } catch (Exception e) {
                            DpsLog.e(DpsLogCategory.AUDIO, e, "Failed to setDataSource for overlay %s", _audioOverlay.id);
                            // Reset then release tears down a half-built player, drops focus and
                            // rewinds the saved position to 0.
                            reset();
                            release();
                        }
                    } else if (_isMediaPlayerPrepared && !_mediaPlayer.isPlaying()) {
                        gainFocusAndStartPlaying();
                    }
                }
                return result;
            }

            @Override
            public boolean pause() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call pause() on main thread");
                }
                boolean result = super.pause();
                if (result) {
                    if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
                        DpsLog.d(DpsLogCategory.AUDIO, "Pausing audio overlay: %s", _audioOverlay.id);
                        _mediaPlayer.pause();
                    }
                }
                return result;
            }

            @Override
            public void release() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call release() on main thread");
                }
                super.release();
                if (_mediaPlayer != null) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Releasing audio overlay: %s", _audioOverlay.id);
                    if (_progressListener != null) {
                        // Note: Notify once more to indicate that media playback has stopped
                        _progressListener.onProgress(false, _seekProgress, _duration);
                    }
                    // The position is read before release so a later play() can seek back to it in
                    // onPrepared; the listener above is told the previous saved value.
                    _seekProgress = _mediaPlayer.getCurrentPosition();
                    _mediaPlayer.release();
                    _mediaPlayer = null;
                    _isMediaPlayerPrepared = false;
                    abandonFocus();
                }
            }

            @Override
            public boolean reset() {
                if (!_threadUtils.isMainThread()) {
                    throw new CalledFromWrongThreadException("Must call reset() on main thread");
                }
                // Zeroed before notifying so the listener shows the rewind even if super.reset()
                // returns false.
                _seekProgress = 0;
                if (_progressListener != null) {
                    // Note: Notify once more to reset to 0 playback progress
                    _progressListener.onProgress(false, _seekProgress, _duration);
                }
                boolean result = super.reset();
                if (result) {
                    DpsLog.d(DpsLogCategory.AUDIO, "Resetting audio overlay: %s", _audioOverlay.id);
                    if (_mediaPlayer != null) {
                        _mediaPlayer.release();
                        _mediaPlayer = null;
                        _isMediaPlayerPrepared = false;
                        abandonFocus();
                    }
                }
                return result;
            }

            @Override
            public boolean changeVolume(float volume) {
                boolean result = super.changeVolume(volume);
                if (result) {
                    // An unprepared player is skipped; onPrepared applies the delegate's
                    // getVolume() once preparation finishes.
                    if (_mediaPlayer != null && _isMediaPlayerPrepared) {
                        _mediaPlayer.setVolume(volume, volume);
                    }
                }
                return result;
            }
        };
    }

    public void setProgressListener(ProgressListener listener) {
        _progressListener = listener;
        if (_progressListener != null) {
            // Posting immediately gives the new listener the current state without waiting for the
            // next interval.
            _threadUtils.postOnUiThread(_progressRunnable, 0, true);
        }
    }

    public AudioOverlay getAudioOverlay() {
        return _audioOverlay;
    }

    public Article getArticle() {
        return _article;
    }

    private void gainFocusAndStartPlaying() {
        DpsLog.d(DpsLogCategory.AUDIO, "Gain focus and start playing audio for overlay %s", _audioOverlay.id);
        // Playback starts only when focus is granted; on refusal the delegate is paused so its
        // state does not claim PLAYING while silent.
        int audioFocusResult = _audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (audioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            _hasDeviceAudioFocus = true;
            _mediaPlayer.start();
            // Restart progress updates now that playback has started
            if (_progressListener != null) {
                _threadUtils.postOnUiThread(_progressRunnable, 0, true);
            }
        } else {
            _playDelegate.pause();
        }
    }

    private void abandonFocus() {
        // The flag prevents abandoning focus that was never obtained, because release() and
        // reset() both call this.
        if (_hasDeviceAudioFocus) {
            _hasDeviceAudioFocus = false;
            _audioManager.abandonAudioFocus(this);
        }
    }

    public String getDisplayTitle() {
        String trimmedArticleTitle;
        String title = _article.getTitle();
        // Falls back to the trimmed overlay id when the article title is null or only whitespace,
        // e.g. a title of "  " yields the id.
        if ((title == null) || (trimmedArticleTitle = title.trim()).isEmpty()) {
            return _audioOverlay.id.trim();
        }
        return trimmedArticleTitle;
    }

    public String getDisplaySubtext() {
        return "placeholder subtext";
    }

    public int getDuration() {
        return _duration;
    }

    public int getProgress() {
        return _seekProgress;
    }

    @Override
    public IPlayable getPlayDelegate() {
        return _playDelegate;
    }

    @Override
    public void executeAction(OverlayAction action, IOverlayActionTarget.ExecutionDelegate delegate, OnEventOverlayBinding.Type triggeringEvent) {
        if (action instanceof StartOverlayAction) {
            _playDelegate.play();
        } else if (action instanceof PauseOverlayAction) {
            _playDelegate.pause();
        } else if (action instanceof StopOverlayAction) {
            // A stop rewinds and frees the player; the following release finds no player and only
            // runs the base release.
            _playDelegate.reset();
            _playDelegate.release();
        } // else ignore unsupported action
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Ignores callbacks from a player that has since been released or replaced.
        if (mp == null || _mediaPlayer != mp) {
            return;
        }
        DpsLog.d(DpsLogCategory.AUDIO, "Audio finished preparing. %s", _audioOverlay.id);
        _isMediaPlayerPrepared = true;
        _duration = _mediaPlayer.getDuration();
        // Example: a 60000 ms duration with 100 pause versions gives 60000 / 100 / 2 = 300, so
        // reports come every 300 ms; the min keeps the interval at most 314.
        if (_duration > 0 && _pauseAssetCount > 0) {
            // Pro-rate the progress update interval based on audio duration and the number of pause versions for an audio
            _progressUpdateInterval = Math.min(314, (_duration / _pauseAssetCount) / 2);
        }
        _mediaPlayer.seekTo(_seekProgress);
        _mediaPlayer.setVolume(_playDelegate.getVolume(), _playDelegate.getVolume());

        // If the delegate was paused or reset while preparing, the prepared player stays idle
        // until the next play().
        switch (_playDelegate.getPlayState()) {
            case PLAYING:
                gainFocusAndStartPlaying();
                break;

            default:
                break;
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if((mp == null) || (_mediaPlayer != mp)) {
            return;
        }
        DpsLog.d(DpsLogCategory.AUDIO, "Audio play completed. Resetting overlay. %s", _audioOverlay.id);
        // End of playback rewinds to 0 and frees the player, so the next play() prepares it from
        // the start.
        _playDelegate.reset();
        _playDelegate.release();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        DpsLog.e(DpsLogCategory.AUDIO, "An error occured preparing audio for playback (what=%d, extra=%d) (id = %s)", what, extra, _audioOverlay.id);
        // Returning false makes MediaPlayer call onCompletion, which resets and releases the
        // overlay.
        return false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _audioOverlay.id);
                // Restore play volume to normal
                _playDelegate.changeVolume(1.0F);
                break;

            case AudioManager.AUDIOFOCUS_LOSS:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Resetting the audio overlay. %s", _audioOverlay.id);
                // Permanent loss frees the player; release() saves the position so a later play()
                // resumes there.
                _playDelegate.pause();
                _playDelegate.release();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                DpsLog.d(DpsLogCategory.AUDIO, "Lost audio focus. Pausing the audio overlay. %s", _audioOverlay.id);
                // Transient loss keeps the prepared player, so a later play() resumes directly
                // through gainFocusAndStartPlaying.
                _playDelegate.pause();
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _audioOverlay.id);
                // Duck play volume
                _playDelegate.changeVolume(0.2F);
                break;

            default:
                DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _audioOverlay.id);
                break;
        }
    }
}
