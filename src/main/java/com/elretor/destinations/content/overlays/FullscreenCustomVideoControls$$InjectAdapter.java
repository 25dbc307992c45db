/*
 * Performs Dagger member injection for FullscreenCustomVideoControls in two parts: its own
 * DeviceUtils field and, through a second binding, the fields of CustomVideoControls. attach
 * requests both bindings and must run before injectMembers, and getDependencies reports both.
 */
package com.elretor.destinations.content.overlays;

import com.elretor.destinations.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FullscreenCustomVideoControls$$InjectAdapter extends Binding<FullscreenCustomVideoControls> implements MembersInjector<FullscreenCustomVideoControls> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<CustomVideoControls> supertype;

  public FullscreenCustomVideoControls$$InjectAdapter() {
    super(null, "members/com.elretor.destinations.content.overlays.FullscreenCustomVideoControls", false, FullscreenCustomVideoControls.class);
  }

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", FullscreenCustomVideoControls.class, getClass().getClassLoader());
    // The members/ key requests the superclass's field injector, so inherited fields are filled by
    // that class's own binding rather than repeated here.
    supertype = (Binding<CustomVideoControls>) linker.requestBinding("members/com.elretor.destinations.content.overlays.CustomVideoControls", FullscreenCustomVideoControls.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(FullscreenCustomVideoControls object) {
    object._deviceUtils = _deviceUtils.get();
    // Inherited fields are injected after _deviceUtils, through the superclass binding.
    supertype.injectMembers(object);
  }
}
