/*
 * Lets the Dagger 1 object graph create and fill CardTemplate instances. attach() must run first
 * to look up the bindings for the parser and for Entity's members. get() then builds a template
 * with the no-argument constructor and passes it to injectMembers(), which sets the parser field
 * and hands the object to the Entity binding for the fields it inherits.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code CardTemplate}'s dependencies.
 *
 */
public final class CardTemplate$$InjectAdapter extends Binding<CardTemplate> implements MembersInjector<CardTemplate>, Provider<CardTemplate>{

	private Binding<EntityDeliveryServiceParser> _entityParser;
	/**
	 * Members-only binding for the superclass, so fields declared on Entity are injected as well.
	 */
	private Binding<Entity> supertype;
	
	public CardTemplate$$InjectAdapter()
	{
		// The false argument marks the binding as not a singleton, so each get() builds a new
		// instance.
		super("com.elretor.destinations.model.CardTemplate", "members/com.elretor.destinations.model.CardTemplate", false, CardTemplate.class);
	}

	@Override
	public void attach(Linker linker) {
		_entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.elretor.destinations.utils.EntityDeliveryServiceParser",CardTemplate.class, getClass().getClassLoader());
		supertype = (Binding<Entity>) linker.requestBinding("members/com.elretor.destinations.model.Entity", CardTemplate.class,
		getClass().getClassLoader(), false, true);
	}
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_entityParser);
		injectMembersBindings.add(supertype);
	}
	@Override
	public CardTemplate get() {
		CardTemplate result = new CardTemplate();
		injectMembers(result);
		return result;
	}
	@Override
	public void injectMembers(CardTemplate object) {
		object._entityParser = _entityParser.get();
		supertype.injectMembers(object);
	}
}
