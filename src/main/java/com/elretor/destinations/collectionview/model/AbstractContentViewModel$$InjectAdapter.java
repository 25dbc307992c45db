/*
 * Supplies the injection binding that fills the SignalFactory field of an existing
 * AbstractContentViewModel. attach asks the linker for the SignalFactory binding, getDependencies
 * reports it as a members-injection dependency, and injectMembers copies the resolved instance
 * into the object. attach must run before injectMembers, because _signalFactory stays null until
 * the linker has been asked for it.
 */
package com.elretor.destinations.collectionview.model;

import com.elretor.destinations.signal.SignalFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing injections of fields in {code com.elretor.destinations.collectionview.model.AbstractContentViewModel}.
 */
public final class AbstractContentViewModel$$InjectAdapter extends Binding<AbstractContentViewModel> implements MembersInjector<AbstractContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public AbstractContentViewModel$$InjectAdapter() {
    super(null, "members/com.elretor.destinations.collectionview.model.AbstractContentViewModel", false, com.elretor.destinations.collectionview.model.AbstractContentViewModel.class);
  }

  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>)linker.requestBinding("com.elretor.destinations.signal.SignalFactory", com.elretor.destinations.collectionview.model.AbstractContentViewModel.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override
  public void injectMembers(AbstractContentViewModel object) {
    // This writes the package-visible field directly, which works only because this adapter sits
    // in the same package as the model.
    object._signalFactory = _signalFactory.get();
  }

}
