/*
 * Supplies PinCollectionDialogFragment to the Dagger object graph and fills its pin manager,
 * background executor and database helper fields. attach must run first, because it resolves the
 * bindings that getDependencies reports and that get and injectMembers read. get creates a
 * fragment and injects it. The fragment's constructor also calls inject on the application graph,
 * so get sets the fields a second time.
 */
package com.elretor.destinations.collectionview.pinning;

import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing injections and providers of PinCollectionDialogFragment.
 */
public final class PinCollectionDialogFragment$$InjectAdapter extends Binding<PinCollectionDialogFragment>
        implements MembersInjector<PinCollectionDialogFragment>, Provider<PinCollectionDialogFragment> {

    private Binding<PinManager> _pinManager;
    private Binding<BackgroundExecutor> _executor;
    private Binding<DatabaseUtils> _databaseUtils;

    public PinCollectionDialogFragment$$InjectAdapter() {
        // False marks this binding as not a singleton, so every get builds a new fragment.
        super("com.elretor.destinations.collectionview.pinning.PinCollectionDialogFragment",
                "members/com.elretor.destinations.collectionview.pinning.PinCollectionDialogFragment", false,
                PinCollectionDialogFragment.class);
    }

    @Override
    public void attach(Linker linker) {
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.elretor.destinations.collectionview.pinning.PinManager",
                PinCollectionDialogFragment.class, getClass().getClassLoader());
        _executor =
                (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", PinCollectionDialogFragment.class, getClass()
                        .getClassLoader());
        _databaseUtils =
                (Binding<DatabaseUtils>) linker.requestBinding("com.elretor.destinations.utils.DatabaseUtils", PinCollectionDialogFragment.class, getClass().getClassLoader());

    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only members-injection dependencies are reported, since the fragment has no constructor
        // parameters to inject.
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_databaseUtils);
    }

    @Override
    public PinCollectionDialogFragment get() {
        PinCollectionDialogFragment result = new PinCollectionDialogFragment();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PinCollectionDialogFragment object) {
        // The fields are written directly, which works because they are package-private and this
        // adapter is in the same package.
        object._pinManager = _pinManager.get();
        object._executor = _executor.get();
        object._databaseUtils = _databaseUtils.get();
    }
}
