package com.elretor.destinations.socialshare;

import com.elretor.destinations.analytics.ArticleEvents;
import com.elretor.destinations.utils.DeviceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides and injects {@link SocialShareService}.
 */
public final class SocialShareService$$InjectAdapter extends Binding<SocialShareService> implements MembersInjector<SocialShareService>, Provider<SocialShareService> {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ArticleEvents> _articleEvents;

  public SocialShareService$$InjectAdapter() {
    // Arguments are the provide key, the members key, singleton = true, and the class these
    // bindings are required by.
    super("com.elretor.destinations.socialshare.SocialShareService", "members/com.elretor.destinations.socialshare.SocialShareService", true, SocialShareService.class);
  }

  /**
   * Used to link bindings together.
   *
   * @param linker used to create unresolved bindings with {@link Linker#requestBinding}.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified class names, and SocialShareService is named as the requester in
    // linking errors.
    _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", SocialShareService.class, getClass().getClassLoader());
    _articleEvents = (Binding<ArticleEvents>)linker.requestBinding("com.elretor.destinations.analytics.ArticleEvents", SocialShareService.class, getClass().getClassLoader());
  }

  /**
   * Makes all bindings requested by this injection available to the caller.
   *
   * @param getBindings bindings for the scope being built.
   * @param injectMembersBindings bindings for the scope being built.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are field injections, so neither goes into getBindings; the constructor
    // takes no arguments.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_articleEvents);
  }

  /**
   * Creates a new instance and injects its member fields.
   */
  @Override
  public SocialShareService get() {
    SocialShareService result = new SocialShareService();
    // Fields are assigned after construction, so they are still null inside the constructor.
    injectMembers(result);
    return result;
  }

  /**
   * Injects member fields on {@code object}.
   */
  @Override
  public void injectMembers(SocialShareService object) {
    object._deviceUtils = _deviceUtils.get();
    object._articleEvents = _articleEvents.get();
  }
}
