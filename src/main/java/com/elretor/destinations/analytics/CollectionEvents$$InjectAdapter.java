/*
 * Wires the shared CollectionEvents into the dependency graph. attach resolves bindings for the
 * tracker, referral metrics and search events, and getDependencies lists them as field
 * dependencies. get or injectMembers then fills the fields of a new or an existing instance.
 */
package com.elretor.destinations.analytics;

import com.elretor.destinations.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation for {@link CollectionEvents}.
 */
public final class CollectionEvents$$InjectAdapter extends Binding<CollectionEvents> implements
        MembersInjector<CollectionEvents>, Provider<CollectionEvents> {

    /**
     * Constructor.
     */
    public CollectionEvents$$InjectAdapter() {
        // Both keys are registered, and the true singleton flag means every requester of
        // CollectionEvents shares one instance; its cached collection metrics, which BannerEvents
        // reads through getStateData, rely on that sharing.
        super("com.elretor.destinations.analytics.CollectionEvents",
                "members/com.elretor.destinations.analytics.CollectionEvents",
                true,
                CollectionEvents.class);
    }
    private Binding<AnalyticsTracker> _tracker;

    private Binding<ReferralMetrics> _referralMetrics;

    private Binding<SearchEvents> _searchEvents;


    /**
     * attach.
     * 
     * @param linker linker
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker) {
        _tracker = (Binding<AnalyticsTracker>)linker.requestBinding(
                "com.elretor.destinations.analytics.AnalyticsTracker", CollectionEvents.class,
                getClass().getClassLoader());

        _referralMetrics = (Binding<ReferralMetrics>)linker.requestBinding(
                "com.elretor.destinations.analytics.metrics.ReferralMetrics", CollectionEvents.class,
                getClass().getClassLoader());

        // SearchEvents is requested so CollectionEvents can read the current search term and clear
        // search metrics when a different collection opens.
        _searchEvents = (Binding<SearchEvents>)linker.requestBinding(
                "com.elretor.destinations.analytics.SearchEvents", CollectionEvents.class,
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
        // Nothing goes into getBindings because the constructor takes no arguments; every
        // dependency arrives through a field.
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_referralMetrics);
        injectMembersBindings.add(_searchEvents);
    }


    /**
     * get.
     * 
     * @return CollectionEvents
     */
    @Override
    public CollectionEvents get() {
        CollectionEvents result = new CollectionEvents();
        injectMembers(result);
        return result;
    }


    /**
     * injectMembers.
     * 
     * @param object object
     */
    @Override
    public void injectMembers(final CollectionEvents object) {
        // The constructor has already built the metrics cache and cleared the ignore flag, so
        // these assignments only add the three collaborators.
        object._tracker = _tracker.get();
        object._referralMetrics = _referralMetrics.get();
        object._searchEvents = _searchEvents.get();
    }

}
