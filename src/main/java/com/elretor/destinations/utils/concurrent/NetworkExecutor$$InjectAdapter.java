/*
 * Dagger binding that supplies NetworkExecutor through its no-argument constructor; get() builds a
 * new object on each call.
 */
package com.elretor.destinations.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NetworkExecutor$$InjectAdapter extends Binding<NetworkExecutor> implements Provider<NetworkExecutor> {
    public NetworkExecutor$$InjectAdapter() {
        // The true flag marks the binding singleton-scoped, in line with @Singleton on
        // NetworkExecutor.
        super("com.elretor.destinations.utils.concurrent.NetworkExecutor", "members/com.elretor.destinations.utils.concurrent.NetworkExecutor", true, NetworkExecutor.class);
    }

    @Override
    public NetworkExecutor get() {
        NetworkExecutor result = new NetworkExecutor();
        return result;

    }
}
