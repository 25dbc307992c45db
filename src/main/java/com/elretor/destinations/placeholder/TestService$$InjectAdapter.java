package com.elretor.destinations.placeholder;

import com.elretor.destinations.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that creates {@code com.elretor.destinations.placeholder.TestService} instances
 * and injects their members.
 */
public final class TestService$$InjectAdapter extends Binding<TestService> implements MembersInjector<TestService>, Provider<TestService> {
  private Binding<PreferencesService> _preferencesService;

  public TestService$$InjectAdapter() {
    // Not singleton: get() constructs a new service on every call.
    super("com.elretor.destinations.placeholder.TestService", "members/com.elretor.destinations.placeholder.TestService", false, TestService.class);
  }


  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Until attach runs the binding is null, and injectMembers would throw.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", TestService.class, getClass().getClassLoader());
  }


  /**
   * Used internally to gather all dependencies of this binding.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
  }

  @Override public TestService get() {
    // The constructor already injects from the application graph, so on this path the field is
    // assigned twice.
    TestService result = new TestService();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(TestService object) {
    object._preferencesService = _preferencesService.get();
  }

}
