/*
 * Injects the OperationFactory into a CollectionElementsDownloadOperationBucket that was already
 * built, then forwards the object to the OperationBucket members binding for the fields the base
 * class declares. There is no provide key, because the bucket's constructor needs a
 * CollectionElement and a FilteredCollection that Dagger does not supply. Dagger first calls
 * attach to resolve both bindings, then getDependencies to list them, then injectMembers for each
 * instance.
 */
package com.elretor.destinations.operation.collection;

import com.elretor.destinations.operation.OperationBucket;
import com.elretor.destinations.operation.OperationFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<CollectionElementsDownloadOperationBucket>} implementation for Dagger:
 * <ul>
 * <li>Injecting CollectionElementsDownloadOperationBucket's members.
 * </ul>
 */
public final class CollectionElementsDownloadOperationBucket$$InjectAdapter extends Binding<CollectionElementsDownloadOperationBucket> implements MembersInjector<CollectionElementsDownloadOperationBucket> {
    private Binding<OperationFactory> _operationFactory;
    private Binding<OperationBucket> supertype;

    public CollectionElementsDownloadOperationBucket$$InjectAdapter() {
        super(null, "members/com.elretor.destinations.operation.collection.CollectionElementsDownloadOperationBucket", false, CollectionElementsDownloadOperationBucket.class);
    }

    public void attach(Linker linker) {
        this._operationFactory = (Binding) linker.requestBinding("com.elretor.destinations.operation.OperationFactory", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader());
        // The supertype key is the OperationBucket members binding, not the class's own binding.
        // The final false and true flags let it resolve even if OperationBucket declares no
        // injected fields.
        this.supertype = (Binding) linker.requestBinding("members/com.elretor.destinations.operation.OperationBucket", CollectionElementsDownloadOperationBucket.class, getClass().getClassLoader(), false, true);
    }

    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(this._operationFactory);
        // Both bindings are members-only dependencies. The empty getBindings set reflects that
        // nothing is needed to construct the bucket.
        injectMembersBindings.add(this.supertype);
    }

    /**
     * _operationFactory must be set here before the bucket's getItems runs, because every
     * submitOperation calls through it.
     */
    public void injectMembers(CollectionElementsDownloadOperationBucket object) {
        object._operationFactory = this._operationFactory.get();
        this.supertype.injectMembers(object);
    }
}
