/*
 * Builds UnversionedReference instances and fills their three injected instance fields. attach
 * resolves each dependency binding by key through the Linker, and getDependencies reports those
 * bindings as members-injection dependencies. get or injectMembers then copies each binding's
 * value into the matching field, so attach must run before either of them.
 */
package com.elretor.destinations.model.joins;

import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UnversionedReference$$InjectAdapter extends Binding<UnversionedReference> implements MembersInjector<UnversionedReference>, Provider<UnversionedReference> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationFactory> _operationFactory;

  public UnversionedReference$$InjectAdapter() {
    // Passes the provide key, the members key and the class; false makes the binding
    // non-singleton, so each get builds a new object.
    super("com.elretor.destinations.model.joins.UnversionedReference<T>", "members/com.elretor.destinations.model.joins.UnversionedReference", false, UnversionedReference.class);
  }
  @Override
  public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", UnversionedReference.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", UnversionedReference.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.destinations.operation.OperationFactory", UnversionedReference.class, getClass().getClassLoader());
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three are listed as members dependencies because they are assigned to fields after
    // construction.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_operationFactory);
  }
  @Override
  public UnversionedReference get() {
    // Uses the no-argument constructor, then injects fields; the static PersistenceManager is set
    // separately.
    UnversionedReference result = new UnversionedReference();
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(UnversionedReference object) {
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
    object._operationFactory = _operationFactory.get();
  }
}
