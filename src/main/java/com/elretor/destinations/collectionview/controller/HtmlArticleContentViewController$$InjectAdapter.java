/*
 * Injects the dependencies of HtmlArticleContentViewController through the Dagger 1 linker. attach
 * looks up bindings for ContentFactory, ArticleViewUtils and the members binding of
 * AbstractArticleContentViewController. getDependencies reports all three as member-injection
 * dependencies. injectMembers fills the two fields and then hands the object to the supertype
 * binding. attach has to run before injectMembers, because the binding fields are null until it
 * does.
 */
package com.elretor.destinations.collectionview.controller;

import com.elretor.destinations.content.ContentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.MembersInjector} implementation for {@code com.elretor.destinations.collectionview.controller.HtmlArticleContentViewController}.
 */
public final class HtmlArticleContentViewController$$InjectAdapter extends Binding<HtmlArticleContentViewController> implements MembersInjector<HtmlArticleContentViewController> {
  private Binding<ContentFactory> _contentFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<AbstractArticleContentViewController> supertype;

  public HtmlArticleContentViewController$$InjectAdapter() {
    // A null provider key together with the "members/" key makes this a members-only binding, and
    // it is created fresh for each request rather than as a singleton.
    super(null, "members/com.elretor.destinations.collectionview.controller.HtmlArticleContentViewController", NOT_SINGLETON, HtmlArticleContentViewController.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _contentFactory = (Binding<ContentFactory>)linker.requestBinding("com.elretor.destinations.content.ContentFactory", HtmlArticleContentViewController.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("com.elretor.destinations.collectionview.controller.ArticleViewUtils", HtmlArticleContentViewController.class, getClass().getClassLoader());
    // The two flags mean the superclass does not need injectable members and is resolved as a
    // library binding, so linking still works if the superclass has no @Inject fields.
    supertype = (Binding<AbstractArticleContentViewController>)linker.requestBinding("members/com.elretor.destinations.collectionview.controller.AbstractArticleContentViewController", HtmlArticleContentViewController.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(HtmlArticleContentViewController object) {
    object._contentFactory = _contentFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    // The subclass fields are assigned first, and then the superclass fields are injected on the
    // same object.
    supertype.injectMembers(object);
  }

}
