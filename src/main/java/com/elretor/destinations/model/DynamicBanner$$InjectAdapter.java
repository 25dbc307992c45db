/*
 * Lets Dagger build and fill DynamicBanner objects. attach asks the Linker for the
 * EntityDeliveryServiceParser binding and for the members binding of DynamicContent. get creates a
 * banner with the no-argument constructor and hands it to injectMembers, which sets the parser
 * field and then has the DynamicContent binding inject the inherited fields. attach must run
 * before get or injectMembers, because both bindings are null until then.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Adapter to allow for Dependency injection of DynamicBanner objects
 */
public final class DynamicBanner$$InjectAdapter extends Binding<DynamicBanner> implements
        Provider<DynamicBanner>, MembersInjector<DynamicBanner> {
	@SuppressWarnings("NullableProblems")
    private Binding<EntityDeliveryServiceParser> _entityParser;
	@SuppressWarnings("NullableProblems")
    private Binding<DynamicContent> supertype;

	public DynamicBanner$$InjectAdapter() {
		// Registers under both the plain key and the members/ key, so one adapter serves requests
		// to provide a banner and requests to inject an existing one.
		super("com.elretor.destinations.model.DynamicBanner", "members/com.elretor.destinations.model.DynamicBanner", false, DynamicBanner.class);
    }

    @Override
	public void attach(Linker linker) {
		_entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding(
				"com.elretor.destinations.utils.EntityDeliveryServiceParser", DynamicBanner.class,
				getClass().getClassLoader());
        // The members/ key asks only for field injection of DynamicContent, not for a way to
        // construct one.
        supertype = (Binding<DynamicContent>) linker.requestBinding("members/com.elretor.destinations.model.DynamicContent",
                DynamicBanner.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(supertype);
    }

    @Override
    public DynamicBanner get() {
        DynamicBanner result = new DynamicBanner();
        injectMembers(result);
		return result;
    }

    @Override
    public void injectMembers(DynamicBanner object) {
        object._entityParser = _entityParser.get();
        supertype.injectMembers(object);
    }
}
