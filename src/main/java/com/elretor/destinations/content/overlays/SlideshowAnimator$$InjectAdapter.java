/*
 * Dagger members injector for SlideshowAnimator that fills its factory field. attach resolves the
 * AnimatorSetFactory binding through the linker, getDependencies reports it as a members-injection
 * dependency, and injectMembers copies the resolved instance into the animator. attach must run
 * before injectMembers, because the binding field is null until then.
 */
package com.elretor.destinations.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injection adapter that injects the {@link AnimatorSetFactory} into {@link SlideshowAnimator}
 * instances.
 */
public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator> implements MembersInjector<SlideshowAnimator> {
    private Binding<AnimatorSetFactory> _animatorSetFactory;

    public SlideshowAnimator$$InjectAdapter() {
        // A null provide key with only a members key means this adapter injects fields into
        // existing instances and does not construct them.
        super(null, "members/com.elretor.destinations.content.overlays.SlideshowAnimator", false, SlideshowAnimator.class);
    }

    @Override
    public void attach(Linker linker) {
        _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding("com.elretor.destinations.content.overlays.AnimatorSetFactory", SlideshowAnimator.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_animatorSetFactory);
    }

    @Override
    public void injectMembers(SlideshowAnimator object) {
        object._animatorSetFactory = _animatorSetFactory.get();
    }
}
