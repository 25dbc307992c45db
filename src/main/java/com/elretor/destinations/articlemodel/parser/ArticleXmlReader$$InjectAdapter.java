/*
 * Lets the Dagger object graph supply ArticleXmlReader: get builds one through its no-argument
 * constructor and passes it to injectMembers, which, like getDependencies, is empty because the
 * reader declares no injected fields or dependencies.
 */
package com.elretor.destinations.articlemodel.parser;

import dagger.MembersInjector;
import dagger.internal.Binding;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing an object that can be injected.
 */
public final class ArticleXmlReader$$InjectAdapter extends Binding<ArticleXmlReader> implements MembersInjector<ArticleXmlReader>, Provider<ArticleXmlReader> {

  public ArticleXmlReader$$InjectAdapter() {
    // The first key provides the type and the second injects its members; true marks the binding
    // as a singleton, in line with @Singleton on the reader.
    super("com.elretor.destinations.articlemodel.parser.ArticleXmlReader", "members/com.elretor.destinations.articlemodel.parser.ArticleXmlReader", true, ArticleXmlReader.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
  }

  @Override
  public ArticleXmlReader get() {
    ArticleXmlReader result = new ArticleXmlReader();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ArticleXmlReader object) {
  }
}
