/*
 * Holds the playback state of one video overlay: the seek position, the playing flag and the last
 * finished seek position, plus a tracker built from the overlay, article and collection element.
 * Setters write under the inherited write lock. Only when called with DispatchChange.YES do they
 * then fire the matching signal, passing the sender so listeners can tell who made the change.
 */
package com.elretor.destinations.collectionview.model;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.analytics.OverlayTracker;
import com.elretor.destinations.analytics.VideoOverlayTracker;
import com.elretor.destinations.articlemodel.VideoOverlay;
import com.elretor.destinations.content.overlays.CustomVideoView;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.signal.SignalFactory;

public class VideoOverlayViewModel
	extends AbstractContentViewModel<VideoOverlay> {
	private int _seekTime = 0;
	private boolean _isPlaying = false;
	/**
	 * Stays -1 until setFinishedSeekTime is called, and reset leaves it unchanged.
	 */
	private int _finishedPlayingSeekTime = -1;
	/**
	 * Field initializers run after the super constructor has injected _signalFactory, so the
	 * factory is already usable here.
	 */
	private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.<CustomVideoView>createSignal();
	private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
	private VideoOverlayTracker _tracker;
	
	public VideoOverlayViewModel(VideoOverlay overlay,
			DynamicContent dynamicContent,
			CollectionElement collectionElement) {
		super(overlay, dynamicContent);
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// The cast requires dynamicContent to be an Article, and any other DynamicContent type
		// throws ClassCastException.
		_tracker = new VideoOverlayTracker(overlay, (Article)dynamicContent, collectionElement);
	}

	public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
		return _seekTimeChangedSignal;
	}
	
	public void setSeekTime(int seekTime, CustomVideoView sender,
			DispatchChange dispatchChange) {
		_writeLock.lock();
		try {
			_seekTime = seekTime;
		} finally {
			_writeLock.unlock();
		}
		// The signal fires only after the lock is released, so listeners run without it held.
		if (dispatchChange == DispatchChange.YES)
			_seekTimeChangedSignal.dispatch(sender);
	}
	
	public int getSeekTime() {
		_readLock.lock();
		try {
			return _seekTime;
		} finally {
			_readLock.unlock();
		}
	}

	public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
		return _isPlayingChangedSignal;
	}

	public void setPlaying(boolean playing, Object sender, DispatchChange dispatchChange) {
		_writeLock.lock();
		try {
			_isPlaying = playing;
		} finally {
			_writeLock.unlock();
		}
		if (dispatchChange == DispatchChange.YES)
			_isPlayingChangedSignal.dispatch(sender);
	}

	public boolean isPlaying() {
		_readLock.lock();
		try {
			return _isPlaying;
		} finally {
			_readLock.unlock();
		}
	}	
	
	public void setFinishedSeekTime(int seekTime) {
		_finishedPlayingSeekTime = seekTime;
	}
	
	public int getFinishedSeekTime() {
		return _finishedPlayingSeekTime; 
	}

	/**
	 * Returns to a stopped state at position 0 without dispatching either signal.
	 */
	public void reset() {
		_writeLock.lock();
		try {
			_isPlaying = false;
			_seekTime = 0;
		} finally { 
			_writeLock.unlock();
		}
	}
	
	public OverlayTracker getTracker() {
		return _tracker;
	}

}
