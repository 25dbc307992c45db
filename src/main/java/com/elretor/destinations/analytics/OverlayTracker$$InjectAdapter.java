/*
 * Injects the tracker field into an OverlayTracker that was already built elsewhere. With a null
 * construction key and a false singleton flag, the graph can neither create nor share
 * OverlayTracker instances. This matches OverlayTracker taking its overlay, article and element as
 * constructor arguments.
 */
package com.elretor.destinations.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} implementation for {@link OverlayTracker}.
 */
public final class OverlayTracker$$InjectAdapter extends Binding<OverlayTracker> implements
        MembersInjector<OverlayTracker> {

    /**
     * Constructor.
     */
    public OverlayTracker$$InjectAdapter() {
        super(null,
                "members/com.elretor.destinations.analytics.OverlayTracker",
                false,
                OverlayTracker.class);
    }
    private Binding<AnalyticsTracker> _tracker;


    /**
     * attach.
     * 
     * @param linker linker
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker) {
        _tracker = (Binding<AnalyticsTracker>)linker.requestBinding(
                "com.elretor.destinations.analytics.AnalyticsTracker", OverlayTracker.class,
                getClass().getClassLoader());
    }


    /**
     * getDependencies.
     * 
     * @param getBindings getBindings
     * @param injectMembersBindings injectMembersBindings
     */
    @Override
    public void getDependencies(final Set<Binding<?>> getBindings,
            final Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_tracker);
    }


    /**
     * injectMembers.
     * 
     * @param object object
     */
    @Override
    public void injectMembers(final OverlayTracker object) {
        // Reached through the graph's inject call in the OverlayTracker constructor; attach must
        // already have resolved the tracker binding.
        object._tracker = _tracker.get();
    }

}
