/*
 * Builds CollectionFragment instances for Dagger 1 and fills their nine injected fields. The
 * linker first calls attach, which looks up a binding for each dependency type by its class-name
 * key. getDependencies then reports those bindings so the graph can check and link them. get
 * creates a fragment with the no-argument constructor and passes it to injectMembers, which copies
 * one value from each binding into the fragment's fields. attach must run before get or
 * injectMembers, because the binding fields are null until then.
 */
package com.elretor.destinations.collectionview;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.collectionview.controller.CollectionViewUtils;
import com.elretor.destinations.collectionview.controller.ViewControllerFactory;
import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A compile-time-generated class that will wire @Inject'd  fields.
 */
public final class CollectionFragment$$InjectAdapter extends Binding<CollectionFragment> implements Provider<CollectionFragment>, MembersInjector<CollectionFragment> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<CollectionViewUtils> _collectionViewUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<ChromeCustomization> _chromeCustomization;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ViewFactory> _viewFactory;
  private Binding<PinManager> _pinManager;

  public CollectionFragment$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, a singleton flag and the class
    // that requires the binding. The flag is false, so each get call produces a new fragment.
    super("com.elretor.destinations.collectionview.CollectionFragment", "members/com.elretor.destinations.collectionview.CollectionFragment", false, CollectionFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name. CollectionFragment.class is given
    // as the class that requires it, and this adapter's class loader is used to resolve it.
    _controllerFactory = (Binding<ViewControllerFactory>)linker.requestBinding("com.elretor.destinations.collectionview.controller.ViewControllerFactory", CollectionFragment.class, getClass().getClassLoader());
    _collectionViewUtils = (Binding<CollectionViewUtils>)linker.requestBinding("com.elretor.destinations.collectionview.controller.CollectionViewUtils", CollectionFragment.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.elretor.destinations.signal.SignalFactory", CollectionFragment.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>)linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", CollectionFragment.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", CollectionFragment.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", CollectionFragment.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", CollectionFragment.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>)linker.requestBinding("com.elretor.destinations.utils.factories.ViewFactory", CollectionFragment.class, getClass().getClassLoader());
    _pinManager = (Binding<PinManager>)linker.requestBinding("com.elretor.destinations.collectionview.pinning.PinManager", CollectionFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is added to the members-injection set and none to getBindings, because they
    // are assigned to fields after construction rather than passed to a constructor.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_collectionViewUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_pinManager);
  }

  @Override
  public CollectionFragment get() {
    // The fragment's constructor runs before any field is injected, so it cannot use these
    // dependencies.
    CollectionFragment result = new CollectionFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(CollectionFragment object) {
    // Whether each value is shared or newly created depends on the scope of that dependency's own
    // binding.
    object._controllerFactory = _controllerFactory.get();
    object._collectionViewUtils = _collectionViewUtils.get();
    object._signalFactory = _signalFactory.get();
    object._chromeCustomization = _chromeCustomization.get();
    object._deviceUtils = _deviceUtils.get();
    object._executor = _executor.get();
    object._threadUtils = _threadUtils.get();
    object._viewFactory = _viewFactory.get();
    object._pinManager = _pinManager.get();
  }
}
