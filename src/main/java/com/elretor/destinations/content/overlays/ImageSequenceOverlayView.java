/*
 * Displays one frame at a time from the overlay's assets, stretched over the view. Taps,
 * horizontal drags and a timed playback loop all move _currentFrame and then call requestFrame,
 * which starts at most one background decode. onFrameDecoded swaps the result in on the UI thread
 * and calls requestFrame again, so a frame chosen during a decode is still shown. The lifecycle
 * delegate calls load when the overlay is near or in view and unload when it is farther away.
 * Unload frees both bitmaps and marks the overlay not ready until a frame is shown again.
 */
package com.elretor.destinations.content.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.Asset;
import com.elretor.destinations.articlemodel.ImageSequenceOverlay;
import com.elretor.destinations.articlemodel.OnEventOverlayBinding;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.OverlayAction;
import com.elretor.destinations.articlemodel.PauseOverlayAction;
import com.elretor.destinations.articlemodel.ResetOverlayAction;
import com.elretor.destinations.articlemodel.StartOverlayAction;
import com.elretor.destinations.articlemodel.StopOverlayAction;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.content.overlays.binding.IOverlayActionTarget;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.BitmapUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/**
 * A flip-book of images ("360" overlay). A tap shows the next frame, a horizontal drag scrubs
 * through the frames, and playback runs at the overlay's frame rate when started automatically or
 * by an action. Frames are decoded one at a time on a background thread into a reused bitmap, and
 * only while the overlay is near or in view.
 */
public class ImageSequenceOverlayView extends View implements IOverlayView, HasOnGestureListener, IOverlayActionTarget {

    /**
     * Injected in the constructor through the application graph, before the lifecycle delegate
     * reads _executor and _signalFactory.
     */
    @Inject SignalFactory _signalFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject BackgroundExecutor _executor;

    private final DynamicContentContext _contentContext;
    private final ImageSequenceOverlay _overlay;
    private final BitmapUtils _bitmapUtils;
    /**
     * Assets with a non-null uri, in display order after the optional reverse; every frame index
     * in this class refers to this list.
     */
    private final List<Asset> _frames;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Bytes reported by getMemoryEstimate while near or in view; fixed at construction.
     */
    private final int _memoryEstimate;

    /** Frame on screen, and the spare bitmap the next frame is decoded into. UI thread only. */
    private Bitmap _frontBitmap = null;
    private Bitmap _backBitmap = null;
    /**
     * Index of the frame held in _frontBitmap, or -1 when none is shown, so after unload the
     * current frame is decoded again.
     */
    private int _shownFrame = -1;
    /**
     * Frame that the user or playback wants; kept across unload, so a reload shows the same frame.
     */
    private int _currentFrame = 0;
    /**
     * Set between load and unload; a decode that ends while this is clear throws its bitmap away.
     */
    private boolean _loaded = false;
    /**
     * True while a decode is in flight, which keeps decodes to one at a time.
     */
    private boolean _decoding = false;
    private final Rect _drawRect = new Rect();

    private boolean _playing = false;
    /**
     * Per playback run; startPlayback resets both this flag and _loopsDone.
     */
    private boolean _playOnceToEnd = false;
    private int _loopsDone = 0;
    /**
     * Drag distance not yet turned into frame steps; the remainder carries into the next doScroll
     * call and is cleared on each touch down.
     */
    private float _scrubDistance = 0f;

    private final Runnable _playbackStep = new Runnable() {
        @Override
        public void run() {
            // A step that was posted before stopPlayback cleared the flag does nothing.
            if (_playing) {
                stepPlayback();
            }
        }
    };

    /**
     * Taps and drags both stop playback before changing frame, and neither rewinds.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            _scrubDistance = 0f;
            // Claims the touch only when tapping or swiping is enabled.
            return _overlay.tapEnabled || _overlay.swipeEnabled;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!_overlay.tapEnabled) {
                return false;
            }
            // Playback stops on the current frame, then the tap moves one frame on.
            stopPlayback(false);
            stepFrame(1);
            return true;
        }

        @Override
        public OnGestureListener.ScrollDescriptor canScroll(OnGestureListener.Vector2D distance) {
            // Declines when swiping is disabled, when there are fewer than two frames to scrub, or
            // when the drag is more vertical than horizontal.
            if (!_overlay.swipeEnabled || _frames.size() < 2 || Math.abs(distance.x) < Math.abs(distance.y)) {
                return null;
            }
            OnGestureListener.ScrollDescriptor descriptor = new OnGestureListener.ScrollDescriptor();
            descriptor.delta = new OnGestureListener.Vector2D(distance);
            // Only the horizontal part is marked consumed, leaving the vertical part to the
            // surrounding scroll.
            descriptor.consumed = new OnGestureListener.Vector2D(distance.x, 0);
            return descriptor;
        }

        @Override
        public OnGestureListener.Vector2D doScroll(OnGestureListener.Vector2D rawDelta, OnGestureListener.Vector2D scrollExtent, OnGestureListener.ScrollDescriptor status) {
            // Scrubbing stops playback on the current frame.
            stopPlayback(false);
            _scrubDistance += rawDelta.x;
            // One frame per slice of the width, so one full drag across turns the sequence once.
            float step = Math.max(10f, (float) getWidth() / _frames.size());
            // Example: a width of 1000 with 36 frames gives a step of about 27.8 px, so a 60 px
            // drag moves two frames forward and carries about 4.4 px into the next call. The 10 px
            // floor stops a narrow view with many frames from stepping on every pixel. The sign of
            // the accumulated distance sets the direction.
            while (Math.abs(_scrubDistance) >= step) {
                int direction = _scrubDistance > 0 ? 1 : -1;
                _scrubDistance -= direction * step;
                stepFrame(direction);
            }
            // The whole delta is returned unchanged.
            return rawDelta;
        }
    };

    public ImageSequenceOverlayView(CollectionContext context,
                                    DynamicContentContext contentContext,
                                    ImageSequenceOverlay overlay,
                                    BitmapUtils bitmapUtils) {
        // The view is created on the collection context's activity.
        super(context.getActivity());
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _overlay = overlay;
        _bitmapUtils = bitmapUtils;
        _frames = new ArrayList<Asset>();
        // A null asset list, null assets and assets without a uri are skipped, so _frames may be
        // empty.
        if (overlay.assets != null) {
            for (Asset asset : overlay.assets) {
                if (asset != null && asset.uri != null) {
                    _frames.add(asset);
                }
            }
        }
        if (overlay.reverseImageOrder) {
            Collections.reverse(_frames);
        }

        if (overlay.contentDescriptionForAutomation != null) {
            setContentDescription(overlay.contentDescriptionForAutomation);
        }

        // Two bitmaps of the frame size are held while loaded.
        Asset first = _frames.isEmpty() ? null : _frames.get(0);
        // Zero when there are no frames or the first frame has no declared size; the first frame's
        // size stands for all frames.
        _memoryEstimate = first == null || first.size == null ? 0
                : 2 * _bitmapUtils.getEstimatedBitmapSizeInBytes(first.size.width, first.size.height);

        // Near and in view both load, and every farther state unloads, matching getMemoryEstimate.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(),
                overlay.autoStart, overlay.autoStartDelay, context, _executor, _signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                load();
            }

            @Override
            public void onNear(int priority, WindowLocation location) {
                super.onNear(priority, location);
                load();
            }

            @Override
            public void onFar(int priority, WindowLocation location) {
                super.onFar(priority, location);
                unload();
            }

            @Override
            public void onOutside() {
                super.onOutside();
                unload();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                unload();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Posted because playback state and the bitmaps are only touched on the UI thread;
                // unfocus rewinds to the first frame.
                postOnUi(new Runnable() {
                    @Override
                    public void run() {
                        stopPlayback(true);
                    }
                });
            }

            @Override
            public void onAutoStart() {
                postOnUi(new Runnable() {
                    @Override
                    public void run() {
                        // Plays once to the last frame only when the overlay stops at the last
                        // frame and loopCount is 0; in every other case stepPlayback follows the
                        // loop count.
                        startPlayback(_overlay.autoPlayStopAtLast && _overlay.loopCount == 0);
                    }
                });
            }
        };

        // With no frames there is nothing to decode, so the overlay is ready at once; unload
        // leaves that state unchanged for the same reason.
        if (_frames.isEmpty()) {
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Frames
    // ---------------------------------------------------------------------------------------------

    private void postOnUi(Runnable runnable) {
        // Used for every hand-off back from the executor and from lifecycle callbacks.
        _threadUtils.runOnUiThread(runnable);
    }

    private void load() {
        // The flag is set first, so the result of the decode requested here is kept.
        _loaded = true;
        requestFrame();
    }

    private void unload() {
        _loaded = false;
        // Stops playback without rewinding, so _currentFrame is kept for the next load.
        stopPlayback(false);
        if (_frontBitmap != null) {
            _frontBitmap.recycle();
            _frontBitmap = null;
        }
        // While a decode runs, the spare bitmap has been lent to it and _backBitmap is null;
        // onFrameDecoded recycles the lent bitmap.
        if (_backBitmap != null && !_decoding) {
            _backBitmap.recycle();
            _backBitmap = null;
        }
        // Reset so that the next load decodes the current frame again.
        _shownFrame = -1;
        if (!_frames.isEmpty()) {
            // Not ready until a frame has been decoded after the next load.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
        }
        invalidate();
    }

    /**
     * Moves by {@code delta} frames, wrapping when the sequence is circular and stopping at the ends
     * otherwise.
     */
    private void stepFrame(int delta) {
        int count = _frames.size();
        if (count == 0) {
            return;
        }
        int next = _currentFrame + delta;
        // Out of range: a non-circular sequence stays on its end frame. A circular one wraps; for
        // example, count 5 and next -1 give ((-1 % 5) + 5) % 5 = 4.
        if (next < 0 || next >= count) {
            if (!_overlay.circularViewEnabled) {
                return;
            }
            next = ((next % count) + count) % count;
        }
        _currentFrame = next;
        requestFrame();
    }

    /**
     * Decodes the current frame unless it is shown already. A decode in flight picks up the newest
     * frame when it finishes.
     */
    private void requestFrame() {
        // Does nothing while unloaded, while a decode runs (its completion calls back here), or
        // when the wanted frame is already on screen.
        if (!_loaded || _decoding || _frames.isEmpty() || _currentFrame == _shownFrame) {
            return;
        }
        _decoding = true;
        // The frame index and path are read on the UI thread; the worker sees only these values
        // and the lent bitmap.
        final int frame = _currentFrame;
        final String path = _frames.get(frame).uri.getPath();
        final Bitmap reuse = _backBitmap;
        // The spare is lent to the decode, and _backBitmap stays null until the decode returns.
        _backBitmap = null;
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap decoded = null;
                try {
                    try {
                        // Decodes into the spare bitmap when one was lent.
                        decoded = BitmapFactory.decodeFile(path, _bitmapUtils.createOptionsToRecycle(reuse, 1));
                    } catch (IllegalArgumentException e) {
                        // The spare bitmap does not fit this frame; decode into a new one.
                        decoded = BitmapFactory.decodeFile(path, _bitmapUtils.createOptionsToRecycle(null, 1));
                    }
                } catch (OutOfMemoryError e) {
                    // Out of memory leaves decoded null, which the UI thread then handles as a
                    // failed decode.
                    DpsLog.w(DpsLogCategory.OVERLAYS, "Out of memory decoding frame %d of %s", frame, _overlay.id);
                }
                final Bitmap result = decoded;
                // The result is handed back on the UI thread, where all bitmap fields are read and
                // written.
                postOnUi(new Runnable() {
                    @Override
                    public void run() {
                        onFrameDecoded(frame, result, reuse);
                    }
                });
            }
        });
    }

    private void onFrameDecoded(int frame, Bitmap bitmap, Bitmap reuse) {
        _decoding = false;
        // The lent spare is recycled unless the decoder reused it for the result.
        if (reuse != null && reuse != bitmap) {
            reuse.recycle();
        }
        // Unloaded during the decode: the result is discarded and no new decode starts.
        if (!_loaded) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }
        if (bitmap == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "Could not decode frame %d of %s", frame, _overlay.id);
            // A failed frame that is still the wanted one is not retried, so a frame that cannot
            // be decoded does not start a decode loop; otherwise the newer wanted frame is
            // requested below.
            if (frame == _currentFrame) {
                return;
            }
        } else {
            // The old front becomes the spare for the next decode.
            _backBitmap = _frontBitmap;
            _frontBitmap = bitmap;
            _shownFrame = frame;
            // Every successful decode marks the overlay fully ready.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            invalidate();
        }
        // Catches up when _currentFrame moved while this decode ran.
        requestFrame();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Without a live front bitmap nothing is drawn and the view stays empty.
        if (_frontBitmap != null && !_frontBitmap.isRecycled()) {
            _drawRect.set(0, 0, getWidth(), getHeight());
            // A null source rect draws the whole bitmap scaled into the view bounds, without
            // keeping its aspect ratio.
            canvas.drawBitmap(_frontBitmap, null, _drawRect, null);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Playback
    // ---------------------------------------------------------------------------------------------

    private long frameIntervalMs() {
        // Example: 24 fps gives round(41.67) = 42 ms. Rates above 2000 fps are held at 1 ms, and a
        // rate that is not positive falls back to 62 ms.
        return _overlay.framesPerSecond > 0 ? Math.max(1L, Math.round(1000.0 / _overlay.framesPerSecond)) : 62L;
    }

    /**
     * @param playOnceToEnd stop on the last frame instead of following the overlay's loop count
     */
    private void startPlayback(boolean playOnceToEnd) {
        // Fewer than two frames leave nothing to animate.
        if (_frames.size() < 2) {
            return;
        }
        _playing = true;
        _playOnceToEnd = playOnceToEnd;
        _loopsDone = 0;
        // The first step runs after one interval, so the current frame is held for one interval
        // first.
        _threadUtils.postOnUiThread(_playbackStep, frameIntervalMs(), true);
    }

    private void stopPlayback(boolean rewind) {
        _playing = false;
        // The queued step is removed as well as the flag cleared.
        _threadUtils.removeUiThreadRunnable(_playbackStep);
        // Rewinding only requests a decode when frame 0 is not already current.
        if (rewind && _currentFrame != 0) {
            _currentFrame = 0;
            requestFrame();
        }
    }

    /**
     * Playback always wraps at the end; a pass over the last frame counts one loop. With a loop
     * count (0 = forever) reached, it stops on the last frame when the overlay says so and on the
     * first frame otherwise.
     */
    private void stepPlayback() {
        int last = _frames.size() - 1;
        // Example: 3 frames with loop count 2 show 0, 1, 2 (loop 1, back to 0), then 1, 2 (loop 2,
        // finished). Starting on the last frame counts a loop at once.
        if (_currentFrame >= last) {
            _loopsDone++;
            boolean finished = _playOnceToEnd || (_overlay.loopCount > 0 && _loopsDone >= _overlay.loopCount);
            if (finished) {
                // Rewinds to frame 0 unless the run plays once to the end or the overlay stops at
                // the last frame.
                stopPlayback(!(_playOnceToEnd || _overlay.autoPlayStopAtLast));
                return;
            }
            _currentFrame = 0;
        } else {
            _currentFrame++;
        }
        // While a decode is running this frame may never reach the screen; requestFrame later
        // shows the newest frame.
        requestFrame();
        // Each step schedules the next one, so stopping only has to remove the pending step.
        _threadUtils.postOnUiThread(_playbackStep, frameIntervalMs(), true);
    }

    /**
     * Start plays (once to the end when asked), Pause holds the frame, Stop and Reset go back to
     * the first frame.
     */
    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate executionDelegate,
                              OnEventOverlayBinding.Type event) {
        // All branches run on the UI thread, and the delegate is told done after each branch,
        // unhandled actions included.
        postOnUi(new Runnable() {
            @Override
            public void run() {
                if (action instanceof StartOverlayAction) {
                    // stopAtEnd means playing once to the last frame.
                    startPlayback(((StartOverlayAction) action).stopAtEnd);
                } else if (action instanceof PauseOverlayAction) {
                    stopPlayback(false);
                } else if (action instanceof StopOverlayAction || action instanceof ResetOverlayAction) {
                    stopPlayback(true);
                } else {
                    DpsLog.w(DpsLogCategory.OVERLAYS, "Unhandled action %s", action);
                }
                executionDelegate.done();
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // IOverlayView
    // ---------------------------------------------------------------------------------------------

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Always reports success.
        setLayerType(layerType, null);
        return true;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // IN_VIEW and NEAR are the states in which frames are loaded.
        switch (state) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
            default:
                return 0;
        }
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches arrive through the gesture listener.
        return false;
    }
}
