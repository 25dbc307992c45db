/*
 * Dagger binding that supplies ScrollerFactory through its no-argument constructor; get() builds a
 * new object on each call.
 */
package com.elretor.destinations.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {
    public ScrollerFactory$$InjectAdapter() {
        // The true flag marks the binding singleton-scoped, matching @Singleton on
        // ScrollerFactory.
        super("com.elretor.destinations.utils.factories.ScrollerFactory", "members/com.elretor.destinations.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
    }

    @Override
    public ScrollerFactory get() {
        ScrollerFactory result = new ScrollerFactory();
        return result;

    }
}
