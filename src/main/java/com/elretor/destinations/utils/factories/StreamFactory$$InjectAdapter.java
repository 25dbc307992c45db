/*
 * Dagger binding that supplies StreamFactory through its no-argument constructor; get() builds a
 * new object on each call.
 */
package com.elretor.destinations.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {
    public StreamFactory$$InjectAdapter() {
        // The true flag marks the binding singleton-scoped, matching @Singleton on StreamFactory.
        super("com.elretor.destinations.utils.factories.StreamFactory", "members/com.elretor.destinations.utils.factories.StreamFactory", true, StreamFactory.class);
    }

    @Override
    public StreamFactory get() {
        StreamFactory result = new StreamFactory();
        return result;

    }
}
