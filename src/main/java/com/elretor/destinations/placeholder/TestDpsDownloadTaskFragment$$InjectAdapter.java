/*
 * Dagger binding that builds TestDpsDownloadTaskFragment objects and fills their _threadUtils and
 * _downloadManager fields. attach must run first to resolve both bindings through the Linker. get
 * then calls the no-argument constructor and hands the new object to injectMembers, which copies
 * one value from each binding onto the fields.
 */
package com.elretor.destinations.placeholder;

import com.elretor.destinations.downloadmanager.DpsDownloadManager;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding that creates {@code com.elretor.destinations.placeholder.TestDpsDownloadTaskFragment} instances
 * and injects their members.
 */
public final class TestDpsDownloadTaskFragment$$InjectAdapter extends Binding<TestDpsDownloadTaskFragment> implements MembersInjector<TestDpsDownloadTaskFragment>, Provider<TestDpsDownloadTaskFragment> {
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsDownloadManager> _downloadManager;

  public TestDpsDownloadTaskFragment$$InjectAdapter() {
    // The false argument marks the binding as not singleton, and get does create a new fragment on
    // each call.
    super("com.elretor.destinations.placeholder.TestDpsDownloadTaskFragment", "members/com.elretor.destinations.placeholder.TestDpsDownloadTaskFragment", false, TestDpsDownloadTaskFragment.class);
  }


  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
    _downloadManager = (Binding<DpsDownloadManager>) linker.requestBinding("com.elretor.destinations.downloadmanager.DpsDownloadManager", TestDpsDownloadTaskFragment.class, getClass().getClassLoader());
  }


  /**
   * Used internally to gather all dependencies of this binding.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both bindings go into the members-injection set and none into getBindings. The fragment is
    // built with a no-argument constructor, and only its fields need values.
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_downloadManager);
  }

  @Override public TestDpsDownloadTaskFragment get() {
    TestDpsDownloadTaskFragment result = new TestDpsDownloadTaskFragment();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(TestDpsDownloadTaskFragment object) {
    // If attach has not run, the binding fields are still null and these calls throw
    // NullPointerException.
    object._threadUtils = _threadUtils.get();
    object._downloadManager = _downloadManager.get();
  }

}
