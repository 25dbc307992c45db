package com.elretor.destinations.content;

/**
 * Listener for immediate screen enter and exit events.
 */
public interface OnImmediateScreenChangeListener {
    /**
     * Called when a screen is entered.
     */
    void onImmediateScreenEnter();

    /**
     * Called when a screen is exited.
     */
    void onImmediateScreenExit();
}
