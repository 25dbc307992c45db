package com.elretor.destinations.analytics;

import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.joins.CollectionElement;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The OverlayTracker for Video content.
 * <p/>
 *
 */

public class VideoOverlayTracker extends OverlayTracker {

	/**
	 * The Video play state.
	 */
	public enum VideoPlayState {UNINITIALIZED, PLAYING, PAUSED, STOPPED }

	/**
	 * The Map of all the Media Metrics.
	 */
	protected Map<String, Object> _mediaMetrics = new ConcurrentHashMap<>();

	/**
	 * The Video play state. Controls its starting and stopping.
	 */
	private VideoPlayState _videoPlayState = VideoPlayState.UNINITIALIZED;

	/** Guards changes to the video play state. */
	private final Object _videoPlayStateLock = new Object();

	/** Whether or not the Overlay has been started. */
	private AtomicBoolean _isOverlayStarted = new AtomicBoolean(false);

	/**
	 * Constructor for VideoOverlayTracker.
	 *
	 * @param overlay         the Associated overlay
	 * @param article         the Associated article
	 * @param collectionElement
	 *            The owning collection element
	 */
	public VideoOverlayTracker(final Overlay overlay, final Article article, final CollectionElement collectionElement) {
		super(overlay, article, collectionElement);

		MainApplication.getApplication().getApplicationGraph().inject(this);
	}

	/**
	 * Begin tracking the Overlay.
	 *
	 * @param isAutoPlay
	 *            Whether or not the overlay is being auto played.
	 */
	@Override
	public void trackStart(final boolean isAutoPlay) {
		// compareAndSet lets only the first start since the last stop reach the superclass, so
		// repeated starts report nothing.
		if (_isOverlayStarted.compareAndSet(false, true)) {
			super.trackStart(isAutoPlay);
		}
	}

	@Override
	public void trackStop() {
		// A stop is passed on only after a recorded start; a second stop, or a stop with no start,
		// does nothing.
		if (_isOverlayStarted.compareAndSet(true, false)) {
			super.trackStop();

		}
	}

	/**
	 * Begins tracking the start of the video that is associated with this Overlay.
	 *
	 * @param duration The total duration of the video.
	 * @param progress The current playback progress.
	 */
	public void trackVideoStart(int duration, int progress) {
		synchronized (_videoPlayStateLock) {
			// Media settings are built only on the first start ever; a start after a stop reuses
			// the same settings and duration.
			if (_videoPlayState == VideoPlayState.UNINITIALIZED) {
				initializeMediaSettings(duration);
			}

			// A start while already PLAYING sends nothing, so duplicate start events are dropped.
			if (_videoPlayState != VideoPlayState.PLAYING) {
				// Progress is divided by 1000 and rounded up, e.g. 1500 becomes 2.0 and 1 becomes
				// 1.0.
				_mediaMetrics.put("progress", Math.ceil((double) progress / (double) 1000));
				_tracker.trackMedia("VideoStart", _mediaMetrics);
				_videoPlayState = VideoPlayState.PLAYING;
			}
		}
	}

	/**
	 * Calls to stop the tracking of the video associated with this Overlay.
	 *
	 * @param progress The amounts of progress
	 */
	public void trackVideoStop(int progress) {
		// Stop, pause and resume need the settings stored by trackVideoStart; before that they
		// only log a warning.
		if (_mediaMetrics.containsKey("mediaSettings")) {
			synchronized (_videoPlayStateLock) {
				// A repeated stop sends no second VideoStop.
				if (_videoPlayState != VideoPlayState.STOPPED) {
					_mediaMetrics.put("progress", Math.ceil((double) progress / (double) 1000));
					_tracker.trackMedia("VideoStop", _mediaMetrics);
					_videoPlayState = VideoPlayState.STOPPED;
				}
			}
		} else {
			DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
		}
	}

	/**
	 * Calls to pause tracking of the video associated with this Overlay.
	 *
	 * @param progress The amounts of progress
	 */
	public void trackVideoPause(int progress) {
		if (_mediaMetrics.containsKey("mediaSettings")) {
			synchronized (_videoPlayStateLock) {
				// A pause after a stop is ignored, so no VideoPause can follow a VideoStop.
				if (_videoPlayState != VideoPlayState.PAUSED && _videoPlayState != VideoPlayState.STOPPED) {
					_mediaMetrics.put("progress", Math.ceil((double) progress / (double) 1000));
					_tracker.trackMedia("VideoPause", _mediaMetrics);
					_videoPlayState = VideoPlayState.PAUSED;
				}
			}
		} else {
			DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
		}
	}

	/**
	 * Calls to resume tracking of the video associated with this Overlay.
	 *
	 * @param progress The amounts of progress
	 */
	public void trackVideoResume(int progress) {
		if (_mediaMetrics.containsKey("mediaSettings")) {
			synchronized (_videoPlayStateLock) {
				// Resume also applies from STOPPED, sending VideoResume and returning to PLAYING.
				if (_videoPlayState != VideoPlayState.PLAYING) {
					_mediaMetrics.put("progress", Math.ceil((double) progress / (double) 1000));
					_tracker.trackMedia("VideoResume", _mediaMetrics);
					_videoPlayState = VideoPlayState.PLAYING;
				}
			}
		} else {
			DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
		}
	}

	/**
	 * Initialize all the Media Settings.
	 *
	 * @param duration The duration to set.
	 */
	private void initializeMediaSettings(int duration) {
		if (!_mediaMetrics.containsKey("mediaSettings")) {
			String videoName = (String) _overlayMetrics.getData("id");
			// Duration is divided by 1000 and rounded down, e.g. 90999 becomes 90.0, while
			// progress rounds up.
			MediaSettings mediaSettings = Media.settingsWith(videoName, Math.floor((double) duration / (double) 1000), "Android Native Player", "Android Native Player Id");

			// Milestones are percentages of the duration given above.
			mediaSettings.milestones = "25,50,75";
			mediaSettings.segmentByMilestones = true;
			mediaSettings.completeCloseOffsetThreshold = 2;

			_mediaMetrics.put("videoName", videoName);
			_mediaMetrics.put("mediaSettings", mediaSettings);
		} else {
			DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has already been initialized. MediaSettings should only be initialized once");
		}
	}
}
