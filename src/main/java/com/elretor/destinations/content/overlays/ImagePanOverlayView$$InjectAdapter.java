/*
 * Dagger members injector for ImagePanOverlayView. attach looks up the ViewFactory and
 * RendererFactory bindings by key, getDependencies reports them, and injectMembers assigns their
 * instances to the view's @Inject fields.
 */
package com.elretor.destinations.content.overlays;

import com.elretor.destinations.content.RendererFactory;
import com.elretor.destinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of com.elretor.destinations.content.overlays.ImagePanOverlayView.  
 * Note that this does not actually create instances of this class.
 */
public final class ImagePanOverlayView$$InjectAdapter extends Binding<ImagePanOverlayView>

    implements MembersInjector<ImagePanOverlayView> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<RendererFactory> _rendererFactory;

  public ImagePanOverlayView$$InjectAdapter() {
    // The null provide key marks this binding as members-only, so it never constructs the view.
    super(null, "members/com.elretor.destinations.content.overlays.ImagePanOverlayView", false, ImagePanOverlayView.class);
  }

  @Override
  public void attach(Linker linker) {
    // Bindings are requested by fully qualified type name, with ImagePanOverlayView named as the
    // class requiring them.
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elretor.destinations.utils.factories.ViewFactory", ImagePanOverlayView.class, getClass().getClassLoader());
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.elretor.destinations.content.RendererFactory", ImagePanOverlayView.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_rendererFactory);
  }

  @Override
  public void injectMembers(ImagePanOverlayView object) {
    // attach must run before this method, or the binding fields are still null.
    object._viewFactory = _viewFactory.get();
    object._rendererFactory = _rendererFactory.get();
  }

}
