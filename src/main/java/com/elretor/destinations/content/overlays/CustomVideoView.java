package com.elretor.destinations.content.overlays;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.MediaUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Hosts a TextureView for a MediaPlayer and letterboxes the video to fit while keeping its aspect
 * ratio. State goes UNPREPARED -> PREPARING -> READY, then moves between PLAYING and PAUSED.
 * unprepare() and close() return it to UNPREPARED. The player is only created once a
 * SurfaceTexture exists.
 */
public class CustomVideoView extends ViewGroup implements MediaPlayer.OnCompletionListener, 
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, 
        TextureView.SurfaceTextureListener {

    public enum State { UNPREPARED, PREPARING, READY, PAUSED, PLAYING }
    
    private static final int UPDATE_INTERVAL_MS = 300;
    
    private MediaPlayer _mediaPlayer = null;
    private Surface _surface = null;
    private TextureView _textureView = null;
    private Uri _dataUri = null;
    private Dimension _size = null;
    private State _state = null;
    /**
     * Last known position in ms. getProgress returns it while not prepared, and onPrepared seeks
     * to it, so the position survives an unprepare/prepare cycle.
     */
    private int _seekProgress = 0;
    /**
     * A play request made before the player is ready. onPrepared consumes it with getAndSet(false)
     * and starts playback. onDetachedFromWindow also sets it, so reattaching resumes playback.
     */
    private AtomicBoolean _needsPlayOnPrepared = new AtomicBoolean(false);
    /**
     * Intrinsic video size, read once from the player and never cleared in this class.
     */
    private Dimension _videoDimensions = null;
    /**
     * Kept from the last prepared read, so getDuration still answers after unprepare. It is 0
     * until the first read.
     */
    private int _videoDuration = 0;
    
    // Snapshot of the last rendered frame, drawn over the view while it is
    // paused or unprepared so the user does not see a black screen.
    private Bitmap _screenshot = null;
    private final Rect _screenshotCanvasRect = new Rect(0, 0, 0, 0);
    
    private final SignalFactory.SignalImpl<CustomVideoView> _creatingMediaPlayerSignal;
    private Runnable _progressUpdate = new Runnable() {
        @Override
        public void run() {
            sendProgressUpdate();
        }
    };

    // --- Support For Audio Focus ---

    /**
     * Will be true if this video's audio is needs audio focus. For videos without an audio track,
     * we do not need to do anything with AudioManager
     */
    private boolean _shouldRequestAudioFocus;

    /**
     * Will be true if this device's global {@link AudioManager} currently has audio focus.
     */
    private boolean _hasDeviceAudioFocus = false;

    /**
     * Ducking drops the volume to 0.2, and play() sets it back to 1 when it requests focus again.
     * Both kinds of loss call pause(), which also abandons focus.
     */
    private AudioManager.OnAudioFocusChangeListener _onAudioFocusChangeListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            switch (focusChange) {
                // Focus regained
                case AudioManager.AUDIOFOCUS_GAIN:
                    DpsLog.d(DpsLogCategory.AUDIO, "Gained audio focus. Restoring the audio volume back to normal. %s", _dataUri);
                    if (_mediaPlayer != null) {
                        _mediaPlayer.setVolume(1F, 1F);
                    }
                    break;
                // Loss is temporary - might be gained back again
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    // Lost focus for a short time, but it's ok to keep playing
                    // at an attenuated level
                    DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Decreasing the audio volume until focus is restored. %s", _dataUri);
                    if (_mediaPlayer != null) {
                        // TODO: Tune this lower volume 
                        _mediaPlayer.setVolume(0.2F, 0.2F);
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // Lost focus for a short time: pause playback
                    DpsLog.d(DpsLogCategory.AUDIO, "Temporarily lost audio focus. Pausing the video. %s", _dataUri);
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // Lost focus for an unbounded amount of time: pause playback
                    DpsLog.d(DpsLogCategory.AUDIO, "Permanently lost audio focus. Pausing the video. %s", _dataUri);
                    pause();
                    break;
                default:
                    DpsLog.v(DpsLogCategory.AUDIO, "Unhandled audio focus change %d - %s", focusChange, _dataUri);
            }
        }
    };
    private final AudioManager _audioManager;

    private final List<OnReadyListener> _readyListeners;
    private final List<OnFinishedListener> _finishedListeners;
    private final List<OnProgressListener> _progressListeners;
    private final List<OnErrorListener> _errorListeners;
    private final List<OnPlayStateChangeListener> _playStateChangeListeners;

    @Inject
    SignalFactory _signalFactory;
    @Inject
    MediaUtils _mediaUtils;
    
    public CustomVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Must run before the lines below, which read the injected _signalFactory and _mediaUtils.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _creatingMediaPlayerSignal = _signalFactory.createSignal();

        _audioManager = _mediaUtils.getAudioManager();
        
        // Must not be PLAYING here: that would notify the listener lists, which are only created
        // below.
        setState(State.UNPREPARED);
        _dataUri = Uri.parse("");
        _size = Dimension.NULL;
        
        _readyListeners = new ArrayList<>();
        _finishedListeners = new ArrayList<>();
        _progressListeners = new ArrayList<>();
        _errorListeners = new ArrayList<>();
        _playStateChangeListeners = new ArrayList<>();

        setSoundEffectsEnabled(false);
    }
    
    /**
     * Only acts from UNPREPARED. The first call adds the TextureView, and the player is created
     * later in onSurfaceTextureAvailable. Later calls reuse the view and create the player at
     * once, unless its texture is still null.
     */
    public void prepare() {
        if (_state == State.UNPREPARED) {
            setState(State.PREPARING);
            if (_textureView == null) {
                ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                _textureView = new TextureView(getContext());
                _textureView.setLayoutParams(params);
                _textureView.setSurfaceTextureListener(this);
                // Increase the scale slightly, so the view is forced to be rendered again.
                _textureView.setScaleX(1.00001F);
                addView(_textureView);
            } else {
                createMediaPlayer(_textureView.getSurfaceTexture());
            }
        }
    }
    
    /**
     * The position is recorded first so the next prepare seeks back to it. The last frame is
     * captured before release so dispatchDraw can show it. The texture view and surface are kept
     * for reuse.
     */
    public void unprepare() {
        updateProgress();
        if (_mediaPlayer != null) {
            takeScreenshot();
            _mediaPlayer.release();
            _mediaPlayer = null;
        }
        abandonAudioFocus();
        setState(State.UNPREPARED);
    }

    private void abandonAudioFocus() {
        if (_hasDeviceAudioFocus) {
            _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);
            _hasDeviceAudioFocus = false;
        }
    }

    /**
     * Only above API 17 and while the texture has a surface. Otherwise any previous screenshot is
     * left in place.
     */
    private void takeScreenshot() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1 && _textureView.isAvailable()) {
            // Hardware rendering: Render to a bitmap
            try {
                _screenshot = _textureView.getBitmap();
                
            // On failure (e.g. out of memory) the previous screenshot, if any, is kept.
            } catch (Throwable t) {
                DpsLog.e(DpsLogCategory.VIDEO, t, "Failed to generate a video snapshot. This may result in a black screen.");
            }
        }
    }

    /**
     * Closes and releases all resources, fully reverting this instance to its
     * initialized state.
     */
    public void close() {
        if (_mediaPlayer != null) {
            if (_state != State.UNPREPARED) {
                _mediaPlayer.release();
            }
            _mediaPlayer = null;
        }
        abandonAudioFocus();
        if (_screenshot != null) {
           _screenshot.recycle();
           _screenshot = null; 
        }
        SurfaceTexture surfaceTexture = null;
        if (_textureView != null) {
            _textureView.setKeepScreenOn(false);
            surfaceTexture = _textureView.getSurfaceTexture();
            removeView(_textureView);
            _textureView = null;
        }
        // The Surface is released after the player that rendered into it.
        if (_surface != null) {
            _surface.release();
            _surface = null;
        }
        if (surfaceTexture != null) {
            surfaceTexture.release();
        }
        setState(State.UNPREPARED);
    }

    /**
     * When unprepared, this flags the request and starts preparation, and onPrepared calls play()
     * again. While PREPARING it only sets the flag. When prepared, any screenshot is dropped
     * because live frames replace it.
     */
    public void play() {
        // There is no way we can play right now: just store the play state, for
        // when we actually can play. 
        if (!isPrepared()) {
            _needsPlayOnPrepared.set(true);
            if (_state != State.UNPREPARED) {
              // Nothing else to do: just wait for onPrepared to play it
              return;
            }
            // Assert: state is unprepared
            prepare();
            // Don't return here: Start listening to progress events
            
        // The view is prepared, we can simply play it
        } else {
            if (_state == State.PLAYING) {
                // Nothing to do here: We're already playing.
                return;
            }
            
            // Assert: state is READY or PAUSED => We're ready to play
            if (_screenshot != null) {
                _screenshot.recycle();
                _screenshot = null;
            }

            // Focus is requested only for videos with audio and only when not already held. The
            // volume is reset to full even if the request is refused.
            if (!_hasDeviceAudioFocus && _shouldRequestAudioFocus) {
                int audioFocusResponse = _audioManager.requestAudioFocus(_onAudioFocusChangeListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
                if (audioFocusResponse == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
                    _hasDeviceAudioFocus = true;
                } else {
                    DpsLog.e(DpsLogCategory.AUDIO, "Request for audio focus refused. %s", _dataUri);
                }
                // Undo the volume changes if we previously lost audio focus
                _mediaPlayer.setVolume(1, 1);
            } else {
                DpsLog.i(DpsLogCategory.AUDIO, "Audio focus NOT requested. Either we already have audio focus (%s) or the video does not have an audio track (%s). %s", _hasDeviceAudioFocus, _shouldRequestAudioFocus, _dataUri);
            }

            // Start the video
            _mediaPlayer.start();
            setState(State.PLAYING);
        }
        // Make sure the view does not fall asleep
        _textureView.setKeepScreenOn(true);
        // Polling starts here. sendProgressUpdate reposts every 300 ms only while PLAYING, so it
        // stops by itself after pause, completion or while still preparing.
        postDelayed(_progressUpdate, UPDATE_INTERVAL_MS);
    }
    
    /**
     * Clears a pending play request so onPrepared will not start playback. For videos with audio,
     * focus is abandoned even when nothing was playing. The held flag clears only when the system
     * grants the release.
     */
    public void pause() {
        // No longer need to play this video once it's ready
        _needsPlayOnPrepared.set(false);

        // Pause media player only if we are playing
        if (_state == State.PLAYING && _mediaPlayer != null) {
            _mediaPlayer.pause();
            takeScreenshot();
            _textureView.setKeepScreenOn(false);
            setState(State.PAUSED);
        }

        if (_shouldRequestAudioFocus) {
            // Abandon audio focus
            int audioAbandonResponse = _audioManager.abandonAudioFocus(_onAudioFocusChangeListener);
            if (_hasDeviceAudioFocus) {
                switch (audioAbandonResponse) {
                    case AudioManager.AUDIOFOCUS_REQUEST_GRANTED:
                        DpsLog.v(DpsLogCategory.AUDIO, "Just abandoned audio focus. %s", _dataUri);
                        _hasDeviceAudioFocus = false;
                        break;
                    case AudioManager.AUDIOFOCUS_REQUEST_FAILED:
                        DpsLog.e(DpsLogCategory.AUDIO, "Unable to abandon audio focus. %s", _dataUri);
                        break;
                    default:
                        DpsLog.e(DpsLogCategory.AUDIO, "Unexpected abandonAudioFocus response: %d. %s", audioAbandonResponse, _dataUri);
                }
            }
        }
    }

    /**
     * While not prepared, the position is only stored and is applied in onPrepared. With
     * allowPrepare false, an unprepared view stays unprepared. When prepared, one progress update
     * is posted so listeners see the new position at once.
     */
    public void seekTo(int msec, boolean allowPrepare) {
        _seekProgress = msec;
        if (!isPrepared()) {
            if (_state == State.UNPREPARED && allowPrepare) {
                prepare();
            }

        } else {
            _mediaPlayer.seekTo(msec);
            post(_progressUpdate);
        }
    }
    
    public void addOnReadyListener(OnReadyListener listener) {
        _readyListeners.add(listener);
    }

    public void addOnFinishedListener(OnFinishedListener listener) {
        _finishedListeners.add(listener);
    }
    
    public void addOnProgressListener(OnProgressListener listener) {
        _progressListeners.add(listener);
    }
    
    public void addOnErrorListener(OnErrorListener listener) {
        _errorListeners.add(listener);
    }

    public void addOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateChangeListeners.add(listener);
    }
    
    public void removeOnReadyListener(OnReadyListener listener) {
        _readyListeners.remove(listener);
    }
    
    public void removeOnProgressListener(OnProgressListener listener) {
        _progressListeners.remove(listener);
    }
    
    public void removeOnPlayStateChangeListener(OnPlayStateChangeListener listener) {
        _playStateChangeListeners.remove(listener);
    }

    public int getProgress() {
        if (isPrepared() && _mediaPlayer != null) {
            return _mediaPlayer.getCurrentPosition();
        } else {
            return _seekProgress;
        }
    }

    public Uri getDataUri() {
        return _dataUri;
    }

    /**
     * Returns the displayed size of the video. Relying on this value can result in a NULL
     * value which means that you need to handle this case.
     *  
     * @return The video size, in pixels. Can be NULL.
     */
    public Dimension getDisplayedVideoSize() {
        return _size;
    }

    public State getState() {
        return _state;
    }
    
    /**
     * After unprepare this returns the last value read. It is 0 if the view was never prepared.
     */
    public int getDuration() {
        if (isPrepared()) {
            _videoDuration = _mediaPlayer.getDuration();
        }
        return _videoDuration;
    }
    
    public void setDataUri(Uri uri) {
        this._dataUri = uri;
    }

    public void setSize(Dimension size) {
        this._size = size;
    }
    
    /**
     * READY, PAUSED and PLAYING count as prepared.
     */
    public boolean isPrepared() {
        return _state != State.UNPREPARED && _state != State.PREPARING;
    }

    /**
     * Also true while a play request waits for preparation.
     */
    public boolean isPlaying() {
        return _state == State.PLAYING || _needsPlayOnPrepared.get();
    }

    Signal<CustomVideoView> getCreatingMediaPlayerSignal() {
        return _creatingMediaPlayerSignal;
    }
    
    private void sendProgressUpdate() {
        updateProgress();
        if (_state == State.PLAYING) {
            postDelayed(_progressUpdate, UPDATE_INTERVAL_MS);
        }
    }

    /**
     * Listeners are notified on every call, including from unprepare.
     */
    private void updateProgress() {
        // Update the progress
        _seekProgress = getProgress();

        // Notify listeners
        for (OnProgressListener listener : _progressListeners) {
            listener.onProgress(_seekProgress);
        }
    }
    
    /**
     * Called when prepareAsync finishes. It is ignored if unprepare happened meanwhile. Ready
     * listeners see READY before a pending play switches the state to PLAYING.
     */
    @Override
    @SuppressLint("NewApi")
    public void onPrepared(MediaPlayer player) {
        if (_state == State.UNPREPARED) {
            // This is a late notification, ignore
            return;
        }
        if (_mediaPlayer != player) {
            // This is a wrong instance, ignore
            // TODO: Handle this better
        }

        // Determine whether we force invalidate because of a screenshot we will
        // be dumping once the first frame has been decoded
        boolean forceInvalidate = false;
        if (_screenshot != null) {
            forceInvalidate = true;
            _screenshot.recycle();
            _screenshot = null;
        }

        // Seek to the current position right away, the user wants to see
        // that position.
        _mediaPlayer.seekTo(_seekProgress);
        post(_progressUpdate);

        // Toggling visibility forces the texture to redraw now that the screenshot no longer
        // covers it.
        if (forceInvalidate) {
            _textureView.setVisibility(INVISIBLE);
            _textureView.setVisibility(VISIBLE);
        }
        
        // Check whether we need an audio focus
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
            // We can safely call getTrackInfo from now on.
            MediaPlayer.TrackInfo[] trackInfos = _mediaPlayer.getTrackInfo();
            for (MediaPlayer.TrackInfo trackInfo : trackInfos) {
                if (trackInfo.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
                    _shouldRequestAudioFocus = true;
                    break;
                }
            }
        } else {
            // We cannot read track info, therefore we MUST request an audio focus
            _shouldRequestAudioFocus = true;
        }

        setState(State.READY);

        for (OnReadyListener listener : _readyListeners) {
            listener.onReady();
        }
        
        // This must be done *after* normal onReady notification
        if (_needsPlayOnPrepared.getAndSet(false)) {
            play();
        }
        // Measure again now that the video dimensions can be read.
        requestLayout();
    }

    /**
     * Returning true tells MediaPlayer the error was handled, so onCompletion is not called for
     * it.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        for (OnErrorListener listener : _errorListeners) {
            listener.onError(mp, what, extra);
        }
        // We haven't really handled this thing at all, but you never know
        return true;
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Back to READY so play() can restart. Leaving PLAYING notifies Playing.NO.
        if (isPrepared()) {
            setState(State.READY);
            _textureView.setKeepScreenOn(false);
            abandonAudioFocus();
        }
        for (OnFinishedListener listener : _finishedListeners) {
            listener.onFinishedPlaying();
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        createMediaPlayer(surfaceTexture);
    }


    /**
     * Does nothing while unprepared or with a null texture. The signal fires before the new player
     * exists. A previous Surface is released and replaced. On an exception the player is
     * released, the state goes back to UNPREPARED and the error listeners are told.
     */
    private void createMediaPlayer(SurfaceTexture surfaceTexture) {
        try {
            if (_state != State.UNPREPARED && surfaceTexture != null) {
                _creatingMediaPlayerSignal.dispatch(this);
                _mediaPlayer = new MediaPlayer();
                _mediaPlayer.setOnCompletionListener(this);
                _mediaPlayer.setOnErrorListener(this);
                _mediaPlayer.setOnPreparedListener(this);

                _mediaPlayer.setDataSource(getContext(), _dataUri);

                if (_surface != null) {
                    _surface.release();
                }
                _surface = new Surface(surfaceTexture);

                _mediaPlayer.setSurface(_surface);
                _mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                _mediaPlayer.prepareAsync();
            }
        } catch (Exception e) {
            DpsLog.e(DpsLogCategory.VIDEO, e, "Exception thrown while preparing MediaPlayer. %s", _dataUri);
            final MediaPlayer failedPlayer = _mediaPlayer;
            _mediaPlayer = null;
            if (failedPlayer != null) {
                failedPlayer.release();
            }
            setState(State.UNPREPARED);
            // Posted, as the player's own errors are: a listener may close this view, and play()
            // or the TextureView may still be on the stack here.
            post(new Runnable() {
                @Override
                public void run() {
                    onError(failedPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
                }
            });
            // TODO - anything else we can do about this?
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Below API 17, toggling visibility forces the texture to redraw after a size change.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 && _textureView != null && _textureView.getVisibility() == VISIBLE) {
            _textureView.setVisibility(INVISIBLE);
            _textureView.setVisibility(VISIBLE);
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Returning false keeps the SurfaceTexture alive after the view detaches from it. The
        // Surface wrapping it is released in close() or createMediaPlayer.
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        // No operation
    }
    
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        
        // unprepare() will lose the exact currently playing state, so 
        // take snapshot to resume play later on if we were playing here
        State previousState = _state;
        unprepare();

        // If we were playing, we must assume that we'll have to start playing again later on
        // And calling prepare() will do that. That's why we need to preserve the playing state
        if (previousState == State.PLAYING) {
            _needsPlayOnPrepared.set(true);
        }
    }
    
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Preparation resumes only when playback is pending. onPrepared then starts playing.
        if (_needsPlayOnPrepared.get()) {
            prepare();
        }
    }
    
    /**
     * Only transitions into or out of PLAYING notify listeners. They run before _state changes, so
     * getState still returns the old state during the callback.
     */
    private void setState(State newState) {
        if (_state != newState) {
            if (newState == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.YES);
            } else if (_state == State.PLAYING) {
                notifyOfPlayStateChange(OnPlayStateChangeListener.Playing.NO);
            }
            _state = newState;
        }
    }

    private void notifyOfPlayStateChange(OnPlayStateChangeListener.Playing playing) {
        for (OnPlayStateChangeListener listener : _playStateChangeListeners) {
            listener.onPlayStateChange(playing);
        }
    }

    /**
     * Fits the video inside the measured bounds and keeps its aspect ratio. Example: 1920x1080 in
     * 1080x1920 gives ratio min(0.5625, 1.778) = 0.5625, so 1080x608. Returns null if the view is
     * unmeasured or the video size is unknown.
     */
    private Dimension getScaledVideoDimensions() {
        if (_videoDimensions == null && isPrepared()) {
            // This is cached
            _videoDimensions = new Dimension(_mediaPlayer.getVideoWidth(), _mediaPlayer.getVideoHeight());
        }
        
        if (_videoDimensions != null) {
                final float boundWidth = getMeasuredWidth();
                final float boundHeight = getMeasuredHeight();
                
                if (boundWidth <= 0 || boundHeight <= 0) {
                    return null;
                }
                
                final float widthRatio = boundWidth / _videoDimensions.width;
                final float heightRatio = boundHeight / _videoDimensions.height;
                final float ratio = Math.min(widthRatio, heightRatio);
                final int scaledWidth = Math.round(_videoDimensions.width * ratio);
                final int scaledHeight = Math.round(_videoDimensions.height * ratio);
                return new Dimension(scaledWidth, scaledHeight);
        }
        return null;
    }
    
    /**
     * Takes the spec sizes whatever their mode.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        
        // Determine our own dimensions
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        
        // Apply our own dimensions
        setMeasuredDimension(width, height);
        
        // Apply the scaled video dimensions (or fill the entire screen)
        if (_textureView != null) {
            Dimension scaledDimensions = getScaledVideoDimensions();
            if (scaledDimensions == null) {
                _textureView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
            } else {
                _textureView.measure(MeasureSpec.makeMeasureSpec(scaledDimensions.width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(scaledDimensions.height, MeasureSpec.EXACTLY));
            }
        }
    }

    /**
     * Centers the scaled video. Example: 1080x608 in 1080x1920 is placed at x 0, y 656.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Adjust the dimensions of the texture view and center it
        if (_textureView != null) {

            Dimension scaledVideoDimensions = getScaledVideoDimensions();
            if (scaledVideoDimensions == null) {
                // Player is not ready or no knowledge of media dimensions
                _textureView.layout(0, 0, getMeasuredWidth(), getMeasuredHeight());
            } else {
                int xPos = Math.round((getMeasuredWidth() - scaledVideoDimensions.width) / 2);
                int yPos = Math.round((getMeasuredHeight() - scaledVideoDimensions.height) / 2);

                _textureView.layout(xPos, yPos, xPos + scaledVideoDimensions.width, yPos + scaledVideoDimensions.height);
            }
        }
    }

    /**
     * The screenshot is drawn after the children, so it covers the texture in the same rectangle
     * onLayout gives it.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        
        // Draw screenshot at current position, if any
        if (_screenshot != null) {
            int w = getMeasuredWidth();
            int h = getMeasuredHeight();
            Dimension scaledVideoDimensions = getScaledVideoDimensions();
            if (scaledVideoDimensions == null) {
                    _screenshotCanvasRect.set(0, 0, w, h);
            } else {
                    int left = Math.round((w - scaledVideoDimensions.width) / 2);
                    int top = Math.round((h - scaledVideoDimensions.height) / 2);
                    _screenshotCanvasRect.set(left, top, left + scaledVideoDimensions.width, top + scaledVideoDimensions.height);
            }
            canvas.drawBitmap(_screenshot, null, _screenshotCanvasRect, null);
        }
    }

    public interface OnReadyListener {
        /**
         * Will be called when the video is ready to be played, paused or seeked.
         */
        void onReady();
    }

    public interface OnFinishedListener {
        void onFinishedPlaying();
    }

    /**
     * millis is a playback position in milliseconds.
     */
    public interface OnProgressListener {
        void onProgress(int millis);
    }
    
    public interface OnErrorListener {
        void onError(MediaPlayer mp, int what, int extra);
    }
    
    /**
     * YES on entering PLAYING, NO on leaving it.
     */
    public interface OnPlayStateChangeListener {
        public enum Playing {
            YES,
            NO
        }
        void onPlayStateChange(Playing playing);
    }
}
