/*
 * Lets Dagger 1 inject the members of an ArticleViewController. attach looks up a binding for each
 * @Inject field's type, plus the members binding of AbstractEntityViewController. getDependencies
 * reports those bindings so the graph can link and check them. injectMembers copies one instance
 * from each binding into the matching field and then hands the object to the superclass binding.
 * attach must run before the other two methods, because the binding fields stay null until it
 * does.
 */
package com.elretor.destinations.collectionview.controller;

import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.content.MemoryManager;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.placeholder.peekaboo.PeekabooManager;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<MemoryManager> _memoryManager;
  private Binding<PurgeManager> _purgeManager;
  private Binding<PeekabooManager> _peekabooManager;
  private Binding<OperationFactory> _operationFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<CollectionEvents> _collectionEvents;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<AbstractEntityViewController> supertype;

  /**
   * The null provide key and the "members/" key make this binding inject fields into an existing
   * object but never create one; false means it is not a singleton, and the class is recorded as
   * the requester.
   */
  public ArticleViewController$$InjectAdapter() {
    super(null, "members/com.elretor.destinations.collectionview.controller.ArticleViewController", false, ArticleViewController.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each key is the fully qualified type name of the field, and ArticleViewController.class is
    // passed as the requester so link errors can name it.
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.elretor.destinations.collectionview.controller.ViewControllerFactory", ArticleViewController.class, getClass().getClassLoader());
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elretor.destinations.content.MemoryManager", ArticleViewController.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.elretor.destinations.operation.purge.PurgeManager", ArticleViewController.class, getClass().getClassLoader());
    _peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("com.elretor.destinations.placeholder.peekaboo.PeekabooManager", ArticleViewController.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.destinations.operation.OperationFactory", ArticleViewController.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.destinations.utils.NetworkUtils", ArticleViewController.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", ArticleViewController.class, getClass().getClassLoader());
    _collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.elretor.destinations.analytics.CollectionEvents", ArticleViewController.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elretor.destinations.utils.SharedResourceUtils", ArticleViewController.class, getClass().getClassLoader());
    // The superclass is requested by its "members/" key; the false flag lets
    // AbstractEntityViewController have no injected members of its own without failing the link.
    supertype = (Binding<AbstractEntityViewController>) linker.requestBinding("members/com.elretor.destinations.collectionview.controller.AbstractEntityViewController", ArticleViewController.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every binding goes into the members set and none into getBindings, because they are only
    // needed when members are injected, not to construct the object.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_peekabooManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_collectionEvents);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ArticleViewController object) {
    // Each get() follows its own binding's scope, so a field may receive a shared instance or a
    // new one.
    object._controllerFactory = _controllerFactory.get();
    object._memoryManager = _memoryManager.get();
    object._purgeManager = _purgeManager.get();
    object._peekabooManager = _peekabooManager.get();
    object._operationFactory = _operationFactory.get();
    object._networkUtils = _networkUtils.get();
    object._entitlementService = _entitlementService.get();
    object._collectionEvents = _collectionEvents.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    // The superclass members are injected last, after all of this class's fields have been set.
    supertype.injectMembers(object);
  }

}
