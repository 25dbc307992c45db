package com.elretor.destinations.browseview.view;

import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.collectionview.view.DpsRecyclerView;
import com.elretor.destinations.content.MemoryManager;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.SharedResourceUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/** A class, generated for Dagger, that knows how to set the value of all the
 * Inject annotated fields in the target class.
 * <p>
 * It performs members injection of the sub class fields first and then of the super class fields.
 */
public final class BrowseView$$InjectAdapter extends Binding<BrowseView> implements MembersInjector<BrowseView> {
  /**
   * Filled in attach() by linking against the object graph, then read in injectMembers.
   */
  private Binding<BackgroundExecutor> _executor;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<DpsRecyclerView> supertype;

  public BrowseView$$InjectAdapter() {
    // No provide key is passed, so this binding only injects members into existing instances.
    // False marks it as not a singleton.
    super(null, "members/com.elretor.destinations.browseview.view.BrowseView", false, BrowseView.class);
  }
  
  /** Used internally to link bindings/providers together  */
  @Override public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", BrowseView.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.elretor.destinations.analytics.CollectionEvents", BrowseView.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", BrowseView.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elretor.destinations.content.MemoryManager", BrowseView.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elretor.destinations.utils.SharedResourceUtils", BrowseView.class, getClass().getClassLoader());
    // The superclass is linked by its members key, with flags that let it have no injectable
    // fields of its own.
    supertype = (Binding<DpsRecyclerView>) linker.requestBinding("members/com.elretor.destinations.collectionview.view.DpsRecyclerView", BrowseView.class, getClass().getClassLoader(), false, true);
  }
  
  /** Adds the binding's members injection dependencies to injectMembersBindings. */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency is a members-injection one; nothing is added to the provision set.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }
  
  /** Injects any {@code @Inject} annotated fields in the given instance.  */
  @Override public void injectMembers(BrowseView object) {
    // The fields are assigned directly, so BrowseView's @Inject fields must stay non-private.
    // BrowseView's constructor triggers this injection, which is why the fields are set before the
    // constructor uses them.
    object._executor = _executor.get();
    object._collectionEvents = _collectionEvents.get();
    object._deviceUtils = _deviceUtils.get();
    object._memoryManager = _memoryManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    supertype.injectMembers(object);
  }
  
}
