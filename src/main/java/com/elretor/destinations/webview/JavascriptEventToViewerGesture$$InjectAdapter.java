/*
 * Dagger members binding with a single dependency. attach requests the DpsGestureDetector binding
 * from the Linker, getDependencies reports it for members injection, and injectMembers stores the
 * detector in _centralGestureDetector, so attach must come first.
 */
package com.elretor.destinations.webview;

import com.elretor.destinations.collectionview.gesture.DpsGestureDetector;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JavascriptEventToViewerGesture$$InjectAdapter extends Binding<JavascriptEventToViewerGesture> implements MembersInjector<JavascriptEventToViewerGesture> {
  private Binding<DpsGestureDetector> _centralGestureDetector;

  public JavascriptEventToViewerGesture$$InjectAdapter() {
    super(null, "members/com.elretor.destinations.webview.JavascriptEventToViewerGesture", false, JavascriptEventToViewerGesture.class);
  }

  @Override
  public void attach(Linker linker) {
    // The key is the detector's fully qualified class name, requested on behalf of the target
    // class with this adapter's class loader.
    _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.elretor.destinations.collectionview.gesture.DpsGestureDetector", JavascriptEventToViewerGesture.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_centralGestureDetector);
  }

  @Override
  public void injectMembers(JavascriptEventToViewerGesture object) {
    object._centralGestureDetector = _centralGestureDetector.get();
  }
}
