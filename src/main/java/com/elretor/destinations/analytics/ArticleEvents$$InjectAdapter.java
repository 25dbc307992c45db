/*
 * Creates ArticleEvents instances for Dagger's runtime graph and injects the tracker, collection,
 * referral, search and settings dependencies into them. The flow is attach, which resolves the
 * bindings, then getDependencies, which reports them, then get or injectMembers, which copy values
 * into the object's fields.
 */
package com.elretor.destinations.analytics;

import com.elretor.destinations.analytics.metrics.ReferralMetrics;
import com.elretor.destinations.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter for {@link ArticleEvents}, used by Dagger
 * in runtime for proper injection of the member fields.
 * 
 */
public final class ArticleEvents$$InjectAdapter extends Binding<ArticleEvents>
						implements MembersInjector<ArticleEvents>, Provider<ArticleEvents> {
					/**
					 * Each field holds a dependency's binding, which is null until attach runs.
					 */
					private Binding<AnalyticsTracker> _tracker;
					private Binding<CollectionEvents> _collectionEvents;
					private Binding<ReferralMetrics> _referralMetrics;
					private Binding<SearchEvents> _searchEvents;
					private Binding<SettingsService> _settingsService;
					
					public ArticleEvents$$InjectAdapter() {
						// Provide key and members key are both derived from the class name; true
						// declares a singleton binding.
						super("com.elretor.destinations.analytics.ArticleEvents",
								"members/com.elretor.destinations.analytics.ArticleEvents",
								true, ArticleEvents.class);
					}

					@Override
					public void attach(Linker linker) {
						// The AnalyticsTracker binding requested here is the one its own adapter
						// supplies, keyed by the same class-name string.
						_tracker = (Binding<AnalyticsTracker>) linker.
								requestBinding("com.elretor.destinations.analytics.AnalyticsTracker",
										ArticleEvents.class, getClass().getClassLoader());
						_collectionEvents = (Binding<CollectionEvents>) linker.
								requestBinding("com.elretor.destinations.analytics.CollectionEvents",
										ArticleEvents.class, getClass().getClassLoader());
						_referralMetrics = (Binding<ReferralMetrics>) linker.
								requestBinding("com.elretor.destinations.analytics.metrics.ReferralMetrics",
										ArticleEvents.class, getClass().getClassLoader());
						_searchEvents = (Binding<SearchEvents>) linker.
								requestBinding("com.elretor.destinations.analytics.SearchEvents",
										ArticleEvents.class, getClass().getClassLoader());
						_settingsService = (Binding<SettingsService>) linker.
								requestBinding("com.elretor.destinations.configuration.SettingsService",
										ArticleEvents.class, getClass().getClassLoader());
					}

					@Override
					public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
						// These bindings are listed as member-injection dependencies; no
						// constructor dependencies exist.
						injectMembersBindings.add(_tracker);
						injectMembersBindings.add(_collectionEvents);
						injectMembersBindings.add(_referralMetrics);
						injectMembersBindings.add(_searchEvents);
						injectMembersBindings.add(_settingsService);
					}

					@Override
					public ArticleEvents get() {
						// The object is built first and then injected, so its constructor must not
						// touch the injected fields.
						ArticleEvents result = new ArticleEvents();
						injectMembers(result);
						return result;
					}

					@Override
					public void injectMembers(ArticleEvents object) {
						// Assignment order follows the field order; no dependency here reads
						// another during injection.
						object._tracker = _tracker.get();
						object._collectionEvents = _collectionEvents.get();
						object._referralMetrics = _referralMetrics.get();
						object._searchEvents = _searchEvents.get();
						object._settingsService = _settingsService.get();
					}
}
