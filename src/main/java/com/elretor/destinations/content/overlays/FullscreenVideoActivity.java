package com.elretor.destinations.content.overlays;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.VideoOverlayTracker;
import com.elretor.destinations.articlemodel.VideoOverlay;
import com.elretor.destinations.collectionview.model.AbstractContentViewModel;
import com.elretor.destinations.collectionview.model.VideoOverlayViewModel;
import com.elretor.destinations.content.MediaPlaybackManager;
import com.elretor.destinations.content.delegates.IPlayable;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.factories.ViewFactory;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Used for displaying an overlaid video in fullscreen mode.
 */
public class FullscreenVideoActivity extends DpsActivity implements CustomVideoView.OnErrorListener,
	CustomVideoView.OnFinishedListener, CustomVideoView.OnReadyListener {
	/**
	 * Filled by the application graph in the constructor, so this is set before onCreate runs.
	 */
	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	MediaPlaybackManager _mediaManager;

	private VideoOverlayViewModel _videoViewModel;

	private CustomVideoView _videoView = null;

	private FullscreenCustomVideoControls _videoControls = null;

	@Inject
	ViewFactory _viewFactory;

	/**
	 * onReady fires again after each prepare in onStart. Overlays not played in context autoplay
	 * only on the first ready.
	 */
	private boolean _isFirstTimeBeingReady = true;

	/**
	 * Set in every onStart. It is cleared when onReady starts playback itself, or on the first
	 * play the user requests.
	 */
	private boolean _needsAnalyticsStartEvent = false;

	private VideoOverlayTracker _tracker;

	/**
	 * Set when playback ends while the activity is not resumed. onResume consumes it once with
	 * compareAndSet, so finish is called only once.
	 */
	private final AtomicBoolean _finishOnResume = new AtomicBoolean(false);

	/**
	 * Null means the device has not been asked yet. After the first query the answer is cached for
	 * this instance.
	 */
	private Boolean _immersiveModeEnabled = null;

	private Signal.Handler<Void> _fullscreenButtonClickedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void eventData) {
			finish();
		}
	};

	private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
		@Override
		public void onDispatch(Object sender) {
			// Any change that leaves the model not playing closes the video and leaves fullscreen.
			if (sender != _videoView && !_videoViewModel.isPlaying()) {
				_videoView.close();
				finish();
			}
		}
	};

	private final Signal.Handler<IPlayable.PlayState> _togglePlayButtonClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
		@Override
		public void onDispatch(IPlayable.PlayState eventData) {
			if (eventData == IPlayable.PlayState.PLAYING) {
				if (_needsAnalyticsStartEvent) {
					_needsAnalyticsStartEvent = false;

					// Start events are sent once per onStart, before the resume event that
					// follows.
					_tracker.trackStart(false);
					_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
				}

				_tracker.trackVideoResume(_videoView.getProgress());
				_videoView.play();
			} else if (eventData == IPlayable.PlayState.PAUSED) {
				_tracker.trackVideoPause(_videoView.getProgress());
				_videoView.pause();
			} else {
				// Only PLAYING and PAUSED are handled. Any other state is a programming error.
				throw new IllegalArgumentException("Unexpected play state: " + eventData);
			}
		}
	};

	private final Signal.Handler<Void> _deviceFlippedHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void eventData) {
			adjustVideoControlsPositionInImmersiveMode();
		}
	};

	/**
	 * Injecting here rather than in onCreate makes the injected fields usable as soon as the
	 * instance exists.
	 */
	public FullscreenVideoActivity() {
		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		_videoViewModel = _mediaManager.getFullscreenVideoOverlay();

		// This activity has nothing to show without an overlay prepared by the media manager, so
		// it fails instead of opening empty.
		if (_videoViewModel == null) {
			throw new IllegalStateException("View model did not contain the video overlay");
		}

		_tracker = (VideoOverlayTracker)_videoViewModel.getTracker();
		_videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);

		VideoOverlay model = (VideoOverlay)_videoViewModel.model;

		ViewGroup view = _viewFactory.createFullscreenVideoView(this);
		setContentView(view);

		// Initialize the videoView
		_videoView = (CustomVideoView)view.findViewById(R.id.videoView);
		_videoView.setDataUri(model.uri);
		_videoView.addOnReadyListener(this);
		_videoView.addOnFinishedListener(this);
		_videoView.addOnErrorListener(this);
		_videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Without pause permission a tap does nothing, and the controls stay hidden as set
				// below.
				if (((VideoOverlay) _videoViewModel.model).allowPause) {
					toggleControlVisibility();
				}
			}
		});

		// Initialize the videoControls
		_videoControls = (FullscreenCustomVideoControls)view.findViewById(R.id.videoControls);
		_videoControls.setCustomVideoView(_videoView);
		_videoControls.setVisibility(View.INVISIBLE);
		_videoControls.setFullscreenState(CustomVideoControls.FullscreenState.YES);
		_videoControls.getFullscreenClickedSignal().add(_fullscreenButtonClickedHandler);
		_videoControls.getTogglePlayClickedSignal().add(_togglePlayButtonClickedHandler);

		// Reset the overlay if it was left at its finished position.
		if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime()) {
			_videoViewModel.reset();
		}

		getDeviceFlippedSignal().add(_deviceFlippedHandler);
	}

	@Override
	public void onReady() {
		// Reposition the controls around the soft navigation bar in immersive mode
		adjustVideoControlsPositionInImmersiveMode();

		// Skip to the last known progress time
		int seekTime = _videoViewModel.getSeekTime();
		// Seek before playing so playback continues from the stored position instead of zero.
		_videoView.seekTo(seekTime, true);
		_videoControls.setSeekBarProgress(seekTime);

		// Start playback if desired
		if (_videoViewModel.isPlaying() || (!((VideoOverlay) _videoViewModel.model).playInContext && _isFirstTimeBeingReady)) {
			// Playback starts here, so the toggle handler needs no start event
			_needsAnalyticsStartEvent = false;

			// Track a start for videos not played in context, otherwise a resume
			if (!((VideoOverlay) _videoViewModel.model).playInContext) {
				_tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
			} else {
				_tracker.trackVideoResume(_videoView.getProgress());
			}

			_videoView.play();
		}

		_isFirstTimeBeingReady = false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Reposition the controls around the soft navigation bar in immersive mode
		adjustVideoControlsPositionInImmersiveMode();
	}

	@Override
	public void onFinishedPlaying() {
		// Analytics events
		_tracker.trackVideoStop(_videoView.getProgress());
		_tracker.trackStop();

		// Set the progress/playing state
		_videoViewModel.setFinishedSeekTime(_videoView.getProgress());
		_videoViewModel.reset();

		// Finishing is deferred until the activity is resumed again.
		if (isActivityResumed()) {
			finish();
		} else {
			_finishOnResume.set(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Ensure the start event is tracked when the video plays
		_needsAnalyticsStartEvent = true;

		// Re-prepare the video
		_videoView.prepare();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (_finishOnResume.compareAndSet(true, false)) {
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// onStop stored state without dispatch. When finishing, the same values are dispatched
		// once so observers see the final state.
		if (isFinishing()) {
			// Set the seek time and playing state
			_videoViewModel.setPlaying(_videoViewModel.isPlaying(), _videoView,
				AbstractContentViewModel.DispatchChange.YES);
			_videoViewModel.setSeekTime(_videoViewModel.getSeekTime(), _videoView,
				AbstractContentViewModel.DispatchChange.YES);

			if (!((VideoOverlay) _videoViewModel.model).playInContext) {
				// Analytics events
				_tracker.trackVideoStop(_videoView.getProgress());
				_tracker.trackStop();
			}
		}

		// Clean up
		_videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
		_videoView.close();
	}

	@Override
	public void finish() {
		super.finish();

		// Zero resources turn off the exit animation.
		overridePendingTransition(0, 0);
	}

	/**
	 * The new intent itself is not read. onCreate takes the overlay from the media manager again.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		// Restart the activity for the new intent
		recreate();
	}

	@Override
	public void onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Log the issue
		DpsLog.e(DpsLogCategory.VIDEO, "An error occured while rendering fullscreen video " +
			"(what=%d, extra=%d).", what, extra);

		// An error is handled like the end of the video: stop is tracked, the model is reset and
		// the activity closes.
		onFinishedPlaying();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// The controls get the touch first. The hide timer is paused only while a finger is down.
		boolean result = super.dispatchTouchEvent(ev);

		if (_videoControls.getVisibility() == View.VISIBLE) {
			// Don't want the controls going away too quickly when using the seekbar.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				_videoControls.setHideTimerEnabled(false);
			} else if (ev.getAction() == MotionEvent.ACTION_UP) {
				_videoControls.setHideTimerEnabled(true);
			}
		}

		return result;
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (_videoView.isPrepared()) {
			// Update the seek time
			_videoViewModel.setSeekTime(_videoView.getProgress(), _videoView,
				AbstractContentViewModel.DispatchChange.NO);

			// Update the playing status. On a configuration change or when finishing, keep the
			// current state, otherwise mark it as paused.
			if (isChangingConfigurations() || isFinishing()) {
				_videoViewModel.setPlaying(_videoView.getState() == CustomVideoView.State.PLAYING,
					_videoView, AbstractContentViewModel.DispatchChange.NO);
			} else {
				_videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.NO);
			}
		}

		// Nothing else to do if we were already paused
		if (_videoView.getState() == CustomVideoView.State.PLAYING) {

			// Track the pause event
			_tracker.trackVideoPause(_videoView.getProgress());

			// Stop playing
			_videoView.pause();
		}

		// onStart prepares the video again.
		_videoView.unprepare();

		// A finishing activity tracks its stop in onDestroy instead, so it is not counted twice.
		if (!isChangingConfigurations() && !isFinishing()) {
			// Track the stop event
			_tracker.trackVideoStop(_videoView.getProgress());
			_tracker.trackStop();
		}
	}

	/**
	 * Toggles the visibility of the video controls.
	 */
	private void toggleControlVisibility() {
		if (_videoControls.getVisibility() == View.VISIBLE) {
			// The timer is stopped before hiding so it cannot fire on hidden controls.
			_videoControls.setHideTimerEnabled(false);
			_videoControls.setVisibility(View.INVISIBLE);
		} else {
			_videoControls.setVisibility(View.VISIBLE);
			_videoControls.setHideTimerEnabled(true);
		}
	}

	/**
	 * Adjusts the video controls' top margin if immersive mode is enabled.
	 */
	@SuppressLint("NewApi")
	private void adjustVideoControlsPositionInImmersiveMode() {
		if (isImmersiveModeEnabled()) {
			// Get the size of the device
			Point deviceScreenSize    = new Point();
			Display display           = getWindowManager().getDefaultDisplay();
			display.getRealSize(deviceScreenSize);

			RelativeLayout.LayoutParams videoControlParams =
				new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					_videoControls.getHeight());
			// The real size includes system bars. For example, 1920 px high with 120 px controls
			// gives 1800. A 144 px bottom bar below then makes it 1656.
			videoControlParams.topMargin = deviceScreenSize.y - _videoControls.getHeight();

			// Handle pixels to bump off depending on whether there is a soft navigation bar and its
			// position.
			switch (_deviceUtils.getSoftNavigationBarPosition(this)) {
				case RIGHT:
					videoControlParams.leftMargin = 0;
					videoControlParams.rightMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
					break;
				case BOTTOM:
					videoControlParams.topMargin -= _deviceUtils.getSoftNavigationBarHeightInActivity(this);
					break;
				case LEFT:
					videoControlParams.leftMargin = _deviceUtils.getSoftNavigationBarWidthInActivity(this);
					videoControlParams.rightMargin = 0;
					break;
				default:
					// No margins with no navigation bar
			}

			_videoControls.setLayoutParams(videoControlParams);
		}
	}

	/**
	 * Asked only once per instance. Configuration changes reuse the first answer.
	 */
	private boolean isImmersiveModeEnabled() {
		if (_immersiveModeEnabled == null) {
			_immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled(this);
		}

		return _immersiveModeEnabled;
	}
}
