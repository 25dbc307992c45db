/*
 * Shows one video overlay as a FrameLayout, playing it either inline through a CustomVideoView or
 * by handing its view model to a fullscreen activity. Outside callers and the lifecycle delegate
 * drive playback through _playDelegate, whose overrides update the delegate's own state and then
 * post the matching private play, pause, release or reset method to the UI thread. Video view
 * callbacks, control signals and view-model signals all feed back into _playDelegate, so inline
 * and fullscreen players stay in step through the shared view model. The fields
 * _hasPlayedSinceLastReset, _currentExecutionDelegate and _listeningToViewModel carry state
 * between these paths. Injection has to run in the constructor before initView and before the
 * lifecycle delegate is built.
 */
package com.elretor.destinations.content.overlays;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.OverlayTracker;
import com.elretor.destinations.analytics.VideoOverlayTracker;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.OnEventOverlayBinding;
import com.elretor.destinations.articlemodel.OverlayAction;
import com.elretor.destinations.articlemodel.PauseOverlayAction;
import com.elretor.destinations.articlemodel.StartOverlayAction;
import com.elretor.destinations.articlemodel.StopOverlayAction;
import com.elretor.destinations.articlemodel.VideoOverlay;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.collectionview.gesture.HasOnDoubleTapListener;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.collectionview.model.AbstractContentViewModel;
import com.elretor.destinations.collectionview.model.VideoOverlayViewModel;
import com.elretor.destinations.content.IPlayableContent;
import com.elretor.destinations.content.MediaPlaybackManager;
import com.elretor.destinations.content.delegates.ContentPlayDelegate;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.content.delegates.IPlayable;
import com.elretor.destinations.content.overlays.binding.IOverlayActionTarget;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import javax.inject.Inject;

public class VideoOverlayView extends FrameLayout implements HasOnDoubleTapListener, HasOnGestureListener, IPlayableContent,
    CustomVideoView.OnErrorListener, CustomVideoView.OnFinishedListener, CustomVideoView.OnPlayStateChangeListener,
    CustomVideoView.OnReadyListener, IOverlayView, IOverlayActionTarget {

  /**
   * Package-visible so the injection adapter can assign them; they are filled by the inject call
   * in the constructor.
   */
  @Inject BackgroundExecutor _executor;
  @Inject MediaPlaybackManager _mediaManager;
  @Inject ThreadUtils _threadUtils;
  @Inject ViewFactory _viewFactory;

  private final CollectionContext _collectionContext;
  private final DynamicContentContext _contentContext;
  private final VideoOverlayViewModel _videoViewModel;
  private final VideoOverlayTracker _tracker;
  private final ContentPlayDelegate _playDelegate;
  private final OverlayLifecycleDelegate _lifecycleDelegate;

  private CustomVideoView _videoView = null;
  private CustomVideoControls _videoControls = null;
  private View _videoContainer = null;
  private boolean _listeningToViewModel = false;
  /**
   * Delegate of the start action now being carried out; it is finished in onFinishedPlaying and
   * cancelled by play, reset, onError or a newer start action.
   */
  private IOverlayActionTarget.ExecutionDelegate _currentExecutionDelegate = null;
  /**
   * Set by play and cleared by reset; onReady restores the stored seek time only while it is
   * false, and single taps only toggle inline playback or controls once it is true.
   */
  private boolean _hasPlayedSinceLastReset = false;
  /**
   * True only while launchFullScreenActivity runs; release checks it to skip stop tracking while
   * the flag is set.
   */
  private boolean _launchingFullScreen = false;

  public VideoOverlayView(CollectionContext collectionContext, DynamicContentContext contentContext, VideoOverlayViewModel
      viewModel, SignalFactory signalFactory) {
    super(collectionContext.getActivity());

    _collectionContext = collectionContext;
    _contentContext = contentContext;
    _videoViewModel = viewModel;

    // Must come before initView, which uses _viewFactory, and before the lifecycle delegate, which
    // receives _executor.
    MainApplication.getApplication().getApplicationGraph().inject(this);
    _tracker = (VideoOverlayTracker) _videoViewModel.getTracker();

    initView();

    if (_videoViewModel.model.contentDescriptionForAutomation != null) {
      setContentDescription(_videoViewModel.model.contentDescriptionForAutomation);
    }

    _playDelegate = new ContentPlayDelegate(this) {
      @Override
      public boolean play() {
        // A non-inline video still goes on to play when super.play reports no change, so another
        // tap can launch the fullscreen activity again.
        if (super.play() || !_videoViewModel.model.playInContext) {
          _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              VideoOverlayView.this.play();
            }
          });

          return true;
        }

        return false;
      }

      @Override
      public boolean pause() {
        if (super.pause()) {
          _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              VideoOverlayView.this.pause();
            }
          });

          return true;
        }

        return false;
      }

      @Override
      public void release() {
        super.release();
        // Unlike the others, release always posts, whatever super.release did.
        _threadUtils.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            VideoOverlayView.this.release();
          }
        });
      }

      @Override
      public boolean reset() {
        if (super.reset()) {
          _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              VideoOverlayView.this.reset();
            }
          });
          
          return true;
        }

        return false;
      }

      @Override
      public boolean changeVolume(float percent) {
        // Only returns the base result; volume is not passed on to the video view here.
        if (!super.changeVolume(percent)) {
          return false;
        }

        return true;
      }
    };

    // prepare is called from both onNear and onInView; onUnfocus resets before unloading, so the
    // video is rewound and hidden when focus is lost.
    _lifecycleDelegate = new OverlayLifecycleDelegate(this, _collectionContext.getOverlayBindingActionService(),
        _videoViewModel.model.autoStart, _videoViewModel.model.autoStartDelay, _collectionContext, _executor,
        signalFactory) {

      @Override
      public void onNear(int frameLevel, WindowLocation windowLocation) {
        super.onNear(frameLevel, windowLocation);

        VideoOverlayView.this.prepare();
      }

      @Override
      public void onInView() {
        super.onInView();

        // Tracks a view only when the lifecycle state actually changed, so repeated onInView calls
        // in the same state count once.
        if (_prevState != _state) {
          VideoOverlayView.this._tracker.trackView();
        }

        VideoOverlayView.this.prepare();
      }

      @Override
      public void onAutoStart() {
        // true marks this start as automatic; a manual play tracks trackStart(false) later in
        // play().
        VideoOverlayView.this._tracker.trackStart(true);
        VideoOverlayView.this.getPlayDelegate().play();
      }

      @Override
      public void onExitFar() {
        super.onExitFar();

        VideoOverlayView.this.unload();
      }

      @Override
      public void onUnfocus() {
        super.onUnfocus();

        VideoOverlayView.this._playDelegate.reset();
        VideoOverlayView.this.unload();
      }

      @Override
      public IContentLifecycle.ReadyState getReadyState() {
        return IContentLifecycle.ReadyState.FULL;
      }

      @Override
      public boolean addVisibilityBlocker(Object blocker) {
        // A playing video refuses visibility blockers, so returning false keeps it from being
        // hidden.
        if (VideoOverlayView.this._playDelegate.getPlayState() == IPlayable.PlayState.PLAYING) {
          return false;
        }

        return super.addVisibilityBlocker(blocker);
      }
    };

    // Picks up playback that is already running in the view model, for example state kept from the
    // fullscreen player.
    if (_videoViewModel.isPlaying()) {
      _playDelegate.play();
    }
  }

  private void initView() {
    // Without bounds for the current orientation nothing is inflated, and the video view, controls
    // and container stay null.
    if (_videoViewModel.model.bounds == null) {
      DpsLog.e(DpsLogCategory.OVERLAYS, "VideoOverlayView: called for non-existent orientation");
      return;
    }

    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(_videoViewModel.model.bounds.width(),
        _videoViewModel.model.bounds.height());
    this.setLayoutParams(lp);

    _viewFactory.inflateVideoOverlayView(getContext(), this);

    _videoControls = (CustomVideoControls) dpsFindViewById(R.id.videoControls);

    // Only inline videos get a video view and listeners; otherwise _videoView stays null and
    // playback goes through the fullscreen activity.
    if (_videoViewModel.model.playInContext) {
      _videoView = (CustomVideoView) dpsFindViewById(R.id.videoView);
      _videoView.setDataUri(_videoViewModel.model.uri);
      _videoView.addOnFinishedListener(this);
      _videoView.addOnReadyListener(this);
      _videoView.addOnErrorListener(this);
      _videoView.addOnPlayStateChangeListener(this);
      _videoView.setSize(new Dimension(_videoViewModel.model.bounds.width(), _videoViewModel.model.bounds.height()));

      _videoControls.setCustomVideoView(_videoView);
      _videoControls.getTogglePlayClickedSignal().add(_togglePlayClickedHandler);
      _videoControls.getFullscreenClickedSignal().add(_fullScreenClickedHandler);

      // Creating a media player claims media focus for this overlay through
      // _creatingMediaPlayerHandler.
      _videoView.getCreatingMediaPlayerSignal().add(_creatingMediaPlayerHandler);
    }
    _videoContainer = dpsFindViewById(R.id.videoContainer);
    // The container and controls stay hidden until playVideo shows the container or a tap shows
    // the controls.
    _videoContainer.setVisibility(INVISIBLE);
    _videoControls.setVisibility(INVISIBLE);

  }

  public View dpsFindViewById(int id) {
    return this.findViewById(id);
  }

  private void prepare() {
    // The flag stops the handlers being added twice when onNear and then onInView both call
    // prepare.
    if (_videoViewModel.model.playInContext && !_listeningToViewModel) {
      _videoViewModel.getSeekTimeChangedSignal().add(_seekChangedHandler);
      _videoViewModel.getIsPlayingChangedSignal().add(_isPlayingChangedHandler);
      _listeningToViewModel = true;
    }
  }

  public void unload() {
    if (_videoViewModel.model.playInContext) {
      // Closes the video view on every call; the flag check keeps the handler removal from running
      // twice.
      _videoView.close();
      if (_listeningToViewModel) {
        _videoViewModel.getSeekTimeChangedSignal().remove(_seekChangedHandler);
        _videoViewModel.getIsPlayingChangedSignal().remove(_isPlayingChangedHandler);
        _listeningToViewModel = false;
      }
    }
  }

  @Override
  public View getView() {
    return this;
  }

  @Override
  public boolean setLayerType(int layerType) {
    return false;
  }

  @Override
  public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
    return 0;
  }

  //region playback control
  private void play() {
    // Play requests that arrive while the overlay is not IN_VIEW are dropped without starting
    // anything.
    if (_lifecycleDelegate.getLifecycleState() != IContentLifecycle.LifecycleState.IN_VIEW) {
      return;
    }

    _tracker.trackStart(false);
    if (_currentExecutionDelegate != null) {
      _currentExecutionDelegate.cancel();
      _currentExecutionDelegate = null;
    }

    _hasPlayedSinceLastReset = true;
    // Tells the lifecycle delegate playback was started by hand.
    _lifecycleDelegate.manuallyStart();

    if (_videoViewModel.model.playInContext) {
      playVideo();
    } else {
      launchFullScreenActivity();
    }
  }

  private void launchFullScreenActivity() {
    // Autoplay in fullscreen if the prepared inline video is playing,
    // or always when the video is not played inline.
    boolean playFullScreen = _videoViewModel.isPlaying();
    // Worked cases: inline and prepared and PLAYING gives true; inline and prepared but paused
    // gives false; inline but unprepared keeps the view model's isPlaying; not inline always gives
    // true.
    if (_videoViewModel.model.playInContext) {
      if (_videoView.isPrepared()) {
        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
          playFullScreen = true;
        } else {
          playFullScreen = false;
        }
      }
      _videoView.pause();
    } else {
      playFullScreen = true;
    }
    _launchingFullScreen = true;
    // Clears media focus so the inline overlay no longer holds it while the fullscreen activity
    // plays.
    _mediaManager.setFocusContent(null, null);
    // DispatchChange.NO stores playing and seek time without firing the view-model signals, so
    // this view's own handlers do not react to its own hand-off.
    _videoViewModel.setPlaying(playFullScreen, _videoView, AbstractContentViewModel.DispatchChange.NO);
    _videoViewModel.setSeekTime(_videoControls.getSeekBarProgress(), _videoView, AbstractContentViewModel.DispatchChange.NO);

    // Registers the view model with the media manager so the fullscreen activity works on this
    // same shared state.
    _mediaManager.setFullscreenVideoOverlay(_videoViewModel);

    Activity currentActivity = MainApplication.getCurrentActivity();
    Intent intent = new Intent(currentActivity, FullscreenVideoActivity.class);
    // REORDER_TO_FRONT brings an existing FullscreenVideoActivity forward instead of stacking a
    // new one.
    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    currentActivity.startActivity(intent);
    _launchingFullScreen = false;
  }

  private void playVideo() {
    _videoContainer.setVisibility(VISIBLE);
    // An UNPREPARED video is not tracked here; onReady tracks the start once it is ready and
    // playing. A PAUSED video counts as a resume, and any other prepared state counts as a new
    // start with its duration.
    if (_videoView.getState() != CustomVideoView.State.UNPREPARED) {
      if (_videoView.getState() == CustomVideoView.State.PAUSED) {
        _tracker.trackVideoResume(_videoView.getProgress());
      } else {
        _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
      }
    }

    _videoView.play();
  }

  private void pause() {
    if (_videoViewModel.model.playInContext) {
      _videoView.pause();
    }

    // Unlike the fullscreen hand-off, this dispatches. The isPlaying handler ignores it because
    // the sender is _videoView.
    _videoViewModel.setPlaying(false, _videoView, AbstractContentViewModel.DispatchChange.YES);
  }

  private void release() {
    if (_videoViewModel.model.playInContext) {

      // Stop is tracked only if the video was prepared and no fullscreen launch is under way; then
      // the player is unprepared either way.
      if (_videoView.getState() != CustomVideoView.State.UNPREPARED &&
          !_launchingFullScreen) {
        _tracker.trackVideoStop(_videoView.getProgress());
        _tracker.trackStop();
      }

      _videoView.unprepare();
    }
  }

  private void reset() {
    if (_currentExecutionDelegate != null) {
      _currentExecutionDelegate.cancel();
      _currentExecutionDelegate = null;
    }

    _hasPlayedSinceLastReset = false;

    if (_videoViewModel.model.playInContext) {
      // Stop is tracked only if the video was actually playing, then it is paused, rewound to 0
      // and hidden.
      if (_videoView.getState() == CustomVideoView.State.PLAYING) {
        _tracker.trackVideoStop(_videoView.getProgress());
        _tracker.trackStop();
      }
      _videoView.pause();
      _videoView.seekTo(0, false);
      _videoControls.setVisibility(INVISIBLE);
      _videoContainer.setVisibility(INVISIBLE);
    }

    _videoViewModel.reset();
  }
  //endregion

  @Override
  public void onFinishedPlaying() {
    // The stop is tracked before the play delegate reacts, then the final progress is stored as
    // the finished seek time. The toggle and seek handlers compare against that value.
    if (_videoViewModel.model.playInContext) {
      _tracker.trackVideoStop(_videoView.getProgress());
      _tracker.trackStop();
    }

    _videoViewModel.setFinishedSeekTime(_videoView.getProgress());

    // hideWhenFinishedPlaying rewinds and hides the video; otherwise it stays paused on its last
    // frame.
    if (_videoViewModel.model.hideWhenFinishedPlaying) {
      _playDelegate.reset();
    } else {
      _playDelegate.pause();
    }

    if (_currentExecutionDelegate != null) {
      // Completes the start action that began this playback.
      _currentExecutionDelegate.done();
      _currentExecutionDelegate = null;
    }
  }

  @Override
  public VideoOverlay getData() {
    return _videoViewModel.model;
  }

  @Override
  public DynamicContentContext getContentContext() {
    return _contentContext;
  }

  @Override
  public void onReady() {
    if (_videoViewModel.model.playInContext) {
      // Tracks the start that playVideo skipped while the video was still UNPREPARED.
      if (_videoView.getState() == CustomVideoView.State.READY && _videoView.isPlaying()) {
        _tracker.trackVideoStart(_videoView.getDuration(), _videoView.getProgress());
      }
    }

    // Restores the shared position only before the first play since reset. For example, a
    // view-model seek time of 12000 against progress 0 seeks to 12000.
    if (!_hasPlayedSinceLastReset && _videoViewModel.getSeekTime() != _videoView.getProgress()) {
      _videoView.seekTo(_videoViewModel.getSeekTime(), true);
    }
  }

  @Override
  public void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type triggeringEvent) {
    if (action instanceof StartOverlayAction) {
      // A start action is taken only for non-inline videos or inline videos that are not already
      // playing. Its delegate is kept and completed when playback finishes.
      if (!_videoViewModel.model.playInContext || !_videoView.isPlaying()) {
        if (_currentExecutionDelegate != null) {
          _currentExecutionDelegate.cancel();
        }
        _currentExecutionDelegate = delegate;

        // post defers the play to this view's message queue rather than running it inside the
        // action dispatch.
        post(new Runnable() {
          @Override
          public void run() {
            _playDelegate.play();
          }
        });
      }
    } else if (action instanceof PauseOverlayAction) {
      post(new Runnable() {
        @Override
        public void run() {
          _playDelegate.pause();
        }
      });

      // Pause and stop report done at once, before the posted call runs; other action types are
      // ignored and their delegate is never called.
      delegate.done();
    } else if (action instanceof StopOverlayAction) {
      post(new Runnable() {
        @Override
        public void run() {
          _playDelegate.reset();
        }
      });

      delegate.done();
    }
  }

  //region gesture listeners
  @Override
  public OnGestureListener getOnGestureListener() {
    return _gestureListener;
  }

  @Override
  public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
    return _gestureListener;
  }
  //endregion

  public OverlayTracker getTracker() {
    return _tracker;
  }

  @Override
  public void onError(MediaPlayer mp, int what, int extra) {
    DpsLog.e(DpsLogCategory.VIDEO, "An error occurred rendering video overlay (what=%d, extra=%d) (id = %s)", what, extra, _videoViewModel
        .model
        .id);

    if (_currentExecutionDelegate != null) {
      _currentExecutionDelegate.cancel();
      _currentExecutionDelegate = null;
    }

    // Unloading and rewinding only happen when pause actually changed the delegate's state.
    if (_playDelegate.pause()) {
      unload();
      _videoView.seekTo(0, false);
    }
  }

  @Override
  public OverlayLifecycleDelegate getLifecycleDelegate() {
    return _lifecycleDelegate;
  }

  @Override
  public IPlayable getPlayDelegate() {
    return _playDelegate;
  }

  @Override
  public void onPlayStateChange(CustomVideoView.OnPlayStateChangeListener.Playing playState) {
    if (_videoViewModel.model.playInContext) {
      // NO pauses the delegate, and the pause is tracked only while the video view still reports
      // PLAYING.
      if (playState == CustomVideoView.OnPlayStateChangeListener.Playing.NO) {
        _playDelegate.pause();

        if (_videoView.getState() == CustomVideoView.State.PLAYING) {
          _tracker.trackVideoPause(_videoView.getProgress());
        }
      } else {
        _playDelegate.play();
        _tracker.trackVideoResume(_videoView.getProgress());
      }
    }
  }

  //region event handlers
  private final Signal.Handler<IPlayable.PlayState> _togglePlayClickedHandler = new Signal.Handler<IPlayable.PlayState>() {
    @Override
    public void onDispatch(IPlayable.PlayState playing) {
      if (playing == IPlayable.PlayState.PLAYING) {
        // A toggle to play at the finished position first rewinds to 0, so a finished video
        // restarts from the beginning.
        if (_videoView.getProgress() == _videoViewModel.getFinishedSeekTime()) {
          _videoView.seekTo(0, true);
        }
        _playDelegate.play();
      } else if (playing == IPlayable.PlayState.PAUSED) {
        _playDelegate.pause();
      } else {
        // Only PLAYING and PAUSED are expected from the controls.
        throw new IllegalArgumentException("Unexpected play state: " + playing);
      }
    }
  };

  private final Signal.Handler<Void> _fullScreenClickedHandler = new Signal.Handler<Void>() {
    @Override
    public void onDispatch(Void data) {
      launchFullScreenActivity();
    }
  };

  private final Signal.Handler<CustomVideoView> _creatingMediaPlayerHandler = new Signal.Handler<CustomVideoView>() {
    @Override
    public void onDispatch(CustomVideoView data) {
      _mediaManager.setFocusContent(VideoOverlayView.this, _collectionContext.getFragment());
    }
  };

  private final Signal.Handler<CustomVideoView> _seekChangedHandler = new Signal.Handler<CustomVideoView>() {
    @Override
    public void onDispatch(CustomVideoView sender) {
      // Only changes from another sender, such as the fullscreen player, are handled; changes from
      // this view's own video are ignored.
      if (sender != _videoView) {
        // A seek to the finished position with hideWhenFinishedPlaying set resets the overlay
        // instead of seeking.
        if (_videoViewModel.getSeekTime() == _videoViewModel.getFinishedSeekTime() && _videoViewModel.model
            .hideWhenFinishedPlaying) {
          _playDelegate.reset();
        } else {
          // Handle seek from other slider.
          int seekTime = _videoViewModel.getSeekTime();
          _videoView.seekTo(seekTime, true);
          _videoControls.setSeekBarProgress(seekTime);
        }
      }
    }
  };

  private final Signal.Handler<Object> _isPlayingChangedHandler = new Signal.Handler<Object>() {
    @Override
    public void onDispatch(Object sender) {
      // Plays inline only when the view model says playing and the video is inline; every other
      // case pauses.
      if (sender != _videoView) {
        // Handle playback change from other slider for fullscreen.

        if (_videoViewModel.isPlaying() && _videoViewModel.model.playInContext) {
          _playDelegate.play();
        } else {
          _playDelegate.pause();
        }
      }
    }
  };
  //endregion

  //region GestureHandling
  private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
    @Override
    public boolean onDown(MotionEvent e) {
      // Holding a finger down stops the controls from auto-hiding; onUp turns the timer back on.
      if (_videoControls.getVisibility() == VISIBLE) {
        _videoControls.setHideTimerEnabled(false);
      }
      // Returning true on down lets the later tap callbacks be delivered.
      return true;
    }

    @Override
    public boolean onUp(MotionEvent e) {
      if (_videoControls.getVisibility() == VISIBLE) {
        _videoControls.setHideTimerEnabled(true);
      }
      return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
      // allowPause == false is only supported together with playInContext and autoStart;
      // taps on such videos are not handled.
      if (!_videoViewModel.model.allowPause) {
        // Field preconditions
        if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
          return false;
        }
        DpsLog.w(DpsLogCategory.VIDEO, "video properties invalid: allowPause == false preconditions not met");
      }

      // Before the first play since reset, or for non-inline videos, a tap plays, which for
      // non-inline videos launches fullscreen.
      if (_videoViewModel.model.playInContext && _hasPlayedSinceLastReset) {

        if (!_videoViewModel.model.allowPause) {
          if (_videoViewModel.model.playInContext && _videoViewModel.model.autoStart) {
            return false;
          }
          DpsLog.w(DpsLogCategory.VIDEO, "Video authoring is incorrect: video does not support allowPause == false");
        }

        // Without default controls a tap toggles play and pause; with them a tap toggles the
        // controls and restarts their hide timer.
        if (!_videoViewModel.model.showControlsByDefault) {
          if (_videoView.getState() == CustomVideoView.State.PLAYING) {
            _playDelegate.pause();
          } else {
            _playDelegate.play();
          }
        } else {
          _videoControls.setVisibility(_videoControls.getVisibility() == VISIBLE ? INVISIBLE : VISIBLE);
          if (_videoControls.getVisibility() == VISIBLE) {
            _videoControls.setHideTimerEnabled(true);
          }
        }
      } else {
        _playDelegate.play();
      }
      return true;
    }

  };
  //endregion

  @Override
  public void onWindowSystemUiVisibilityChanged(int visible) {
    // Applies only on API level 16 while the video plays and the fullscreen system UI flag is set.
    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN && _videoView != null && _videoView.isPlaying() && (visible & View
        .SYSTEM_UI_FLAG_FULLSCREEN) != 0) {
      // Invalidate after a delay to keep the video from freezing.
      postDelayed(new Runnable() {
        @Override
        public void run() {
          DpsLog.d(DpsLogCategory.ACTIVITY, "Invalidating video to prevent freezing.");
          _videoView.invalidate();
        }
      }, 400);
    }
  }
}
