package com.elretor.destinations.operation.download;

import com.elretor.destinations.collectionview.controller.ArticleViewUtils;
import com.elretor.destinations.operation.OperationList;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding from the members/ lookup to the dependencies and parents necessary for injectMembers() and getDependencies().
 *
 **/
public final class DynamicContentUpdateOperationList$$InjectAdapter
    extends Binding<DynamicContentUpdateOperationList>
    implements MembersInjector<DynamicContentUpdateOperationList>
{
    private Binding<ArticleViewUtils> _articleViewUtils;
    private Binding<OperationList> supertype;

    public DynamicContentUpdateOperationList$$InjectAdapter()
    {
        // The provide key is null, so this adapter only injects members and never constructs the
        // object. The members key must match the class's fully qualified name.
        super(null, "members/com.elretor.destinations.operation.download.DynamicContentUpdateOperationList", false, DynamicContentUpdateOperationList.class);
    }

    /**
    * Used internally to initialize the bindings that {@code injectMembers()} and {@code getDependencies()} will use.
    *
    * @param linker The linker that JIT Bindings should be registered with.
    */
    @Override
    public void attach(Linker linker)
    {
        _articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("com.elretor.destinations.collectionview.controller.ArticleViewUtils", DynamicContentUpdateOperationList.class, getClass().getClassLoader());
        // The superclass members binding is requested with mustHaveInjections false, so
        // OperationList is not required to declare any @Inject members.
        supertype = (Binding<OperationList>)linker.requestBinding("members/com.elretor.destinations.operation.OperationList", DynamicContentUpdateOperationList.class, getClass().getClassLoader(), false, true);
    }

    /**
    * Returns the binding's dependencies.
    *
    * @param getBindings Set to add statically linked object graph dependencies bindings to this set.
    * @param injectMembersBindings Set to add members injection dependencies bindings to this set.
    */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Both bindings go into the members set because this class has no injected constructor.
        // The getBindings set is left empty.
        injectMembersBindings.add(_articleViewUtils);
        injectMembersBindings.add(supertype);
    }

    /**
    * Injects any member fields on the given object.
    *
    * @param object An object with members to be injected.
    */
    @Override
    public void injectMembers(DynamicContentUpdateOperationList object)
    {
        object._articleViewUtils = _articleViewUtils.get();
        // This class's own field is set before the superclass members are injected.
        supertype.injectMembers(object);
    }
}
