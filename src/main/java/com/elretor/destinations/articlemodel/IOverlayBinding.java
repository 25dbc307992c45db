package com.elretor.destinations.articlemodel;

/**
 * Implementations of this define bindings between a multi-state overlay and a bindable overlay.
 * Refer to the MatchOverlayBinding class for an implementation.
 */
public interface IOverlayBinding {

}
