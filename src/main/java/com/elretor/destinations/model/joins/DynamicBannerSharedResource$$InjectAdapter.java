/*
 * Builds DynamicBannerSharedResource instances for Dagger. It has no injected fields of its own,
 * so attach requests only the members binding of DynamicContentSharedResource, and getDependencies
 * reports it. get creates an instance with the package-private constructor, and injectMembers
 * hands the instance to that binding. attach must run before get or injectMembers, because the
 * binding field stays null until then.
 */
package com.elretor.destinations.model.joins;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DynamicBannerSharedResource$$InjectAdapter extends
        Binding<DynamicBannerSharedResource> implements
        MembersInjector<DynamicBannerSharedResource>,
        Provider<DynamicBannerSharedResource> {
    private Binding<DynamicContentSharedResource> supertype;

    public DynamicBannerSharedResource$$InjectAdapter() {
        super(
                "com.elretor.destinations.model.joins.DynamicBannerSharedResource",
                "members/com.elretor.destinations.model.joins.DynamicBannerSharedResource",
                false,
                DynamicBannerSharedResource.class);
    }

    @Override
    public void attach(final Linker aLinker) {
        // The members/ key asks for the superclass's field injector rather than a provider of it,
        // so inherited injected fields get filled.
        supertype = (Binding<DynamicContentSharedResource>) aLinker
                .requestBinding(
                        "members/com.elretor.destinations.model.joins.DynamicContentSharedResource",
                        DynamicBannerSharedResource.class,
                        getClass()
                                .getClassLoader(), false,
                        true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> aGetBindings,
            final Set<Binding<?>> aInjectMembersBindings) {
        aInjectMembersBindings.add(supertype);
    }

    @Override
    public DynamicBannerSharedResource get() {
        final DynamicBannerSharedResource result = new DynamicBannerSharedResource();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(final DynamicBannerSharedResource aTargetInstance) {
        // All injection is delegated, since every injected field lives in the superclass.
        supertype
                .injectMembers(aTargetInstance);
    }

}
