/*
 * Dagger binding that fills the ThreadUtils, DpsGestureDetector and ScrollerFactory fields of a
 * ScrollView2D built elsewhere. attach resolves the three bindings, getDependencies reports them
 * as members-injection dependencies, and injectMembers assigns each field from its binding.
 */
package com.elretor.destinations.content;

import com.elretor.destinations.collectionview.gesture.DpsGestureDetector;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ScrollerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger binding that injects the @Inject-annotated members of ScrollView2D.
 */
public final class ScrollView2D$$InjectAdapter extends Binding<ScrollView2D> implements MembersInjector<ScrollView2D> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsGestureDetector> _gestureDetector;
  private Binding<ScrollerFactory> _scrollerFactory;

  public ScrollView2D$$InjectAdapter() {
    // The null provide key and NOT_SINGLETON mean this binding cannot create a ScrollView2D; it
    // only fills the fields of an existing one.
    super(null, "members/com.elretor.destinations.content.ScrollView2D", NOT_SINGLETON, ScrollView2D.class);
  }

  /**
   * Each key is the fully qualified type name, so each field must have a binding under exactly
   * that type.
   */
  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", ScrollView2D.class, getClass().getClassLoader());
    _gestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.elretor.destinations.collectionview.gesture.DpsGestureDetector", ScrollView2D.class, getClass().getClassLoader());
    _scrollerFactory = (Binding<ScrollerFactory>) linker.requestBinding("com.elretor.destinations.utils.factories.ScrollerFactory", ScrollView2D.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_gestureDetector);
    injectMembersBindings.add(_scrollerFactory);
  }

  /**
   * No superclass injector is called, so only these three fields declared on ScrollView2D are set
   * here.
   */
  @Override public void injectMembers(ScrollView2D object) {
    object._threadUtils = _threadUtils.get();
    object._gestureDetector = _gestureDetector.get();
    object._scrollerFactory = _scrollerFactory.get();
  }
}
