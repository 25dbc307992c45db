package com.elretor.destinations.push;

import com.google.firebase.messaging.FirebaseMessagingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding and members injector for {@link DpsFcmListenerService}.
 */
public final class DpsFcmListenerService$$InjectAdapter
    extends Binding<DpsFcmListenerService>
    implements MembersInjector<DpsFcmListenerService>, Provider<DpsFcmListenerService> {
  private Binding<PushService> _pushService;
  private Binding<FirebaseMessagingService> supertype;

  public DpsFcmListenerService$$InjectAdapter() {
    // The "members/" key is used for members injection. false means a new instance is made on each
    // request.
    super("com.elretor.destinations.push.DpsFcmListenerService", "members/com.elretor.destinations.push.DpsFcmListenerService", false, DpsFcmListenerService.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    _pushService = (Binding<PushService>) linker.requestBinding("com.elretor.destinations.push.PushService", DpsFcmListenerService.class, getClass().getClassLoader());
    // The superclass is linked as a library binding that need not have injections, because
    // FirebaseMessagingService declares no @Inject fields.
    supertype = (Binding<FirebaseMessagingService>) linker.requestBinding("members/com.google.firebase.messaging.FirebaseMessagingService", DpsFcmListenerService.class, getClass().getClassLoader(), /* mustHaveInjections */ false, /* library */ true);
  }

  /**
   * Used internally to obtain dependencies for members injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Only members-injection dependencies are listed, because the constructor takes no arguments.
    injectMembersBindings.add(_pushService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully-constructed instance, with injections completed.
   */
  @Override
  public DpsFcmListenerService get() {
    // The constructor already injects itself from the application graph, so injectMembers assigns
    // the same fields a second time.
    DpsFcmListenerService result = new DpsFcmListenerService();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * recursively for all of its superclasses.
   */
  @Override
  public void injectMembers(DpsFcmListenerService object) {
    object._pushService = _pushService.get();
    // Subclass fields are set first, then the superclass members.
    supertype.injectMembers(object);
  }

}
