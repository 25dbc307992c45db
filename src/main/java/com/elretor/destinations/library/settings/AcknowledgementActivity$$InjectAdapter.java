/*
 * Creates and fills AcknowledgementActivity instances for the dependency graph. attach looks up
 * one binding for each injected field and one for the DpsActivity superclass. getDependencies
 * reports all four as members-injection dependencies. injectMembers copies each bound value into
 * the activity's fields and then hands the object to the superclass binding. attach must run
 * before get or injectMembers, because until then the four binding fields are null.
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
 * A binding for {@link AcknowledgementActivity}
 */
public final class AcknowledgementActivity$$InjectAdapter extends Binding<AcknowledgementActivity> implements MembersInjector<AcknowledgementActivity>, Provider<AcknowledgementActivity> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<FontUtils> _fontUtils;
  private Binding<DpsActivity> supertype;

  public AcknowledgementActivity$$InjectAdapter() {
    // The first key is used to provide new instances and the members/ key to inject into existing
    // ones; false means the binding is not a singleton, so each get call makes a new activity.
    super("com.elretor.destinations.library.settings.AcknowledgementActivity", "members/com.elretor.destinations.library.settings.AcknowledgementActivity", false, AcknowledgementActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", AcknowledgementActivity.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", AcknowledgementActivity.class, getClass().getClassLoader());
    _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.elretor.destinations.utils.FontUtils", AcknowledgementActivity.class, getClass().getClassLoader());
    // The superclass is requested by its members/ key, so this binding only fills the fields
    // DpsActivity declares and never constructs a DpsActivity.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.elretor.destinations.utils.DpsActivity", AcknowledgementActivity.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four go into the members set and none into getBindings, because the no-argument
    // constructor takes no injected values.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_fontUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AcknowledgementActivity get() {
    // The activity's constructor already injects itself from the application graph, and
    // injectMembers then sets the same fields again from these bindings.
    AcknowledgementActivity result = new AcknowledgementActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AcknowledgementActivity object) {
    object._deviceUtils = _deviceUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._fontUtils = _fontUtils.get();
    // Runs after this class's own fields are set, so the superclass's injected fields are filled
    // on the same object.
    supertype.injectMembers(object);
  }

}
