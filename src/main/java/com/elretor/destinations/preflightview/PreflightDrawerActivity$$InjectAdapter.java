/*
 * Dagger binding for PreflightDrawerActivity. attach asks the Linker for a PreferencesService
 * binding and for the DpsActivity members binding, and getDependencies reports both as
 * members-injection dependencies. injectMembers fills the activity's field and then hands the same
 * object to the supertype binding. get builds an instance with the no-arg constructor and injects
 * it, so attach must have run before either call.
 */
package com.elretor.destinations.preflightview;

import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PreflightDrawerActivity>} implementation which injects the
 * members of {@link PreflightDrawerActivity} and provides instances built with
 * its public no-arg constructor.
 */
public final class PreflightDrawerActivity$$InjectAdapter extends Binding<PreflightDrawerActivity>
        implements MembersInjector<PreflightDrawerActivity>, Provider<PreflightDrawerActivity>
{
    /**
     * Stays null until attach resolves it, and injectMembers dereferences it.
     */
    private Binding<PreferencesService> _preferencesService;
    private Binding<DpsActivity> supertype;

    public PreflightDrawerActivity$$InjectAdapter() {
        // The provide key is the class name and the members key adds the "members/" prefix. false
        // marks the binding as not a singleton, so each get returns a new activity.
        super(
                "com.elretor.destinations.preflightview.PreflightDrawerActivity",
                "members/com.elretor.destinations.preflightview.PreflightDrawerActivity",
                false,
                PreflightDrawerActivity.class);
    }

    @Override
    public void attach(Linker linker) {
        _preferencesService = (Binding<PreferencesService>)linker.requestBinding(
                "com.elretor.destinations.utils.PreferencesService", PreflightDrawerActivity.class, getClass().getClassLoader());
        // The false passed as mustHaveInjections lets this resolve even if DpsActivity declares no
        // @Inject fields.
        supertype = (Binding<DpsActivity>)linker.requestBinding(
                "members/com.elretor.destinations.utils.DpsActivity", PreflightDrawerActivity.class,
                getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Both go in the members set, not getBindings, because the activity is built by its plain
        // constructor and only its fields depend on them.
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public PreflightDrawerActivity get() {
        PreflightDrawerActivity result = new PreflightDrawerActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PreflightDrawerActivity object) {
        object._preferencesService = _preferencesService.get();
        // The activity's own field is set first, then the fields declared up the DpsActivity
        // chain.
        supertype.injectMembers(object);
    }
}
