/*
 * Supplies OperationProgressWheel with ThreadUtils and also runs the member injection of its
 * superclass ProgressWheel through Dagger 1's binding protocol. attach requests both bindings,
 * getDependencies reports both so they are linked first, and injectMembers fills this class's
 * field before handing the same object to the superclass binding. attach must run before
 * injectMembers.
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
public final class OperationProgressWheel$$InjectAdapter extends Binding<OperationProgressWheel> implements MembersInjector<OperationProgressWheel> {
    private Binding<ThreadUtils> _threadUtils;
    private Binding<ProgressWheel> supertype;

    public OperationProgressWheel$$InjectAdapter() {
        super(null, "members/com.elretor.destinations.collectionview.view.OperationProgressWheel", false, OperationProgressWheel.class);
    }

    @Override
    public void attach(Linker linker) {
        this._threadUtils = (Binding<ThreadUtils>)linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", OperationProgressWheel.class, this.getClass().getClassLoader());
        // A members-only key for ProgressWheel; the false argument lets the superclass have no
        // injectable members without failing.
        this.supertype = (Binding<ProgressWheel>)linker.requestBinding("members/com.elretor.destinations.collectionview.view.ProgressWheel", OperationProgressWheel.class, this.getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._threadUtils);
        injectMembersBindings.add(this.supertype);
    }

    @Override
    public void injectMembers(OperationProgressWheel object) {
        object._threadUtils = this._threadUtils.get();
        // Delegation lets fields declared in ProgressWheel receive injection too.
        this.supertype.injectMembers(object);
    }
}
