/*
 * Fills the injected fields of DynamicContentDownloadAndParseOperationBucket for Dagger 1. attach
 * asks the Linker for the bindings of the three collaborators and for the members binding of
 * OperationBucket. getDependencies reports all four so the graph can validate and link them.
 * injectMembers then assigns the bucket's package-private fields and hands the same object to the
 * superclass binding. attach must run before injectMembers, because every binding field is null
 * until then.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.operation.OperationBucket;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DynamicContentDownloadAndParseOperationBucket$$InjectAdapter extends Binding<DynamicContentDownloadAndParseOperationBucket>
        implements MembersInjector<DynamicContentDownloadAndParseOperationBucket> {
    private Binding<OperationFactory> _operationFactory;
    private Binding<PurgeManager> _purgeManager;
    private Binding<SharedResourceUtils> _sharedResourceUtils;
    private Binding<OperationBucket> supertype;

    /**
     * A null provide key alongside a members key means this binding only injects fields into an
     * instance that already exists and never constructs one. The false marks it as not a
     * singleton.
     */
    public DynamicContentDownloadAndParseOperationBucket$$InjectAdapter() {
        super(null, "members/com.elretor.destinations.operation.download.DynamicContentDownloadAndParseOperationBucket", false,
                DynamicContentDownloadAndParseOperationBucket.class);
    }

    @Override
    public void attach(Linker linker) {
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.destinations.operation.OperationFactory",
                DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
        _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.elretor.destinations.operation.purge.PurgeManager",
                DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
        _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elretor.destinations.utils.SharedResourceUtils",
                DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader());
        // The trailing false, true arguments request the superclass members binding without
        // requiring OperationBucket to declare injections. OperationBucket's own fields are
        // therefore filled through the same chain.
        supertype = (Binding<OperationBucket>) linker.requestBinding("members/com.elretor.destinations.operation.OperationBucket",
                DynamicContentDownloadAndParseOperationBucket.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_purgeManager);
        injectMembersBindings.add(_sharedResourceUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(DynamicContentDownloadAndParseOperationBucket object) {
        object._operationFactory = _operationFactory.get();
        object._purgeManager = _purgeManager.get();
        object._sharedResourceUtils = _sharedResourceUtils.get();
        supertype.injectMembers(object);
    }
}
