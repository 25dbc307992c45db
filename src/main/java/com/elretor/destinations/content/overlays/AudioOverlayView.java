/*
 * Shows an audio overlay as a series of image frames that follows playback progress, and toggles
 * play or pause on a tap. The constructor reuses the media manager's playable when it matches this
 * article and overlay, or else creates one. It then builds a lifecycle delegate that turns
 * progress updates on while in view or near, and off (freeing bitmaps) when far or outside. Each
 * progress callback picks a frame and queues a decode on the executor. onDraw swaps the decoded
 * frame in and hands the old options back for the next decode. All frame buffer fields are shared
 * across threads under _swapLock.
 */
package com.elretor.destinations.content.overlays;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.elretor.destinations.articlemodel.Asset;
import com.elretor.destinations.articlemodel.AudioOverlay;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.articlemodel.OnEventOverlayBinding;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.OverlayAction;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.collectionview.gesture.HasOnDoubleTapListener;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.content.IPlayableContent;
import com.elretor.destinations.content.MediaPlaybackManager;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.content.delegates.IPlayable;
import com.elretor.destinations.content.overlays.binding.IOverlayActionTarget;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.BitmapUtils;
import com.elretor.destinations.utils.MediaUtils;
import com.elretor.destinations.utils.UiUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.List;

/**
 * Serves as its own gesture, overlay and action target; each interface method returns this view,
 * _lifecycle or _gestureListener, or forwards to _audioPlayable.
 */
public class AudioOverlayView extends View implements HasOnDoubleTapListener, HasOnGestureListener, IOverlayView, IOverlayActionTarget {

    //region show state

    private BitmapFactory.Options _currentOptions = null;
    /**
     * _current* is the frame being drawn and _next* the frame being decoded or waiting for the
     * swap in onDraw. _swapOptions holds the previous current options, offered to the next decode.
     * All of these are read and written under _swapLock.
     */
    private Asset _currentAsset = null;
    private BitmapFactory.Options _nextOptions = null;
    private Asset _nextAsset = null;
    private BitmapFactory.Options _swapOptions = null;
    /**
     * Guards the frame buffers and _pendingProgressUpdate across the UI thread, progress callbacks
     * and the executor's decode thread.
     */
    private final Object _swapLock = new Object();
    /**
     * Reused by onDraw as the destination rectangle so drawing allocates nothing.
     */
    private final Rect _canvasRect = new Rect();

    /**
     * Holds only the latest progress that arrived while a frame was still decoding or waiting for
     * its swap; onDraw replays it after swapping.
     */
    private PendingProgressUpdate _pendingProgressUpdate = null;
    private class PendingProgressUpdate {
        public boolean isPlaying;
        public int currentProgress;
        public int maxProgress;
    }

    /**
     * Either taken from the media manager, so play state and progress carry over, or created in
     * the constructor; set to a non-null value before the constructor finishes.
     */
    private AudioPlayable _audioPlayable = null;

    /**
     * Set only by enableProgressUpdates; it also decides whether onDraw paints and whether a
     * finished decode is kept.
     */
    private boolean _progressUpdatesEnabled = false;

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final AudioOverlay _overlay;
    private final ThreadUtils _threadUtils;
    private final com.elretor.destinations.image.BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;

    private final List<Asset> _playAssets;
    private final List<Asset> _pauseAssets;

    /**
     * Bytes reported by getMemoryEstimate while IN_VIEW or NEAR.
     */
    private final int _memoryEstimate;

    //endregion

    //region lifecycle

    public AudioOverlayView(final CollectionContext collectionContext,
                            final DynamicContentContext contentContext,
                            final AudioOverlay overlay,
                            final BackgroundExecutor executor,
                            final ThreadUtils threadUtils,
                            final MediaUtils mediaUtils,
                            final MediaPlaybackManager mediaManager,
                            final com.elretor.destinations.image.BitmapFactory bitmapFactory,
                            final BitmapUtils bitmapUtils,
                            final SignalFactory signalFactory) {
        super(collectionContext.getActivity());

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _overlay = overlay;
        _threadUtils = threadUtils;
        _bitmapFactory = bitmapFactory;
        _executor = executor;

        setContentDescription(_overlay.contentDescriptionForAutomation);

        _playAssets = _overlay.playAssets;
        _pauseAssets = _overlay.pauseAssets;

        // The estimate covers at most two frames, current and next, each sized like the first
        // pause asset. For example, five 100x100 pause assets give 2 times the utility's 100x100
        // estimate. It is zero when pause assets or their size are missing.
        if (_pauseAssets == null || _pauseAssets.isEmpty()) {
            _memoryEstimate = 0;
        } else {
            Dimension size = _pauseAssets.get(0).size;
            _memoryEstimate = size == null ? 0 : Math.min(_pauseAssets.size(), 2) * bitmapUtils.getEstimatedBitmapSizeInBytes(size.width, size.height);
        }

        // An existing playable is reused only when both the article id and the overlay id match.
        // Overlays that keep playing in the background look in the manager's background slot; the
        // others look at the current focus content.
        if (_overlay.continuePlayingInBackground) {
            AudioPlayable backgroundPlayable = mediaManager.getBackgroundAudioPlayable();
            if (backgroundPlayable != null && backgroundPlayable.getArticle().getId().equals(_contentContext.getDynamicContent().getId()) && backgroundPlayable.getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = backgroundPlayable;
            }
        } else {
            IPlayableContent playableContent = mediaManager.getFocusContent();
            if (playableContent instanceof AudioPlayable && ((AudioPlayable)playableContent).getArticle().getId().equals(_contentContext.getDynamicContent().getId()) && ((AudioPlayable)playableContent).getAudioOverlay().id.equals(_overlay.id)) {
                _audioPlayable = (AudioPlayable)playableContent;
            }
        }

        // Falls back to a new playable, passing the number of pause assets, or 0 when there are
        // none.
        if (_audioPlayable == null)
            _audioPlayable = new AudioPlayable((Article)_contentContext.getDynamicContent(), _overlay, _pauseAssets == null ? 0 : _pauseAssets.size(), threadUtils, mediaUtils, mediaManager, _collectionContext.getFragment());

        // The delegate ties visibility to progress updates: IN_VIEW and NEAR turn them on, while
        // FAR, OUTSIDE and exit-from-far turn them off.
        _lifecycle = new OverlayLifecycleDelegate(this, collectionContext.getOverlayBindingActionService(), _overlay.autoStart, _overlay.autoStartDelay,
                                                  _collectionContext, executor, signalFactory) {

            @Override
            public void onInView() {
                super.onInView();
                enableProgressUpdates(true);
            }

            @Override
            public void onNear(int subPriority, WindowLocation viewLocation) {
                super.onNear(subPriority, viewLocation);
                enableProgressUpdates(true);
            }

            @Override
            public void onFar(int subPriority, WindowLocation viewLocation) {
                super.onFar(subPriority, viewLocation);
                enableProgressUpdates(false);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                enableProgressUpdates(false);
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                enableProgressUpdates(false);
            }

            @Override
            public void onUnfocus() {
                // When focus is lost, audio that does not continue in the background is reset and
                // released; background audio keeps playing.
                super.onUnfocus();
                if (!_overlay.continuePlayingInBackground) {
                    _audioPlayable.getPlayDelegate().reset();
                    _audioPlayable.getPlayDelegate().release();
                }
            }

            @Override
            public void onAutoStart() {
                super.onAutoStart();
                // Don't start playing if playback has already progressed.
                if (_audioPlayable.getProgress() <= 0) {
                    // Playback must be started on the UI thread.
                    if (!_threadUtils.isMainThread()) {
                        _threadUtils.postOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                _audioPlayable.getPlayDelegate().play();
                            }
                        }, 0L, false);
                    } else {
                        _audioPlayable.getPlayDelegate().play();
                    }
                }
            }

            // Always reports FULL readiness, without waiting for any frame decode.
            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                return IContentLifecycle.ReadyState.FULL;
            }

            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                // While audio is playing, the blocker is refused and false is returned without
                // reaching the base delegate. So the blocker added by enableProgressUpdates(false)
                // has no effect during playback.
                if (_audioPlayable.getPlayDelegate().getPlayState() == IPlayable.PlayState.PLAYING)
                    return false;
                return super.addVisibilityBlocker(blocker);
            }
        };

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Claims the down event only while IN_VIEW, so that taps are handled only then.
                return _lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A confirmed tap marks a manual start, then toggles: PAUSED or RESET plays and
                // PLAYING pauses. Any other state throws.
                if (_lifecycle.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    _lifecycle.manuallyStart();
                    IPlayable playDelegate = _audioPlayable.getPlayDelegate();
                    switch(playDelegate.getPlayState()) {
                        case PAUSED:
                        case RESET:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: playing audio overlay %s", _overlay.id);
                            playDelegate.play();
                            break;
                        case PLAYING:
                            DpsLog.d(DpsLogCategory.AUDIO, "onSingleTapConfirmed: pausing audio overlay %s", _overlay.id);
                            playDelegate.pause();
                            break;
                        default:
                            throw new IllegalStateException("Unhandled play state: " + playDelegate.getPlayState());
                    }
                    return true;
                }

                return false;
            }
        };
    }

    //endregion

    //region view lifecycle

    private final OverlayLifecycleDelegate _lifecycle;

    /**
     * Repeated calls with the same flag do nothing. Enabling removes this view as a visibility
     * blocker and subscribes to progress. Disabling adds the blocker, unsubscribes, and recycles
     * each buffered bitmap under _swapLock, so the memory stays freed until the view comes back.
     */
    private void enableProgressUpdates(boolean enable) {
        if (enable) {
            if (!_progressUpdatesEnabled) {
                _progressUpdatesEnabled = true;

                _lifecycle.removeVisibilityBlocker(this);

                // Only listen for progress when there are assets to show it with.
                if ((_playAssets != null && _playAssets.size() > 0) ||
                    (_pauseAssets != null && _pauseAssets.size() > 0)) {
                    _audioPlayable.setProgressListener(_progressListener);
                }
            }
        } else {
            if (_progressUpdatesEnabled) {
                _progressUpdatesEnabled = false;

                _lifecycle.addVisibilityBlocker(this);
                _audioPlayable.setProgressListener(null);

                // purge all bitmaps from buffer when not in view (we can reallocate when back in view)
                synchronized (_swapLock) {
                    // Clearing _nextAsset also makes a decode already running discard its result,
                    // because the decode checks both the flag and the identity of _nextAsset.
                    _nextAsset = null;
                    if (_nextOptions != null && _nextOptions.inBitmap != null) {
                        _nextOptions.inBitmap.recycle();
                        _nextOptions = null;
                    }
                    _nextOptions = null;

                    _currentAsset = null;
                    if (_currentOptions != null && _currentOptions.inBitmap != null) {
                        _currentOptions.inBitmap.recycle();
                        _currentOptions = null;
                    }
                    _currentOptions = null;

                    if (_swapOptions != null && _swapOptions.inBitmap != null) {
                        _swapOptions.inBitmap.recycle();
                        _swapOptions = null;
                    }
                }
            }
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycle;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Layer type changes are always rejected.
        return false;
    }

    /**
     * Memory is counted only in the states whose callbacks turn progress updates on; every other
     * state reports 0.
     */
    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        switch (lifecycleState) {
            case IN_VIEW:
            case NEAR:
                return _memoryEstimate;
        }
        return 0;
    }

    //endregion

    //region content data and automation

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    //endregion

    //region gestures

    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    //endregion

    //region actions

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type triggeringEvent) {
        // Actions run on the UI thread. delegate.done() is called in the same posted runnable,
        // right after the playable's executeAction returns.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                _audioPlayable.executeAction(action, delegate, triggeringEvent);
                delegate.done();
            }
        }, 0L, false);
    }

    //endregion

    //region opacity and progress animation

    private final Runnable _decodeRunnable = new Runnable() {
        // Runs on the executor. Under the lock it reads _nextAsset and takes _swapOptions, then
        // decodes outside the lock so onDraw is not held up. It publishes the result only if
        // updates are still on and the request was not replaced; otherwise the new bitmap is
        // recycled. Being synchronized, queued runs decode one at a time.
        @Override
        synchronized public void run() {
            final Asset nextAsset;
            final BitmapFactory.Options swapOptions;
            synchronized (_swapLock) {
                nextAsset = _nextAsset;

                // Nothing requested, or the buffers were purged when updates were turned off.
                if (nextAsset == null)
                    return;

                swapOptions = _swapOptions;
                // Clearing the field gives these options to this decode alone, so a later decode
                // cannot pick up the same options.
                _swapOptions = null;
            }

            final BitmapFactory.Options nextOptions = _bitmapFactory.decodeAssetWithoutBitmapPool(_overlay, _lifecycle.getLifecycleState(), nextAsset, swapOptions);
            synchronized (_swapLock) {
                if (_progressUpdatesEnabled && _nextAsset == nextAsset) {
                    _nextOptions = nextOptions;
                    // Asks for a redraw from this background thread; the swap itself happens in
                    // onDraw.
                    UiUtils.postInvalidateWithCompatibility(AudioOverlayView.this);
                } else if (nextOptions.inBitmap != null) {
                    // Progress updates were disabled, or the request was replaced, while decoding
                    nextOptions.inBitmap.recycle();
                }
            }
        }
    };

    /**
     * Maps a progress report to a frame. Pause assets are used while playing with nonzero
     * progress, and play assets otherwise. The index is the progress fraction times the list
     * length, clamped to the list. For example, 30 of 120 with 8 assets gives 0.25*8 = 2, while
     * 120 of 120 gives 8, clamped to 7.
     */
    private final AudioPlayable.ProgressListener _progressListener = new AudioPlayable.ProgressListener() {
        @Override
        public void onProgress(boolean isPlaying, int progress, int maxProgress) {
            synchronized (_swapLock) {
                // If we are not ready to swap the next asset, put the progress in the pending queue (latest only)
                if (_nextAsset != null || _nextOptions != null) {
                    if (_pendingProgressUpdate == null) {
                        _pendingProgressUpdate = new PendingProgressUpdate();
                    }

                    _pendingProgressUpdate.isPlaying = isPlaying;
                    _pendingProgressUpdate.currentProgress = progress;
                    _pendingProgressUpdate.maxProgress = maxProgress;

                    return;
                }

                // A fresh update replaces any queued one.
                _pendingProgressUpdate = null;

                final List<Asset> assets = isPlaying && progress != 0 ? _pauseAssets : _playAssets;
                if (assets == null || assets.isEmpty())
                    return;

                // A max of zero or less maps to the first frame instead of dividing by it.
                final float percentage = maxProgress <= 0 ? 0 : (float)progress / maxProgress;
                final int index = Math.max(0, Math.min((int)(assets.size() * percentage), assets.size() - 1));

                final Asset nextAsset = assets.get(index);
                // Skips the decode when the chosen frame is already current or already requested.
                if (nextAsset != null && nextAsset != _nextAsset && nextAsset != _currentAsset) {
                    _nextAsset = nextAsset;
                    // With a request outstanding, later progress is queued in
                    // _pendingProgressUpdate until onDraw swaps this frame in.
                    _executor.execute(_decodeRunnable);
                    DpsLog.v(DpsLogCategory.AUDIO, "Updating progress asset. isPlaying=%b, progress=%d/%d, nextAsset=%s", isPlaying, progress, maxProgress, _nextAsset.uri);
                }
            }
        }
    };

    /**
     * Runs on the UI thread. If a decoded frame is waiting, it becomes current and the old current
     * options move to _swapOptions for the next decode. Any queued progress is then replayed,
     * which may start the following decode.
     */
    @Override
    public void onDraw(Canvas canvas) {
        synchronized (_swapLock) {
            Bitmap bitmap = null;
            if (_nextOptions != null) {
                // Next asset was decoded, but still need to swap to draw it.
                bitmap = _nextOptions.inBitmap;
                _swapOptions = _currentOptions;
                _currentOptions = _nextOptions;
                _currentAsset = _nextAsset;
                _nextOptions = null;
                _nextAsset = null;

                // If there was a pending progress update that came in while asset was still decoding, process it now.
                if (_pendingProgressUpdate != null) {
                    // Runs while _swapLock is held; Java monitors are reentrant. Because
                    // _nextAsset and _nextOptions are now null, the update is processed instead of
                    // queued again.
                    _progressListener.onProgress(_pendingProgressUpdate.isPlaying, _pendingProgressUpdate.currentProgress, _pendingProgressUpdate.maxProgress);
                }
            } else if (_currentOptions != null && _currentOptions.inBitmap != null) {
                // Continue drawing (or draw first) _currentAsset.
                bitmap = _currentOptions.inBitmap;
            }

            // Fits the bitmap inside the measured bounds, keeping its aspect ratio, and centres
            // it. For example, a 200x100 bitmap in a 300x300 view scales by min(1.5, 3) = 1.5 to
            // 300x150, drawn at left 0, top 75.
            if (bitmap != null && _progressUpdatesEnabled) {
                final float widthRatio = (float)getMeasuredWidth() / bitmap.getWidth();
                final float heightRatio = (float)getMeasuredHeight() / bitmap.getHeight();
                final float scale = Math.min(widthRatio, heightRatio);

                final int width = Math.round(bitmap.getWidth() * scale);
                final int height = Math.round(bitmap.getHeight() * scale);

                final int left = Math.round((getMeasuredWidth() - width) / 2);
                final int right = left + width;
                final int top = Math.round((getMeasuredHeight() - height) / 2);
                final int bottom = top + height;

                _canvasRect.set(left, top, right, bottom);
                canvas.drawBitmap(bitmap, null, _canvasRect, null);
            }
        }
    }

    //endregion
}
