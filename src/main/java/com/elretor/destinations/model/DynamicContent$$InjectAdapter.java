package com.elretor.destinations.model;

import com.elretor.destinations.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link javax.inject.Provider} and {@link dagger.MembersInjector} implementation
 * that injects fields and provides instances for the class:
 * {@code com.elretor.destinations.model.DynamicContent}.
 */
public final class DynamicContent$$InjectAdapter extends Binding<DynamicContent> implements MembersInjector<DynamicContent>, Provider<DynamicContent> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<ContentElement> supertype;

  /**
   * Creates a new {@link javax.inject.Provider} and {@link dagger.MembersInjector} binding
   * to
   * {@code com.elretor.destinations.model.DynamicContent}.
   */
  public DynamicContent$$InjectAdapter() {
    // NOT_SINGLETON means every get() builds a new instance. The second key names the
    // members-injection binding.
    super("com.elretor.destinations.model.DynamicContent<T>", "members/com.elretor.destinations.model.DynamicContent", NOT_SINGLETON, DynamicContent.class);
  }

  /**
   * Links to the bindings required to create this
   * {@link javax.inject.Provider} and {@link dagger.MembersInjector}.
   */
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", DynamicContent.class, getClass().getClassLoader());
    // Also binds ContentElement's members injector so inherited fields get injected too.
    supertype = (Binding<ContentElement>) linker.requestBinding("members/com.elretor.destinations.model.ContentElement", DynamicContent.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies needed to create this
   * {@link javax.inject.Provider} and {@link dagger.MembersInjector}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance
   * of {@code com.elretor.destinations.model.DynamicContent}.
   */
  @Override
  public DynamicContent get() {
    // Uses the no-argument ORM constructor, so no descriptor fields or storage id are set.
    DynamicContent result = new DynamicContent<>();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code object}.
   */
  @Override
  public void injectMembers(DynamicContent object) {
    // Fills this class's field before passing the object to the supertype injector. postConstruct
    // is not called here.
    object._signalFactory = _signalFactory.get();
    supertype.injectMembers(object);
  }

}
