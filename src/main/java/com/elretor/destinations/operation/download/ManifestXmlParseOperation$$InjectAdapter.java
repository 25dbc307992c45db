/*
 * Injects a ManifestXmlParseOperation's fields through Dagger: attach looks up a binding for the
 * PurgeManager and one for the Operation superclass's members, getDependencies reports both to the
 * graph, and injectMembers fills the object. attach must run before injectMembers, or both
 * bindings are still null.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.purge.PurgeManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestXmlParseOperation$$InjectAdapter extends Binding<ManifestXmlParseOperation> implements MembersInjector<ManifestXmlParseOperation> {
  private Binding<PurgeManager> _purgeManager;
  private Binding<Operation> supertype;

  public ManifestXmlParseOperation$$InjectAdapter() {
    // A null provide key makes this binding inject members only, so it cannot create instances.
    // The false marks it as not a singleton.
    super(null, "members/com.elretor.destinations.operation.download.ManifestXmlParseOperation", false, ManifestXmlParseOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.elretor.destinations.operation.purge.PurgeManager", ManifestXmlParseOperation.class, getClass().getClassLoader());
    // The trailing flags let the graph accept an Operation with no injectable members of its own.
    supertype = (Binding<Operation>) linker.requestBinding("members/com.elretor.destinations.operation.Operation", ManifestXmlParseOperation.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(ManifestXmlParseOperation object) {
    object._purgeManager = _purgeManager.get();
    // The superclass binding runs after this class's own field is set.
    supertype.injectMembers(object);
  }

}
