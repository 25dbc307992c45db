/*
 * Dagger binding that constructs DpsGestureDetector. attach looks up bindings for Context and
 * DpsGestureListener. getDependencies lists them as get-dependencies, because both feed the
 * constructor. get then calls the injectable constructor with their current values.
 */
package com.elretor.destinations.collectionview.gesture;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DpsGestureDetector$$InjectAdapter extends Binding<DpsGestureDetector> implements Provider<DpsGestureDetector> {
  private Binding<Context> context;
  private Binding<DpsGestureListener> listener;

  public DpsGestureDetector$$InjectAdapter() {
    // true marks this as a singleton binding, matching @Singleton on the class.
    super("com.elretor.destinations.collectionview.gesture.DpsGestureDetector", "members/com.elretor.destinations.collectionview.gesture.DpsGestureDetector", true, com.elretor.destinations.collectionview.gesture.DpsGestureDetector.class);
  }

  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>) linker.requestBinding("android.content.Context", com.elretor.destinations.collectionview.gesture.DpsGestureDetector.class, getClass().getClassLoader());
    listener = (Binding<DpsGestureListener>) linker.requestBinding("com.elretor.destinations.collectionview.gesture.DpsGestureListener", com.elretor.destinations.collectionview.gesture.DpsGestureDetector.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
    getBindings.add(listener);
  }

  @Override
  public DpsGestureDetector get() {
    com.elretor.destinations.collectionview.gesture.DpsGestureDetector result = new com.elretor.destinations.collectionview.gesture.DpsGestureDetector(context.get(), listener.get());
    return result;
  }
}
