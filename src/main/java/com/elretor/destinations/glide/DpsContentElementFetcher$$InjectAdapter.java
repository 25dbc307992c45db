/*
 * Fills the injected field of a DpsContentElementFetcher that was constructed elsewhere. attach
 * looks up the DpsSafeKeyGenerator binding, getDependencies reports it to the linker, and
 * injectMembers copies its value into the fetcher's field.
 */
package com.elretor.destinations.glide;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A dagger injection adapter for DpsContentElementFetcher
 * */
public final class DpsContentElementFetcher$$InjectAdapter extends Binding<DpsContentElementFetcher> implements MembersInjector<DpsContentElementFetcher> {
    private Binding<DpsSafeKeyGenerator> _safeKeyGenerator;

    public DpsContentElementFetcher$$InjectAdapter() {
        // The provide key is null and only MembersInjector is implemented, so the graph can inject
        // an existing fetcher but cannot create one; the fetcher's constructor needs a
        // DpsGlideUrl.
        super(null, "members/com.elretor.destinations.glide.DpsContentElementFetcher",
                false, DpsContentElementFetcher.class);
    }

    @Override
    public void attach(Linker linker) {
        _safeKeyGenerator = (Binding<DpsSafeKeyGenerator>) linker.requestBinding(
                "com.elretor.destinations.glide.DpsSafeKeyGenerator", DpsContentElementFetcher
                        .class, getClass()
                        .getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
                                Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_safeKeyGenerator);
    }

    @Override
    public void injectMembers(DpsContentElementFetcher object) {
        object._safeKeyGenerator = _safeKeyGenerator.get();
    }
}
