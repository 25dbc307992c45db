/*
 * Dagger binding for the PushService singleton. attach resolves one binding per injected field by
 * key, and getDependencies reports them so the graph can link and validate them. get builds a
 * PushService and then fills its fields through injectMembers. The PushService constructor also
 * injects itself through the application graph, so on this path each field is assigned twice, the
 * second time here.
 */
package com.elretor.destinations.push;

import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding and members injector for {@link PushService}.
 */
public final class PushService$$InjectAdapter
    extends Binding<PushService>
    implements MembersInjector<PushService>, Provider<PushService> {
  /**
   * Holds the linked binding, not the instance; get() is called on it during injection.
   */
  private Binding<SettingsService> _settingsService;
  private Binding<AnalyticsTracker> _analyticsTracker;
  private Binding<PreferencesService> _preferencesService;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<HttpUtils> _httpUtils;

  public PushService$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching @Singleton on PushService, so the
    // graph keeps one instance.
    super("com.elretor.destinations.push.PushService", "members/com.elretor.destinations.push.PushService", true, PushService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names, and PushService.class is passed as the requester.
    // Linking must happen before get or injectMembers, or these bindings are null.
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", PushService.class, getClass().getClassLoader());
    _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elretor.destinations.analytics.AnalyticsTracker", PushService.class, getClass().getClassLoader());
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", PushService.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.destinations.utils.NetworkUtils", PushService.class, getClass().getClassLoader());
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elretor.destinations.utils.HttpUtils", PushService.class, getClass().getClassLoader());
  }

  /**
   * Used internally to obtain dependencies for members injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only the members-injection set is filled, because the constructor takes no parameters to
    // inject.
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_analyticsTracker);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_httpUtils);
  }

  /**
   * Returns a fully-constructed instance, with injections completed.
   */
  @Override
  public PushService get() {
    // The no-arg constructor already injects, and may register the receiver and network listener,
    // before the assignments below run.
    PushService result = new PushService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(PushService object) {
    object._settingsService = _settingsService.get();
    object._analyticsTracker = _analyticsTracker.get();
    object._preferencesService = _preferencesService.get();
    object._networkUtils = _networkUtils.get();
    object._httpUtils = _httpUtils.get();
  }

}
