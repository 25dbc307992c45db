/*
 * Dagger binding that creates ModelObjectCache with its no-argument constructor. It then sets the
 * applicationGraph field and runs the ReferenceObjectCache members injector. Both dependencies are
 * listed only in the members-injection set, since construction itself needs nothing.
 */
package com.elretor.destinations.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code com.elretor.destinations.persistence.ModelObjectCache}:
 * <pre>
 * public class ModelObjectCache {
 *   public ModelObjectCache();
 * }
 * </pre>
 */
public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache>{
  private Binding<ObjectGraph> applicationGraph;

  // Other binding relationships.
  private Binding<ReferenceObjectCache> supertype;

  public ModelObjectCache$$InjectAdapter() {
    // Singleton flag, so the whole graph shares one cache.
    super("com.elretor.destinations.persistence.ModelObjectCache", "members/com.elretor.destinations.persistence.ModelObjectCache", true, ModelObjectCache.class);
  }

  @Override public void attach(Linker linker) {
    // Requesting dagger.ObjectGraph hands the cache the graph itself, which its put method later
    // uses to inject objects it stores.
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", ModelObjectCache.class, getClass().getClassLoader());
    supertype = (Binding<ReferenceObjectCache>)linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", ModelObjectCache.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(supertype);
  }

  @Override public ModelObjectCache get() {
    ModelObjectCache result = new ModelObjectCache();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(ModelObjectCache object) {
    // The graph is assigned before the supertype injector runs, so it is in place before the cache
    // is returned from get.
    object.applicationGraph = applicationGraph.get();
    supertype.injectMembers(object);
  }
}
