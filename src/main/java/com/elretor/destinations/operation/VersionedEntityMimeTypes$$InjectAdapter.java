/*
 * Lets Dagger create a VersionedEntityMimeTypes. The class has no injected fields, so there is no
 * attach or members step.
 */
package com.elretor.destinations.operation;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<VersionedEntityMimeTypes>} implementation for Dagger:
 * <ul>
 * <li>Providing VersionedEntityMimeTypes instances.
 * </ul>
 */
public final class VersionedEntityMimeTypes$$InjectAdapter extends Binding<VersionedEntityMimeTypes> implements Provider<VersionedEntityMimeTypes> {
    public VersionedEntityMimeTypes$$InjectAdapter() {
        // The true argument marks the binding as a singleton, matching the @Singleton annotation.
        // Dagger then keeps the first instance that get() returns.
        super("com.elretor.destinations.operation.VersionedEntityMimeTypes", "members/com.elretor.destinations.operation.VersionedEntityMimeTypes", true, VersionedEntityMimeTypes.class);
    }

    @Override
    public VersionedEntityMimeTypes get() {
        // The no-argument constructor needs no dependencies.
        VersionedEntityMimeTypes result = new VersionedEntityMimeTypes();
        return result;
    }
}
