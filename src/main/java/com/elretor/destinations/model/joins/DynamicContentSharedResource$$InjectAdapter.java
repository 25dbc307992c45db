/*
 * Fills the three @Inject fields of DynamicContentSharedResource from Dagger's binding graph.
 * attach must run first, storing one binding per field type looked up by class name.
 * getDependencies then reports these as member-injection dependencies, and injectMembers copies
 * each binding's value into the matching package-private field. The resource's postConstruct reads
 * two of these fields, so injection has to happen before it.
 */
package com.elretor.destinations.model.joins;

import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.SharedResourceUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding} that injects the {@code @Inject} annotated fields of
 * {@link DynamicContentSharedResource}.
 */
public final class DynamicContentSharedResource$$InjectAdapter extends Binding<DynamicContentSharedResource>
        implements MembersInjector<DynamicContentSharedResource> {
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<SharedResourceUtils> _sharedResourceUtils;

    public DynamicContentSharedResource$$InjectAdapter() {
        // The null provide key means this adapter never constructs instances and only injects
        // members; false marks it as not a singleton.
        super(null, "members/com.elretor.destinations.model.joins.DynamicContentSharedResource", false,
                DynamicContentSharedResource.class);
    }

    /**
     * Requests the bindings for the injected fields.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void attach(Linker linker) {
        // Each key is the field type's fully qualified name, and DynamicContentSharedResource is
        // named as the class requiring it.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding(
                "com.elretor.destinations.signal.SignalFactory", DynamicContentSharedResource.class,
                getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker
                .requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor",
                        DynamicContentSharedResource.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker
                .requestBinding("com.elretor.destinations.utils.SharedResourceUtils",
                        DynamicContentSharedResource.class, getClass().getClassLoader());

    }

    /**
     * Reports the bindings this adapter depends on.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_sharedResourceUtils);
    }

    /**
     * Sets the {@code @Inject} annotated fields of the given instance.
     */
    @Override
    public void injectMembers(DynamicContentSharedResource object) {
        // Calling this before attach leaves the bindings null and throws NullPointerException.
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
    }
}
