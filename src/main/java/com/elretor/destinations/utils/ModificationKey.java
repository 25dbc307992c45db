package com.elretor.destinations.utils;

/**
 * An opaque token that grants the right to change an object. It carries no data: validators accept
 * a key only by identity, so a fresh instance invalidates every key handed out before it.
 */
public final class ModificationKey {

    public ModificationKey() {
    }
}
