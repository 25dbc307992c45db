/*
 * Supplies the single SearchEvents instance to the graph. attach resolves bindings for the tracker
 * and the referral metrics, get builds the object with its no-argument constructor, and
 * injectMembers sets both fields. CollectionEvents receives this same instance for its search
 * field.
 */
package com.elretor.destinations.analytics;

import com.elretor.destinations.analytics.metrics.ReferralMetrics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} implementation for {@link SearchEvents}.
 */
public final class SearchEvents$$InjectAdapter extends Binding<SearchEvents> implements
        MembersInjector<SearchEvents>, Provider<SearchEvents> {

    /**
     * Constructor.
     */
    public SearchEvents$$InjectAdapter() {
        // True makes the binding a singleton, which matters because SearchEvents keeps the cached
        // search term and the cached element between calls.
        super("com.elretor.destinations.analytics.SearchEvents",
                "members/com.elretor.destinations.analytics.SearchEvents",
                true,
                SearchEvents.class);
    }
    private Binding<AnalyticsTracker> _tracker;

    private Binding<ReferralMetrics> _referralMetrics;


    /**
     * attach.
     * 
     * @param linker linker
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(final Linker linker) {
        _tracker = (Binding<AnalyticsTracker>)linker.requestBinding(
                "com.elretor.destinations.analytics.AnalyticsTracker", SearchEvents.class,
                getClass().getClassLoader());

        _referralMetrics = (Binding<ReferralMetrics>)linker.requestBinding(
                "com.elretor.destinations.analytics.metrics.ReferralMetrics", SearchEvents.class,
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
        // Both go into the members set and getBindings stays empty, since every dependency is a
        // field.
        injectMembersBindings.add(_tracker);
        injectMembersBindings.add(_referralMetrics);
    }


    /**
     * get.
     * 
     * @return SearchEvents
     */
    @Override
    public SearchEvents get() {
        SearchEvents result = new SearchEvents();
        injectMembers(result);
        return result;
    }


    /**
     * injectMembers.
     * 
     * @param object object
     */
    @Override
    public void injectMembers(final SearchEvents object) {
        // Only the injected fields are touched; the cached term, the cached element and the search
        // metrics keep the values set at construction.
        object._tracker = _tracker.get();
        object._referralMetrics = _referralMetrics.get();
    }

}
