package com.elretor.destinations.model;

import com.elretor.destinations.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Adapter to allow for Dependency injection of Banner objects
 */
public final class Banner$$InjectAdapter extends Binding<Banner> implements
        Provider<Banner>, MembersInjector<Banner> {
	@SuppressWarnings("NullableProblems")
    private Binding<EntityDeliveryServiceParser> _entityParser;
	@SuppressWarnings("NullableProblems")
    private Binding<ContentElement> supertype;

	public Banner$$InjectAdapter() {
		// Not a singleton binding, so every get() builds a new Banner.
		super("com.elretor.destinations.model.Banner", "members/com.elretor.destinations.model.Banner", false, Banner.class);
    }

    @Override
	public void attach(Linker linker) {
		_entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding(
				"com.elretor.destinations.utils.EntityDeliveryServiceParser", Banner.class,
				getClass().getClassLoader());
        // Fields declared in ContentElement are injected through its own members binding.
        supertype = (Binding<ContentElement>) linker.requestBinding("members/com.elretor.destinations.model.ContentElement",
                Banner.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(supertype);
    }

    @Override
    public Banner get() {
        // Uses the package-private constructor; all injected fields are set by injectMembers.
        Banner result = new Banner();
        injectMembers(result);
		return result;
    }

    @Override
    public void injectMembers(Banner object) {
        object._entityParser = _entityParser.get();
        // This class's field is set first, then ContentElement's injected fields.
        supertype.injectMembers(object);
    }
}
