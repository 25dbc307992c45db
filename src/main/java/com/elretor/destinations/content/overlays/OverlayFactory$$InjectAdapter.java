package com.elretor.destinations.content.overlays;

import com.elretor.destinations.collectionview.controller.ArticleViewUtils;
import com.elretor.destinations.content.MediaPlaybackManager;
import com.elretor.destinations.content.RendererFactory;
import com.elretor.destinations.image.BitmapFactory;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.BitmapUtils;
import com.elretor.destinations.utils.MediaUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link OverlayFactory}'s members.
 */
public final class OverlayFactory$$InjectAdapter
    extends Binding<OverlayFactory>
    implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
  private Binding<RendererFactory> _rendererFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MediaUtils> _mediaUtils;

  public OverlayFactory$$InjectAdapter() {
    super("com.elretor.destinations.content.overlays.OverlayFactory", "members/com.elretor.destinations.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  /**
   * {@inheritDoc}
   *
   * This method is invoked by the injector to link your binding.
   *
   * If necessary, you can get dependencies that haven't been linked, yet.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is the fully qualified class name and must match the key the dependency is bound
    // under. Moving or renaming one of these classes requires updating its string.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.elretor.destinations.content.RendererFactory", OverlayFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.elretor.destinations.collectionview.controller.ArticleViewUtils", OverlayFactory.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.elretor.destinations.image.BitmapFactory", OverlayFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", OverlayFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", OverlayFactory.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.elretor.destinations.utils.BitmapUtils", OverlayFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", OverlayFactory.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.elretor.destinations.content.MediaPlaybackManager", OverlayFactory.class, getClass().getClassLoader());
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.elretor.destinations.utils.MediaUtils", OverlayFactory.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   *
   * This method is invoked by the injector to get the dependencies of your binding.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine go into the members set and none into getBindings, because OverlayFactory receives
    // them by field injection, not through its constructor.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_mediaUtils);
  }

  /**
   * {@inheritDoc}
   *
   * This method is invoked by the injector to inject your object. You can assume dependencies
   * have already had their members injected.
   */
  @Override
  public OverlayFactory get() {
    // The factory is constructed first and then injected, so its fields are null until
    // injectMembers returns.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   *
   * This method is invoked by the injector to inject dependencies and/or members of your object.
   * You can assume dependencies have already had their dependencies and/or members injected.
   */
  @Override
  public void injectMembers(OverlayFactory object) {
    // This list must cover every @Inject field in OverlayFactory. A field left out here stays null
    // at run time.
    object._rendererFactory = _rendererFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
