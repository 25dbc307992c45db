/*
 * Builds CollectionElement instances for Dagger and fills their three injected fields. attach asks
 * the Linker for the SignalFactory, BackgroundExecutor and EntityFactory bindings by key, and
 * getDependencies reports them as members-injection dependencies. get creates an element with the
 * no-argument constructor and then runs injectMembers on it. attach must run before get or
 * injectMembers, because the three binding fields stay null until then.
 */
package com.elretor.destinations.model.joins;

import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A class which dagger will use to construct the CollectionElement.
 *
 */
public final class CollectionElement$$InjectAdapter extends Binding<CollectionElement>
        implements MembersInjector<CollectionElement>, Provider<CollectionElement>
{
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<EntityFactory> _entityFactory;

    public CollectionElement$$InjectAdapter()
    {
        // The first key is used for provision and the second for members injection; false marks
        // the binding as not a singleton, so each get call builds a new element.
        super("com.elretor.destinations.model.joins.CollectionElement",
                "members/com.elretor.destinations.model.joins.CollectionElement",
                false, CollectionElement.class);
    }

    @Override
    public void attach(final Linker aLinker)
    {
        // Bindings for injectable fields
        _signalFactory =
                (Binding<SignalFactory>) aLinker.requestBinding("com.elretor.destinations.signal.SignalFactory",
                        CollectionElement.class, getClass().getClassLoader());
        _executor =
                (Binding<BackgroundExecutor>) aLinker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor",
                        CollectionElement.class, getClass().getClassLoader());
        _entityFactory =
                (Binding<EntityFactory>) aLinker.requestBinding("com.elretor.destinations.model.factory.EntityFactory",
                        CollectionElement.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(final Set<Binding<?>> aGetBindings,
            final Set<Binding<?>> aInjectMembersBindings)
    {
        aInjectMembersBindings.add(_signalFactory);
        aInjectMembersBindings.add(_executor);
        aInjectMembersBindings.add(_entityFactory);
    }

    @Override
    public CollectionElement get()
    {
        // The no-argument constructor is the ORM one, which marks the element as already
        // persisted, so an element made here is not written by persist until a setter clears that
        // flag.
        final CollectionElement result = new CollectionElement();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final CollectionElement aTargetInstance)
    {
        // Only the three instance fields are set here; the static PersistenceManager is filled
        // separately by the static injection class.
        aTargetInstance._signalFactory = _signalFactory.get();
        aTargetInstance._executor = _executor.get();
        aTargetInstance._entityFactory = _entityFactory.get();
    }
}
