/*
 * Lets the dependency graph build and fill one shared BannerEvents. attach looks up bindings for
 * its three injected fields, getDependencies reports them, and get constructs through the
 * no-argument constructor while injectMembers copies each resolved dependency into the matching
 * package-visible field. attach must run before get or injectMembers, since the three binding
 * fields stay null until then.
 */
package com.elretor.destinations.analytics;

import com.elretor.destinations.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation for {@link BannerEvents}.
 */
public final class BannerEvents$$InjectAdapter extends Binding<BannerEvents> implements
        MembersInjector<BannerEvents>, Provider<BannerEvents> {

    /**
     * Constructor.
     */
    public BannerEvents$$InjectAdapter() {
        // The first key lets the graph construct BannerEvents and the second lets it inject an
        // existing instance; true marks the binding as a singleton, so one instance is shared.
        super("com.elretor.destinations.analytics.BannerEvents",
                "members/com.elretor.destinations.analytics.BannerEvents",
                true,
                BannerEvents.class);
    }
    private Binding<AnalyticsTracker> _tracker;

    private Binding<CollectionEvents> _collectionEvents;

    private Binding<ReferralMetrics> _referralMetrics;


    /**
     * attach.
     * 
     * @param linker linker
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker) {
        // Each lookup is keyed by the dependency's class name, with BannerEvents recorded as the
        // type that requires it.
        _tracker = (Binding<AnalyticsTracker>)linker.requestBinding(
                "com.elretor.destinations.analytics.AnalyticsTracker", BannerEvents.class,
                getClass().getClassLoader());

        _collectionEvents = (Binding<CollectionEvents>)linker.requestBinding(
                "com.elretor.destinations.analytics.CollectionEvents", BannerEvents.class,
                getClass().getClassLoader());

        _referralMetrics = (Binding<ReferralMetrics>)linker.requestBinding(
                "com.elretor.destinations.analytics.metrics.ReferralMetrics", BannerEvents.class,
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
        // All three are field dependencies, so they go into the members set; getBindings stays
        // empty because the constructor takes no arguments.
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_collectionEvents);
        injectMembersBindings.add(_referralMetrics);
    }


    /**
     * get.
     * 
     * @return BannerEvents
     */
    @Override
    public BannerEvents get() {
        BannerEvents result = new BannerEvents();
        // A freshly constructed instance has null fields until this call fills them.
        injectMembers(result);
        return result;
    }


    /**
     * injectMembers.
     * 
     * @param object object
     */
    @Override
    public void injectMembers(final BannerEvents object) {
        object._tracker = _tracker.get();
        object._collectionEvents = _collectionEvents.get();
        object._referralMetrics = _referralMetrics.get();
    }

}
