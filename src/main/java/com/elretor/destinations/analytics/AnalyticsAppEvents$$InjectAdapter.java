/*
 * Dagger binding for AnalyticsAppEvents. attach looks up bindings for the class's three injected
 * fields, and getDependencies reports them as members-injection dependencies. get builds an
 * instance with the no-argument constructor and then fills those fields. attach must run before
 * get or injectMembers, because both read the bindings it stores.
 */
package com.elretor.destinations.analytics;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.utils.ActivityLifecycleService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class AnalyticsAppEvents$$InjectAdapter extends Binding<AnalyticsAppEvents> implements Provider<AnalyticsAppEvents>, MembersInjector<AnalyticsAppEvents> {
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<AnalyticsTracker> _tracker;
  private Binding<SettingsService> _settingsService;

  public AnalyticsAppEvents$$InjectAdapter() {
    // The first key is for provision and the second for members injection; true marks the binding
    // as a singleton, matching the class's @Singleton.
    super("com.elretor.destinations.analytics.AnalyticsAppEvents", "members/com.elretor.destinations.analytics.AnalyticsAppEvents", true, AnalyticsAppEvents.class);
  }

  @Override
  public void attach(Linker linker) {
    _activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.elretor.destinations.utils.ActivityLifecycleService", AnalyticsAppEvents.class, getClass().getClassLoader());
    _tracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elretor.destinations.analytics.AnalyticsTracker", AnalyticsAppEvents.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", AnalyticsAppEvents.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // These are listed only as members-injection dependencies, because the constructor takes no
    // arguments.
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_tracker);
    injectMembersBindings.add(_settingsService);
  }

  @Override
  public AnalyticsAppEvents get() {
    AnalyticsAppEvents result = new AnalyticsAppEvents();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsAppEvents object) {
    // This writes the package-private fields directly, which works only because this adapter sits
    // in the same package.
    object._activityLifecycleService = _activityLifecycleService.get();
    object._tracker = _tracker.get();
    object._settingsService = _settingsService.get();
  }
}
