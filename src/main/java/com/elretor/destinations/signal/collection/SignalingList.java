package com.elretor.destinations.signal.collection;

/**
 * This is a collection which signals its changes.
 */
public interface SignalingList<E> extends Iterable<E> {}
