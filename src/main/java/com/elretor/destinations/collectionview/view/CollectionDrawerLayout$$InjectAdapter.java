/*
 * Dagger member-injection binding for CollectionDrawerLayout. attach looks up the bindings for its
 * three dependencies by type key, getDependencies reports them to the graph, and injectMembers
 * copies their values into the layout's fields. attach must run before injectMembers, since the
 * binding fields are null until then.
 */
package com.elretor.destinations.collectionview.view;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class CollectionDrawerLayout$$InjectAdapter extends Binding<CollectionDrawerLayout> implements MembersInjector<CollectionDrawerLayout> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ChromeCustomization> _chromeCustomization;

  public CollectionDrawerLayout$$InjectAdapter() {
    // Has no provides key and is not a singleton; the members key names the class whose fields
    // this binding fills.
    super(null, "members/com.elretor.destinations.collectionview.view.CollectionDrawerLayout", false, CollectionDrawerLayout.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", CollectionDrawerLayout.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", CollectionDrawerLayout.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", CollectionDrawerLayout.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_chromeCustomization);
  }

  @Override
  public void injectMembers(CollectionDrawerLayout object) {
    // Writes straight to the fields, so they must stay visible to this package; making them
    // private would stop this class from compiling.
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
  }
}
