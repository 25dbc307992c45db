/*
 * Dagger binding for TestSettingsFragment, whose injected fields are _preferencesService and
 * _memoryManager. attach looks up both dependencies by their class-name keys, and getDependencies
 * reports them as members-injection dependencies. get or injectMembers then assigns a value from
 * each onto a fragment.
 */
package com.elretor.destinations.placeholder;

import com.elretor.destinations.content.MemoryManager;
import com.elretor.destinations.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that creates {@code com.elretor.destinations.placeholder.TestSettingsFragment} instances
 * and injects their members.
 */
public final class TestSettingsFragment$$InjectAdapter extends Binding<TestSettingsFragment> implements MembersInjector<TestSettingsFragment>, Provider<TestSettingsFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<MemoryManager> _memoryManager;

  public TestSettingsFragment$$InjectAdapter() {
    // The two string keys identify this binding for provision and for members injection. false
    // marks it as not singleton, matching get, which constructs a new fragment on each call.
    super("com.elretor.destinations.placeholder.TestSettingsFragment", "members/com.elretor.destinations.placeholder.TestSettingsFragment", false, TestSettingsFragment.class);
  }


  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each requestBinding call passes TestSettingsFragment.class as the requiring class and this
    // adapter's class loader, which the Linker uses when it resolves the key.
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", TestSettingsFragment.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elretor.destinations.content.MemoryManager", TestSettingsFragment.class, getClass().getClassLoader());
  }


  /**
   * Used internally to gather all dependencies of this binding.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_memoryManager);
  }

  @Override public TestSettingsFragment get() {
    TestSettingsFragment result = new TestSettingsFragment();
    // injectMembers must follow the constructor, because the fragment's fields are filled only by
    // assignment, not through its constructor.
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(TestSettingsFragment object) {
    // Each get call on a dependency binding supplies the value assigned; whether that is a shared
    // instance depends on how that binding is declared.
    object._preferencesService = _preferencesService.get();
    object._memoryManager = _memoryManager.get();
  }

}
