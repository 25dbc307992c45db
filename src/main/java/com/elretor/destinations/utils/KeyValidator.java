package com.elretor.destinations.utils;

/**
 * Decides whether a {@link ModificationKey} may change the object behind the validator.
 */
public interface KeyValidator {

    /**
     * @return true if the key is accepted by this validator or one it defers to
     */
    boolean validateKey(ModificationKey key);
}
