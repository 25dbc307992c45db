/*
 * Creates and field-injects ExternalIntentHandler objects for Dagger. attach looks up the three
 * dependency bindings by key, getDependencies reports them to the graph, and get builds a handler
 * and fills its fields through injectMembers. attach must run first, since the binding fields
 * start out null.
 */
package com.elretor.destinations.utils;

import com.elretor.destinations.analytics.AnalyticsTracker;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * ExternalIntentHandler adapter for Dagger.
 */
public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
    private Binding<AnalyticsTracker> _tracker;
    private Binding<FileUtils> _fileUtils;
    private Binding<UriUtils> _uriUtils;

    public ExternalIntentHandler$$InjectAdapter() {
        // The first key serves get() and the members/ key serves injectMembers(); true registers
        // the binding as a singleton, matching the class annotation.
        super("com.elretor.destinations.utils.ExternalIntentHandler", "members/com.elretor.destinations.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
    }

    @Override
    public void attach(Linker linker) {
        // Keys are fully qualified class names, and the class loader lets the linker find those
        // types' own adapters.
        this._tracker = (Binding<AnalyticsTracker>)linker.requestBinding("com.elretor.destinations.analytics.AnalyticsTracker", ExternalIntentHandler.class, this.getClass().getClassLoader());
        this._fileUtils = (Binding<FileUtils>)linker.requestBinding("com.elretor.destinations.utils.FileUtils", ExternalIntentHandler.class, this.getClass().getClassLoader());
        this._uriUtils = (Binding<UriUtils>)linker.requestBinding("com.elretor.destinations.utils.UriUtils", ExternalIntentHandler.class, this.getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // These are listed as members-injection dependencies, not get bindings, because they reach
        // the handler through its fields rather than its constructor.
        injectMembersBindings.add(this._tracker);
        injectMembersBindings.add(this._fileUtils);
        injectMembersBindings.add(this._uriUtils);
    }

    @Override
    public ExternalIntentHandler get() {
        ExternalIntentHandler result = new ExternalIntentHandler();
        this.injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(ExternalIntentHandler object) {
        object._tracker = this._tracker.get();
        object._fileUtils = this._fileUtils.get();
        object._uriUtils = this._uriUtils.get();
    }
}
