/*
 * Provides Dagger with member injection for AssetView. attach looks up one binding per injected
 * field by its type key. getDependencies reports those three bindings to the graph. injectMembers
 * copies each binding's current value into the matching package-visible field of the given view.
 * attach must run first, because the binding fields stay null until it does.
 */
package com.elretor.destinations.content;

import com.elretor.destinations.utils.BitmapUtils;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for {@code members/AssetView}
 */
public final class AssetView$$InjectAdapter extends Binding<AssetView> implements MembersInjector<AssetView> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<BitmapUtils> _bitmapUtils;

  public AssetView$$InjectAdapter() {
    // The null provide key, together with the members/ prefixed key, marks this binding as one
    // that fills fields and never constructs instances; false marks it as not a singleton.
    super(null, "members/com.elretor.destinations.content.AssetView", false, AssetView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", AssetView.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elretor.destinations.content.MemoryManager", AssetView.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.elretor.destinations.utils.BitmapUtils", AssetView.class, getClass().getClassLoader());
  }

  /**
   * Provides the direct dependencies of this type.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three bindings go into the members set, since none of them is a constructor argument.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_bitmapUtils);
  }

  /**
   * Injects the {@code @Inject} annotated fields in the given instance.
   */
  @Override
  public void injectMembers(AssetView object) {
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._bitmapUtils = _bitmapUtils.get();
  }

}
