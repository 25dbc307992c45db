/*
 * Binds Article for the injection framework: attach resolves a binding for the entity parser and a
 * members binding for DynamicContent, and get builds an Article with the no-arg constructor and
 * then fills its fields. attach must run before get or injectMembers, because both read the
 * bindings it sets.
 */
package com.elretor.destinations.model;

import com.elretor.destinations.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Adapter to allow for Dependency injection of Article objects
 */
public final class Article$$InjectAdapter extends Binding<Article> implements
        Provider<Article>, MembersInjector<Article> {
	@SuppressWarnings("NullableProblems")
    private Binding<EntityDeliveryServiceParser> _entityParser;
	@SuppressWarnings("NullableProblems")
    private Binding<DynamicContent> supertype;

	public Article$$InjectAdapter() {
		// Not a singleton binding, so every get() builds a new Article.
		super("com.elretor.destinations.model.Article", "members/com.elretor.destinations.model.Article", false, Article.class);
    }

    @Override
	public void attach(Linker linker) {
		_entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding(
				"com.elretor.destinations.utils.EntityDeliveryServiceParser", Article.class,
				getClass().getClassLoader());
        // This is a members-only key, so it injects DynamicContent's fields into an Article that
        // already exists rather than building a new object.
        supertype = (Binding<DynamicContent>) linker.requestBinding("members/com.elretor.destinations.model.DynamicContent",
                Article.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        // Both bindings go into the members set and the get set stays empty, because get only
        // calls the no-arg constructor, which takes no arguments.
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(supertype);
    }

    @Override
    public Article get() {
        Article result = new Article();
        injectMembers(result);
		return result;
    }

    @Override
    public void injectMembers(Article object) {
        object._entityParser = _entityParser.get();
        // Article's own field is set first, then the superclass binding fills the fields
        // DynamicContent declares.
        supertype.injectMembers(object);
    }
}
