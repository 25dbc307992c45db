/*
 * Dagger binding that supplies BackgroundExecutor through its no-argument constructor; get()
 * itself builds a new object on every call.
 */
package com.elretor.destinations.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {
    public BackgroundExecutor$$InjectAdapter() {
        // The true argument marks the binding singleton-scoped, matching the class's @Singleton
        // annotation.
        super("com.elretor.destinations.utils.concurrent.BackgroundExecutor", "members/com.elretor.destinations.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
    }

    @Override
    public BackgroundExecutor get() {
        BackgroundExecutor result = new BackgroundExecutor();
        return result;

    }
}
