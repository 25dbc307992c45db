/*
 * Tracks play state and volume for a playable content item without driving any media itself. play,
 * pause and reset move between RESET, PLAYING and PAUSED. Each returns true and tells the single
 * optional listener only when the state actually changes.
 */
package com.elretor.destinations.content.delegates;

import com.elretor.destinations.content.IPlayableContent;

public class ContentPlayDelegate implements IPlayable {

    private final IPlayableContent _playable;
    private PlayState _state = PlayState.RESET;
    private float _volume = 1.0f;
    /**
     * Only one listener is kept; setting another replaces it, and null turns notifications off.
     */
    private IPlayable.OnPlayStateChangedListener _listener;

    public ContentPlayDelegate(IPlayableContent playable) {
        _playable = playable;
    }

    @Override
    public boolean play() {
        boolean changed = false;
        if(_state != PlayState.PLAYING) {
            _state = PlayState.PLAYING;
            if(_listener != null) _listener.onPlayStateChange(_playable, PlayState.PLAYING);
            changed = true;
        }
        return changed;
    }

    @Override
    public boolean pause() {
        boolean changed = false;
        if(_state == PlayState.PLAYING) {
            _state = PlayState.PAUSED;
            if(_listener != null) _listener.onPlayStateChange(_playable, PlayState.PAUSED);
            changed = true;
        }
        return changed;
    }

    @Override
    public void release() {
        if(_state == PlayState.PLAYING) {}
    }

    @Override
    public boolean reset() {
        boolean changed = false;
        if(_state != PlayState.RESET) {
            _state = PlayState.RESET;
            if(_listener != null) _listener.onPlayStateChange(_playable, PlayState.RESET);
            changed = true;
        }
        return changed;
    }

    @Override
    public PlayState getPlayState() {
        return _state;
    }

    @Override
    public void setOnPlayStateChangedListener(OnPlayStateChangedListener listener) {
        _listener = listener;
    }

    @Override
    public boolean changeVolume(float volume) {
        // Rejects values outside 0 to 1 before any change. Example: 1.5 throws; 0.5 after 1.0
        // returns true; 0.5 again returns false.
        if(volume < 0 || volume > 1) {
            throw new IllegalArgumentException("Volume must fall within the range of 0 and 1 inclusive.");
        }
        boolean changed = false;
        if(_volume != volume) {
            _volume = volume;
            changed = true;
        }
        return changed;
    }

    @Override
    public float getVolume() {
        return _volume;
    }
}
