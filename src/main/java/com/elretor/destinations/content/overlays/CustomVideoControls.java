/*
 * Combines a play/pause button, a fullscreen button and a seek bar into one overlay that mirrors
 * and drives a CustomVideoView. The constructor injects factories, creates two signals, inflates
 * the layout and wires listeners, and setCustomVideoView then subscribes this view to ready,
 * progress and play-state callbacks. Button clicks are published as signals instead of acting on
 * the video, while seek-bar drags pause, seek and resume the video directly. User interaction
 * restarts a four-second timer that hides the overlay.
 */
package com.elretor.destinations.content.overlays;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.content.delegates.IPlayable;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.factories.ViewFactory;

import javax.inject.Inject;

/**
 * Class to combine the various video controls.  Emits signals for the
 * play/pause clicked and fullscreen toggle clicked states.
 */
public class CustomVideoControls extends FrameLayout implements SeekBar.OnSeekBarChangeListener,
		CustomVideoView.OnPlayStateChangeListener, CustomVideoView.OnProgressListener,
		CustomVideoView.OnReadyListener {
	public enum FullscreenState {
		YES,
		NO
	}

	@Inject
	SignalFactory _signalFactory;
	@Inject
	ViewFactory _viewFactory;

	protected CustomVideoView _videoView;
	private final SignalFactory.SignalImpl<IPlayable.PlayState> _togglePlayClickedSignal;
	private final SignalFactory.SignalImpl<Void> _fullscreenClickedSignal;

	private final ImageView _togglePlayButton;
	private final ImageView _fullscreenButton;
	private final SeekBar _seekBar;

	/**
	 * Records whether playback was running when a drag began, so only then does the end of the
	 * drag resume it.
	 */
	private boolean _wasPlaying;
	/**
	 * Progress to restore once the video is ready; onReady applies it after the seek bar's max is
	 * known.
	 */
	private int _seekToWhenReady = 0;

	/**
	 * Uses INVISIBLE rather than GONE, so the hidden overlay keeps its layout space.
	 */
	private Runnable _hideControlsRunnable = new Runnable() {
		@Override
		public void run() {
			setVisibility(INVISIBLE);
		}
	};

	public CustomVideoControls( Context context, AttributeSet attr ) {
		super( context, attr );

		// Must come before the next lines, which dereference the injected factories.
		MainApplication.getApplication().getApplicationGraph().inject( this );

		_togglePlayClickedSignal = _signalFactory.createSignal();
		_fullscreenClickedSignal = _signalFactory.createSignal();

		// Inflation must precede the findViewById lookups below, which need the inflated children.
		_viewFactory.inflateVideoControls( getContext(), this );

		_togglePlayButton = (ImageView)dpsFindViewById( R.id.buttonTogglePlay );
		_togglePlayButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				// Clicks before a video view is attached do nothing, not even restart the hide
				// timer.
				if( _videoView != null ) {
					// The signal carries the requested state, the opposite of the current one: a
					// playing video yields PAUSED, any other yields PLAYING.
					if( _videoView.isPlaying() ) {
						_togglePlayClickedSignal.dispatch( IPlayable.PlayState.PAUSED );
					}
					else {
						_togglePlayClickedSignal.dispatch( IPlayable.PlayState.PLAYING );
					}

					setHideTimerEnabled( true );
				}
			}
		} );

		_fullscreenButton = (ImageView)dpsFindViewById( R.id.buttonFullscreen );
		_fullscreenButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick( View v ) {
				_fullscreenClickedSignal.dispatch( null );
				setHideTimerEnabled( true );
			}
		} );

		_seekBar = (SeekBar)dpsFindViewById( R.id.seekBar );
		_seekBar.setOnSeekBarChangeListener( this );
	}

	public void setCustomVideoView( CustomVideoView videoView ) {
		// Detaching from the previous view first keeps only one video view calling back into this
		// overlay.
		if( _videoView != null ) {
			_videoView.removeOnReadyListener( this );
			_videoView.removeOnProgressListener( this );
			_videoView.removeOnPlayStateChangeListener( this );
		}

		_videoView = videoView;
		_videoView.addOnReadyListener( this );
		_videoView.addOnProgressListener( this );
		_videoView.addOnPlayStateChangeListener( this );
	}

	public int getSeekBarProgress() {
		return _seekBar.getProgress();
	}

	public void setSeekBarProgress( int progress ) {
		// Stored as well as shown because onReady resets progress to this value after setting the
		// max; a restored 3000 survives a later ready callback.
		_seekToWhenReady = progress;
		_seekBar.setProgress( progress );
	}

	public void setHideTimerEnabled( boolean enable ) {
		// While the overlay is not VISIBLE, calls neither schedule nor cancel a hide.
		if( getVisibility() == View.VISIBLE ) {
			if( enable ) {
				// Removing first restarts instead of stacking the countdown: clicks at 0 s and 3 s
				// hide the overlay at 7 s, not 4 s.
				removeCallbacks( _hideControlsRunnable );
				postDelayed( _hideControlsRunnable, 4000 );
			}
			else {
				removeCallbacks( _hideControlsRunnable );
			}
		}
	}

	void setFullscreenState( FullscreenState state ) {
		if( state == null ) {
			throw new IllegalArgumentException( "State must be non-null!" );
		}

		if( state == FullscreenState.YES ) {
			// YES shows the collapse icon, NO the expand icon.
			_fullscreenButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_video_collapse ) );
		}
		else {
			_fullscreenButton.setImageDrawable( getResources().getDrawable( R.drawable.ic_video_expand ) );
		}
	}

	Signal<IPlayable.PlayState> getTogglePlayClickedSignal() {
		return _togglePlayClickedSignal;
	}

	Signal<Void> getFullscreenClickedSignal() {
		return _fullscreenClickedSignal;
	}

	public View dpsFindViewById( int id ) {
		return findViewById( id );
	}

	@Override
	public void onReady() {
		if( _videoView != null ) {
			// The max is the video's duration, so seek-bar progress and seekTo use the same units
			// as getDuration.
			_seekBar.setMax( _videoView.getDuration() );
			_seekBar.setProgress( _seekToWhenReady );
		}
	}

	@Override
	public void onProgress( int progress ) {
		_seekBar.setProgress( progress );
	}

	@Override
	public void onPlayStateChange( CustomVideoView.OnPlayStateChangeListener.Playing playing ) {
		Resources resources = getResources();
		// Playing shows the pause icon; any other value shows the play icon.
		if( playing == CustomVideoView.OnPlayStateChangeListener.Playing.YES ) {
			_togglePlayButton.setImageDrawable( resources.getDrawable( R.drawable.ic_media_pause ) );
		}
		else {
			_togglePlayButton.setImageDrawable( resources.getDrawable( R.drawable.ic_media_play ) );
		}
	}

	// SeekBar listener methods
	@Override
	public void onProgressChanged( SeekBar seekBar, int progress, boolean fromUser ) {
		// Only user changes seek, so the setProgress calls from onProgress and onReady do not loop
		// back into the video; each drag step seeks and restarts the hide timer.
		if( _videoView != null && fromUser ) {
			_videoView.seekTo( _seekBar.getProgress(), true );
			setHideTimerEnabled( true );
		}
	}

	@Override
	public void onStartTrackingTouch( SeekBar seekBar ) {
		if( _videoView != null ) {
			// A drag that starts while not PLAYING leaves the flag false, so the video stays
			// paused afterwards.
			if( _videoView.getState() == CustomVideoView.State.PLAYING ) {
				_wasPlaying = true;
			}
			// Pausing during the drag stops onProgress updates from moving the thumb under the
			// finger.
			_videoView.pause();
		}
	}

	@Override
	public void onStopTrackingTouch( SeekBar seekBar ) {
		if( _videoView != null ) {
			if( _wasPlaying ) {
				_videoView.play();
			}
			// Cleared after every drag so the next drag starts from not-playing.
			_wasPlaying = false;
		}
	}

}
