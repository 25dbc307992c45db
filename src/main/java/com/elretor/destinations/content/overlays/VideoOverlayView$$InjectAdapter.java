/*
 * Dagger member-injection adapter for VideoOverlayView. Calls must happen in order: attach
 * resolves the four bindings through the Linker, getDependencies reports them so the graph links
 * them first, and injectMembers then copies each binding's current value into the view's matching
 * field.
 */
package com.elretor.destinations.content.overlays;

import com.elretor.destinations.content.MediaPlaybackManager;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection adapter.
 */
public final class VideoOverlayView$$InjectAdapter extends Binding<VideoOverlayView>
    implements MembersInjector<VideoOverlayView> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<ViewFactory> _viewFactory;

  public VideoOverlayView$$InjectAdapter() {
    // A null provide key means this binding can only inject members into an existing object and
    // cannot construct one; false marks it as not a singleton.
    super(null, "members/com.elretor.destinations.content.overlays.VideoOverlayView", false, VideoOverlayView.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each binding is looked up by the type's fully qualified name, with VideoOverlayView named as
    // the requirer for linker error messages.
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", VideoOverlayView.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.elretor.destinations.content.MediaPlaybackManager", VideoOverlayView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", VideoOverlayView.class, getClass().getClassLoader());
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("com.elretor.destinations.utils.factories.ViewFactory", VideoOverlayView.class, getClass().getClassLoader());
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as member-injection dependencies rather than get dependencies, because the values
    // only fill fields and are not constructor arguments.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_viewFactory);
  }

  @Override public void injectMembers(VideoOverlayView object) {
    // Each field is assigned from its binding's get(), so attach must already have run or these
    // bindings are null.
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._threadUtils = _threadUtils.get();
    object._viewFactory = _viewFactory.get();
  }
}
