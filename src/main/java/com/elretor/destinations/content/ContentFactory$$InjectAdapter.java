package com.elretor.destinations.content;

import com.elretor.destinations.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<ContentFactory>} implementation which injects dependencies
 * into {@code ContentFactory} members.
 */
public final class ContentFactory$$InjectAdapter extends Binding<ContentFactory>
                                                 implements MembersInjector<ContentFactory>, Provider<ContentFactory> {

  private Binding<RendererFactory> _rendererFactory;
  private Binding<SignalFactory> _signalFactory;

  public ContentFactory$$InjectAdapter() {
    // The key strings must stay equal to ContentFactory's fully qualified name. The true flag
    // marks the binding as a singleton, matching @Singleton on the class.
    super("com.elretor.destinations.content.ContentFactory", "members/com.elretor.destinations.content.ContentFactory", true, ContentFactory.class);
  }

  /**
   * {@inheritDoc}
   *
   * @param linker the linker used to obtain the bindings that {@code ContentFactory} requires.
   */
  @Override public void attach(Linker linker) {
    // Dependencies are looked up by string key, so moving or renaming RendererFactory or
    // SignalFactory requires updating these keys. attach must run before get or injectMembers, or
    // the bindings are null.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.elretor.destinations.content.RendererFactory", ContentFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", ContentFactory.class, getClass().getClassLoader());
  }

  /**
   * {@inheritDoc}
   *
   * @param getBindings the target set for required bindings from the {@code Binding}.
   * @param injectMembersBindings the target set of required bindings for members injection.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both go into the members-injection set because ContentFactory receives them through fields,
    // not constructor parameters.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_signalFactory);
  }

  /**
   * {@inheritDoc}
   */
  @Override public ContentFactory get() {
    ContentFactory result = new ContentFactory();
    injectMembers(result);
    return result;
  }

  /**
   * {@inheritDoc}
   */
  @Override public void injectMembers(ContentFactory object) {
    object._rendererFactory = _rendererFactory.get();
    object._signalFactory = _signalFactory.get();
  }

}
