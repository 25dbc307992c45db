/*
 * Fills the two package-private collaborator fields of
 * DynamicContentUpdateAndDownloadOperationList for Dagger 1. attach resolves the ArticleViewUtils
 * and OperationFactory bindings plus the OperationList members binding. getDependencies reports
 * all three for linking. injectMembers assigns the fields and then lets the superclass binding
 * inject the rest of the same object; the bindings stay null until attach runs.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.collectionview.controller.ArticleViewUtils;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DynamicContentUpdateAndDownloadOperationList$$InjectAdapter
        extends Binding<DynamicContentUpdateAndDownloadOperationList>
        implements MembersInjector<DynamicContentUpdateAndDownloadOperationList> {
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<OperationFactory> _operationFactory;
    private Binding<OperationList> supertype;

    /**
     * The null provide key means this binding can only inject an existing instance, never create
     * one.
     */
    public DynamicContentUpdateAndDownloadOperationList$$InjectAdapter() {
        super(null, "members/com.elretor.destinations.operation.download.DynamicContentUpdateAndDownloadOperationList", false,
                DynamicContentUpdateAndDownloadOperationList.class);
    }

    @Override
    public void attach(Linker linker) {
        _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.elretor.destinations.collectionview.controller.ArticleViewUtils",
                DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader());
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.elretor.destinations.operation.OperationFactory",
                DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader());
        // Requested as a members binding of the superclass that need not declare injections of its
        // own.
        supertype = (Binding<OperationList>) linker.requestBinding("members/com.elretor.destinations.operation.OperationList",
                DynamicContentUpdateAndDownloadOperationList.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(DynamicContentUpdateAndDownloadOperationList object) {
        object._articleViewUtils = _articleViewUtils.get();
        object._operationFactory = _operationFactory.get();
        // Superclass fields are filled after this class's own.
        supertype.injectMembers(object);
    }
}
