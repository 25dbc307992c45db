/*
 * Supplies OperationProgressBar with its ThreadUtils through Dagger 1's binding protocol. attach
 * looks the dependency up by key, getDependencies reports it so it is linked first, and
 * injectMembers stores the resolved instance in the view. attach must come before injectMembers.
 */
package com.elretor.destinations.collectionview.view;

import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class that facilitates dependency injection with Dagger 1.
 */
public final class OperationProgressBar$$InjectAdapter extends Binding<OperationProgressBar> implements MembersInjector<OperationProgressBar> {
    private Binding<ThreadUtils> _threadUtils;

    public OperationProgressBar$$InjectAdapter() {
        // A null provide key limits this binding to injecting members of an existing instance;
        // false means not a singleton.
        super(null, "members/com.elretor.destinations.collectionview.view.OperationProgressBar", false, OperationProgressBar.class);
    }

    @Override
    public void attach(Linker linker) {
        this._threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", OperationProgressBar.class, this.getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._threadUtils);
    }

    @Override
    public void injectMembers(OperationProgressBar object) {
        // The field is package-private, so the same-package adapter assigns it directly.
        object._threadUtils = this._threadUtils.get();
    }
}
