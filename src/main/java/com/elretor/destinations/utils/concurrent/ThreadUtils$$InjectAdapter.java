/*
 * Dagger binding supplying ThreadUtils through its no-argument constructor; get() builds a new
 * instance each call, and the true flag marks the binding singleton-scoped.
 */
package com.elretor.destinations.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ThreadUtils$$InjectAdapter extends Binding<com.elretor.destinations.utils.concurrent.ThreadUtils> implements Provider<com.elretor.destinations.utils.concurrent.ThreadUtils> {
    public ThreadUtils$$InjectAdapter() {
        super("com.elretor.destinations.utils.concurrent.ThreadUtils", "members/com.elretor.destinations.utils.concurrent.ThreadUtils", true, com.elretor.destinations.utils.concurrent.ThreadUtils.class);
    }

    @Override
    public com.elretor.destinations.utils.concurrent.ThreadUtils get() {
        // ThreadUtils keeps its handler and runnable map in static fields, so every instance
        // shares them.
        ThreadUtils result = new ThreadUtils();
        return result;

    }
}
