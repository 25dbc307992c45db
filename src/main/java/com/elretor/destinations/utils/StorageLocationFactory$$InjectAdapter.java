/*
 * Supplies StorageLocationFactory to the dependency graph. The factory has no dependencies, so get
 * only calls its no-argument constructor.
 */
package com.elretor.destinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@link StorageLocationFactory}.
 */
public final class StorageLocationFactory$$InjectAdapter extends Binding<StorageLocationFactory>
        implements Provider<StorageLocationFactory> {
    public StorageLocationFactory$$InjectAdapter() {
        // The true flag marks this binding as a singleton.
        super("com.elretor.destinations.utils.StorageLocationFactory", "members/com.elretor.destinations.utils.StorageLocationFactory", true, StorageLocationFactory.class);
    }

    @Override
    public StorageLocationFactory get() {
        StorageLocationFactory result = new StorageLocationFactory();
        return result;
    }
}
