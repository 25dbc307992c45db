/*
 * Lets the injection framework build the singleton LoggingService and fill its five injected
 * fields. attach looks up a binding for each dependency by class name, and getDependencies lists
 * them as member dependencies for graph validation. get constructs the service, then passes it to
 * injectMembers, which assigns each binding's value to the matching field. attach must run before
 * the other methods, since they read the bindings it stores.
 */
package com.elretor.destinations.logging;

import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding help class for injection.
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService>
        implements MembersInjector<LoggingService>, Provider<LoggingService> {
    private Binding<SettingsService> _settingsService;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<HttpUtils> _httpUtils;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public LoggingService$$InjectAdapter() {
        // true marks this binding as a singleton, matching the @Singleton on LoggingService, so
        // the framework reuses the one instance that get returns instead of building a new one per
        // request.
        super("com.elretor.destinations.logging.LoggingService", "members/com.elretor.destinations.logging.LoggingService", true, LoggingService.class);
    }

    /**
     * Used internally to link bindings/providers together
     */
    @Override
    public void attach(Linker linker) {
        // Each key is the dependency's fully qualified class name, and LoggingService is named as
        // the class requiring it.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", LoggingService.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", LoggingService.class, getClass().getClassLoader());
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elretor.destinations.utils.HttpUtils", LoggingService.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elretor.destinations.analytics.AnalyticsTracker", LoggingService.class, getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", LoggingService.class, getClass().getClassLoader());
    }

    /**
     * Used internally to get dependencies.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // The service is built with a no-argument constructor, so nothing goes into getBindings;
        // all five dependencies are member dependencies.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_httpUtils);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_backgroundExecutor);
    }

    /**
     * Used internally to provide a value.
     */
    @Override
    public LoggingService get() {
        // Construction and injection happen together here, so callers of get receive a service
        // whose fields are already set.
        LoggingService result = new LoggingService();
        injectMembers(result);
        return result;
    }

    /**
     * Used internally to inject fields.
     */
    @Override
    public void injectMembers(LoggingService object) {
        // Each assignment is independent, so the order here does not need to match the order of
        // the service's field declarations.
        object._settingsService = _settingsService.get();
        object._deviceUtils = _deviceUtils.get();
        object._httpUtils = _httpUtils.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}
