/*
 * Creates and injects the singleton AuthenticationModel. SignalFactory and AuthenticationProvider
 * are passed to the constructor, and five more dependencies are assigned to package-private fields
 * afterwards. The graph must call attach before get or injectMembers, because both read the
 * bindings that attach stores.
 */
package com.elretor.destinations.auth;

import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.DatabaseUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code AuthenticationModel}'s constructor and members
 */
public final class AuthenticationModel$$InjectAdapter extends Binding<AuthenticationModel>
        implements MembersInjector<AuthenticationModel>, Provider<AuthenticationModel> {
    private Binding<OperationFactory> _operationFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<PinManager> _pinManager;
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<AuthenticationProvider> _authenticationProvider;
    private Binding<SignalFactory> _signalFactory;

    public AuthenticationModel$$InjectAdapter() {
        // The provide key allows the model to be built, the members key allows injection into an
        // existing instance, and true makes the graph reuse a single model.
        super("com.elretor.destinations.auth.AuthenticationModel", "members/com.elretor.destinations.auth.AuthenticationModel", true, AuthenticationModel.class);
    }

    @Override
    public void attach(Linker linker) {
        // Each dependency is looked up by its fully qualified class name, with AuthenticationModel
        // recorded as the class that needs it.
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", AuthenticationModel.class, getClass().getClassLoader());
        _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("com.elretor.destinations.auth.AuthenticationProvider", AuthenticationModel.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.destinations.operation.OperationFactory", AuthenticationModel.class, getClass().getClassLoader());
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", AuthenticationModel.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding("com.elretor.destinations.collectionview.pinning.PinManager", AuthenticationModel.class, getClass().getClassLoader());
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elretor.destinations.utils.DatabaseUtils", AuthenticationModel.class, getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", AuthenticationModel.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Constructor arguments go into getBindings and field dependencies go into
        // injectMembersBindings, which matches the split between get and injectMembers below.
        getBindings.add(_signalFactory);
        getBindings.add(_authenticationProvider);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public AuthenticationModel get() {
        // Construction comes first and field injection second, so while the model's constructor
        // runs, _operationFactory, _executor, _pinManager, _databaseUtils and _settingsService are
        // still null.
        AuthenticationModel result = new AuthenticationModel(_signalFactory.get(), _authenticationProvider.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AuthenticationModel object) {
        object._operationFactory = _operationFactory.get();
        object._executor = _executor.get();
        object._pinManager = _pinManager.get();
        object._databaseUtils = _databaseUtils.get();
        object._settingsService = _settingsService.get();
    }

}
