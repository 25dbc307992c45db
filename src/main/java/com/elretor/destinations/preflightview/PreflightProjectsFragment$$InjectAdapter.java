/*
 * Binds PreflightProjectsFragment in Dagger's object graph, both as a provider and as a members
 * injector. get() constructs the fragment with its no-argument constructor and then fills its two
 * fields through injectMembers. attach must resolve the ThreadUtils and PreflightModel bindings
 * first, or the fields would be set from null bindings.
 */
package com.elretor.destinations.preflightview;

import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreflightProjectsFragment$$InjectAdapter extends Binding<PreflightProjectsFragment> implements Provider<PreflightProjectsFragment>, MembersInjector<PreflightProjectsFragment> {
  private Binding<PreflightModel> _preflightModel;

  private Binding<ThreadUtils> _threadUtils;

  public PreflightProjectsFragment$$InjectAdapter() {
    // Unlike the adapter's binding, this one has a provide key, so the graph can hand out
    // fragments. false means each get() returns a new instance.
    super("com.elretor.destinations.preflightview.PreflightProjectsFragment", "members/com.elretor.destinations.preflightview.PreflightProjectsFragment", false, PreflightProjectsFragment.class);
  }

  @Override
  public void attach(Linker linker) {
    this._threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", PreflightProjectsFragment.class, getClass().getClassLoader());
    this._preflightModel = (Binding<PreflightModel>) linker.requestBinding("com.elretor.destinations.preflightview.PreflightModel", PreflightProjectsFragment.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are field injections, so getBindings stays empty.
    injectMembersBindings.add(this._threadUtils);
    injectMembersBindings.add(this._preflightModel);
  }

  @Override
  public PreflightProjectsFragment get() {
    // Construction happens before injection, so the fragment's fields are still null inside its
    // constructor.
    PreflightProjectsFragment result = new PreflightProjectsFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(PreflightProjectsFragment object) {
    object._threadUtils = this._threadUtils.get();
    object._preflightModel = this._preflightModel.get();
  }
}
