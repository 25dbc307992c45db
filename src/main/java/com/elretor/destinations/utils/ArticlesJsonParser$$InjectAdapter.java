/*
 * Dagger binding that builds ArticlesJsonParser instances and fills their _jsonFactory field.
 * attach must run first to resolve the JsonFactory binding; get then calls the no-argument
 * constructor, and injectMembers copies the factory into the new object.
 */
package com.elretor.destinations.utils;

import com.fasterxml.jackson.core.JsonFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected.
 */
public final class ArticlesJsonParser$$InjectAdapter extends Binding<ArticlesJsonParser> implements MembersInjector<ArticlesJsonParser>, Provider<ArticlesJsonParser> {
  private Binding<JsonFactory> _jsonFactory;

  public ArticlesJsonParser$$InjectAdapter() {
    super("com.elretor.destinations.utils.ArticlesJsonParser", "members/com.elretor.destinations.utils.ArticlesJsonParser", true, ArticlesJsonParser.class);
  }

  @Override
  public void attach(Linker linker) {
    _jsonFactory = (Binding<JsonFactory>) linker.requestBinding("com.fasterxml.jackson.core.JsonFactory", ArticlesJsonParser.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The factory reaches the parser through field injection, not through the constructor, so it
    // is listed as a members dependency rather than a get dependency.
    injectMembersBindings.add(_jsonFactory);
  }

  @Override
  public ArticlesJsonParser get() {
    ArticlesJsonParser result = new ArticlesJsonParser();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticlesJsonParser object) {
    object._jsonFactory = _jsonFactory.get();
  }
}
