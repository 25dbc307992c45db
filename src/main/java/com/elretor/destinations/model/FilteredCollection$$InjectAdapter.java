/*
 * Dagger members-injection binding for FilteredCollection. attach asks the linker for the
 * DatabaseUtils binding and for Collection's members binding. getDependencies reports both
 * bindings to the graph, and injectMembers sets _databaseUtils and then passes the object to the
 * Collection binding so that the inherited fields are filled. attach must run before
 * injectMembers, because until then both bindings are null.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class FilteredCollection$$InjectAdapter extends Binding<FilteredCollection> implements MembersInjector<FilteredCollection> {
    private Binding<DatabaseUtils> _databaseUtils;
    private Binding<Collection> supertype;

    public FilteredCollection$$InjectAdapter() {
        super(null, "members/com.elretor.destinations.model.FilteredCollection", false, FilteredCollection.class);
    }

    @Override
    public void attach(Linker linker) {
        _databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.elretor.destinations.utils.DatabaseUtils", FilteredCollection.class, getClass().getClassLoader());
        // The "members/" key asks for Collection's members injector rather than a provider, which
        // lets injectMembers reuse it for the inherited fields.
        supertype = (Binding<Collection>) linker.requestBinding("members/com.elretor.destinations.model.Collection", FilteredCollection.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_databaseUtils);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(FilteredCollection object) {
        object._databaseUtils = _databaseUtils.get();
        supertype.injectMembers(object);
    }
}
