/*
 * Gives Dagger 1 a singleton provider for MediaPlaybackManager. attach resolves the MediaUtils
 * binding, and get constructs a new instance and injects _mediaUtils into it, so attach must run
 * before get.
 */
package com.elretor.destinations.content;

import com.elretor.destinations.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A Dagger Injector for {@link com.elretor.destinations.content.MediaPlaybackManager}.
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements Provider<MediaPlaybackManager>, MembersInjector<MediaPlaybackManager> {
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // Both a provide key and a members key are given, so this binding can construct instances as
    // well as inject them.
    super("com.elretor.destinations.content.MediaPlaybackManager", "members/com.elretor.destinations.content.MediaPlaybackManager", IS_SINGLETON, MediaPlaybackManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.elretor.destinations.utils.MediaUtils", MediaPlaybackManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public MediaPlaybackManager get() {
    // The constructor also injects itself from the application graph when an application exists,
    // so _mediaUtils may be set twice; the value assigned here is the final one.
    MediaPlaybackManager result = new MediaPlaybackManager();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MediaPlaybackManager object) {
    object._mediaUtils = _mediaUtils.get();
  }

}
