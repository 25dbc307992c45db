package com.elretor.destinations.push;

import com.elretor.destinations.configuration.SettingsService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding and members injector for {@link RegistrationIntentService}.
 */
public final class RegistrationIntentService$$InjectAdapter
    extends Binding<RegistrationIntentService>
    implements MembersInjector<RegistrationIntentService>, Provider<RegistrationIntentService> {
  private Binding<SettingsService> _settingsService;
  private Binding<PushService> _pushService;

  public RegistrationIntentService$$InjectAdapter() {
    // false means a new instance is made on each request, not a singleton.
    super("com.elretor.destinations.push.RegistrationIntentService", "members/com.elretor.destinations.push.RegistrationIntentService", false, RegistrationIntentService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", RegistrationIntentService.class, getClass().getClassLoader());
    // PushService resolves to its singleton binding, so this service updates the same state as the
    // rest of the app.
    _pushService = (Binding<PushService>) linker.requestBinding("com.elretor.destinations.push.PushService", RegistrationIntentService.class, getClass().getClassLoader());
  }

  /**
   * Used internally to obtain dependencies for members injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_pushService);
  }

  /**
   * Returns a fully-constructed instance, with injections completed.
   */
  @Override
  public RegistrationIntentService get() {
    // The constructor already injects itself, so injectMembers assigns the same fields again.
    RegistrationIntentService result = new RegistrationIntentService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(RegistrationIntentService object) {
    // Only the two declared fields are set, with no supertype injection step.
    object._settingsService = _settingsService.get();
    object._pushService = _pushService.get();
  }

}
