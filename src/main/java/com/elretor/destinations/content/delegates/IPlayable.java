/*
 * The contract for play control. Boolean methods report whether the state or volume actually
 * changed, and the listener hears of play state changes.
 */
package com.elretor.destinations.content.delegates;

import com.elretor.destinations.content.IPlayableContent;

public interface IPlayable {

    enum PlayState {
        RESET,
        PLAYING,
        PAUSED
    }

    boolean play();
    boolean pause();
    void release();
    boolean reset();
    PlayState getPlayState();
    void setOnPlayStateChangedListener(OnPlayStateChangedListener listener);
    boolean changeVolume(float volume);
    float getVolume();

    interface OnPlayStateChangedListener {
        void onPlayStateChange(IPlayableContent playable, PlayState state);

    }
}
