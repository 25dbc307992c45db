/*
 * Provides Dagger members injection for MeteringDwellManager's eight @Inject fields. attach asks
 * the Linker for one binding per field, and getDependencies reports those bindings to the graph so
 * it can link and check them. injectMembers then copies each binding's instance into the matching
 * package-visible field. attach must run before the other two methods, because every binding field
 * stays null until it does.
 */
package com.elretor.destinations.collectionview.paywall;

import com.elretor.destinations.analytics.ArticleEvents;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class MeteringDwellManager$$InjectAdapter extends Binding<MeteringDwellManager> implements MembersInjector<MeteringDwellManager> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<EntitlementService> _entitlementService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ArticleEvents> _articleEvents;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;

  public MeteringDwellManager$$InjectAdapter() {
    // The null provide key leaves only the "members/" key, so this binding fills fields of an
    // existing instance and cannot construct one, which fits the constructor calling inject(this).
    // The false marks the binding as not a singleton.
    super(null, "members/com.elretor.destinations.collectionview.paywall.MeteringDwellManager", false, MeteringDwellManager.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the field type's fully qualified name. Passing MeteringDwellManager.class as the
    // requester lets the linker name it in an error when no binding matches a key.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", MeteringDwellManager.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", MeteringDwellManager.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", MeteringDwellManager.class, getClass().getClassLoader());
    _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", MeteringDwellManager.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", MeteringDwellManager.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>) linker.requestBinding("com.elretor.destinations.analytics.ArticleEvents", MeteringDwellManager.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", MeteringDwellManager.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.elretor.destinations.utils.FontUtils", MeteringDwellManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight go into injectMembersBindings and none into getBindings, because nothing is
    // injected through a constructor.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_articleEvents);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
  }

  @Override
  public void injectMembers(MeteringDwellManager object) {
    // Each get() returns whatever the bound provider supplies, and that binding decides the
    // scoping. A new @Inject field needs a binding field, a requestBinding, an add and an
    // assignment here, or it stays null.
    object._executor = _executor.get();
    object._entitlementService = _entitlementService.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._threadUtils = _threadUtils.get();
    object._articleEvents = _articleEvents.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
  }
}
