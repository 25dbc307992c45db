/*
 * Gives Dagger new LayoutCardTemplate objects through the package-private no-argument constructor,
 * which marks each one as already persisted.
 */
package com.elretor.destinations.model.joins;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider} implementation which uses
 * {@link LayoutCardTemplate}'s default constructor.
 */
public final class LayoutCardTemplate$$InjectAdapter extends Binding<LayoutCardTemplate> implements
        Provider<LayoutCardTemplate> {
    public LayoutCardTemplate$$InjectAdapter() {
        // Not a singleton, so each get() builds a separate instance, and no fields are injected
        // here.
        super("com.elretor.destinations.model.joins.LayoutCardTemplate",
                "members/com.elretor.destinations.model.joins.LayoutCardTemplate", false,
                LayoutCardTemplate.class);
    }

    @Override
    public LayoutCardTemplate get() {
        LayoutCardTemplate result = new LayoutCardTemplate();
        return result;
    }
}
