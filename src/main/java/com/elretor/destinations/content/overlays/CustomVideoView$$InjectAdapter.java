/*
 * Performs Dagger member injection for CustomVideoView. attach looks up the SignalFactory and
 * MediaUtils bindings through the linker, getDependencies reports both, and injectMembers copies
 * each binding's instance into the view's fields. attach must run first, because both binding
 * fields stay null until then.
 */
package com.elretor.destinations.content.overlays;

import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CustomVideoView$$InjectAdapter extends Binding<CustomVideoView> implements MembersInjector<CustomVideoView> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<MediaUtils> _mediaUtils;

  public CustomVideoView$$InjectAdapter() {
    // Only a members key is given, with no provide key, so this binding fills the fields of an
    // existing view rather than creating one.
    super(null, "members/com.elretor.destinations.content.overlays.CustomVideoView", false, CustomVideoView.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", CustomVideoView.class, getClass().getClassLoader());
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.elretor.destinations.utils.MediaUtils", CustomVideoView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public void injectMembers(CustomVideoView object) {
    object._signalFactory = _signalFactory.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
