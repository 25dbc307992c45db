/*
 * Supplies ArticleViewUtils instances to the Dagger object graph and fills their injected fields.
 * attach looks up the bindings for BackgroundExecutor and NetworkUtils by key, so it must run
 * before get or injectMembers, which would otherwise dereference null bindings. get builds the
 * object with its no-argument constructor and then injects the two fields.
 */
package com.elretor.destinations.collectionview.controller;

import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils> implements MembersInjector<ArticleViewUtils>, Provider<ArticleViewUtils> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;

  public ArticleViewUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the @Singleton annotation on
    // ArticleViewUtils.
    super("com.elretor.destinations.collectionview.controller.ArticleViewUtils", "members/com.elretor.destinations.collectionview.controller.ArticleViewUtils", true, ArticleViewUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", ArticleViewUtils.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.destinations.utils.NetworkUtils", ArticleViewUtils.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both dependencies are listed as members-injection bindings because they are set as fields
    // after construction, not passed to the constructor.
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
  }

  @Override
  public ArticleViewUtils get() {
    ArticleViewUtils result = new ArticleViewUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleViewUtils object) {
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
  }
}
