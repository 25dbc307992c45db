/*
 * Supplies InvalidateLifecycleButton with its MemoryManager through Dagger 1's binding protocol.
 * attach resolves the dependency by key through the linker, getDependencies reports it so the
 * graph links it first, and injectMembers copies the resolved instance into the view. attach must
 * run before injectMembers, or the stored binding is still null when get is called.
 */
package com.elretor.destinations.collectionview.view;

import com.elretor.destinations.content.MemoryManager;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A class that facilitates dependency injection with Dagger 1.
 */
public final class InvalidateLifecycleButton$$InjectAdapter extends Binding<InvalidateLifecycleButton> implements MembersInjector<InvalidateLifecycleButton> {
    private Binding<MemoryManager> _memoryManager;

    public InvalidateLifecycleButton$$InjectAdapter() {
        // No provide key is passed, so this binding can only inject members into an instance that
        // already exists; false marks it as not a singleton.
        super(null, "members/com.elretor.destinations.collectionview.view.InvalidateLifecycleButton", false, InvalidateLifecycleButton.class);
    }

    @Override
    public void attach(Linker linker) {
        this._memoryManager = (Binding<MemoryManager>)linker.requestBinding("com.elretor.destinations.content.MemoryManager", InvalidateLifecycleButton.class, this.getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._memoryManager);
    }

    @Override
    public void injectMembers(InvalidateLifecycleButton object) {
        // Direct field write works because the adapter shares the view's package and the field is
        // package-private.
        object._memoryManager = this._memoryManager.get();
    }
}
