/*
 * Creates and fills SettingsActivity instances for the dependency graph. attach requests bindings
 * for DeviceUtils, ChromeCustomization, FontUtils and the DpsActivity superclass. getDependencies
 * reports them as members-injection dependencies. get builds an activity and injects it through
 * injectMembers. attach has to run first, because the binding fields stay null until then.
 */
package com.elretor.destinations.library.settings;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.FontUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link SettingsActivity}
 */
public final class SettingsActivity$$InjectAdapter extends Binding<SettingsActivity> implements MembersInjector<SettingsActivity>, Provider<SettingsActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;
  private Binding<DpsActivity> supertype;

  public SettingsActivity$$InjectAdapter() {
    // The first key provides new instances and the members/ key injects existing ones; false means
    // the binding is not a singleton.
    super("com.elretor.destinations.library.settings.SettingsActivity", "members/com.elretor.destinations.library.settings.SettingsActivity", false, SettingsActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", SettingsActivity.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", SettingsActivity.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.elretor.destinations.utils.FontUtils", SettingsActivity.class, getClass().getClassLoader());
    // Requested by the members/ key, the superclass binding only injects DpsActivity's own fields
    // and does not construct anything.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.elretor.destinations.utils.DpsActivity", SettingsActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Nothing is added to getBindings because construction needs no injected arguments.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public SettingsActivity get() {
    // The SettingsActivity constructor also injects itself from the application graph, and
    // injectMembers then sets the fields again.
    SettingsActivity result = new SettingsActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(SettingsActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
    // The superclass fields are injected last, on the same object.
    supertype.injectMembers(object);
  }

}
