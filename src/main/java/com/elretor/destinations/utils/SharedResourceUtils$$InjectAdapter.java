/*
 * Supplies SharedResourceUtils to the dependency graph. attach looks up the SettingsService
 * binding, getDependencies reports it, and get builds a new SharedResourceUtils from the service
 * that binding returns. attach must run before get, because the binding field is null until then.
 */
package com.elretor.destinations.utils;

import com.elretor.destinations.configuration.SettingsService;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Dagger binding that provides {@link SharedResourceUtils}.
 */
public final class SharedResourceUtils$$InjectAdapter extends Binding<SharedResourceUtils>
        implements Provider<SharedResourceUtils> {
    private Binding<SettingsService> settingsService;

    public SharedResourceUtils$$InjectAdapter() {
        // The true flag marks this binding as a singleton, which matches the Singleton annotation
        // on SharedResourceUtils.
        super("com.elretor.destinations.utils.SharedResourceUtils", "members/com.elretor.destinations.utils.SharedResourceUtils", true, SharedResourceUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", SharedResourceUtils.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(settingsService);
    }

    @Override
    public SharedResourceUtils get() {
        SharedResourceUtils result = new SharedResourceUtils(settingsService.get());
        return result;
    }
}
