/*
 * A bindable button overlay with one asset for each visual state and a state transition duration
 * that defaults to 500.
 */
package com.elretor.destinations.articlemodel;

public class ButtonOverlay extends BindableOverlay {
    public Asset normalAsset;
    public Asset selectedAsset;
    public Asset downAsset;
    public Asset disabledAsset;
    public int stateTransitionDuration = 500;

    public ButtonOverlay(String id) {
        super(id);
    }
}
