/*
 * Dagger binding for PreflightLoginActivity. attach looks up bindings for PreferencesService,
 * ExternalIntentHandler, PreflightModel, PinManager and the DpsActivity members binding, and
 * getDependencies lists all five for members injection. injectMembers copies the four values into
 * the activity's fields and then runs the supertype injection. get constructs the activity with
 * the no-arg constructor before injecting it, and every path needs attach to have run, since the
 * fields start null.
 */
package com.elretor.destinations.preflightview;

import com.elretor.destinations.collectionview.pinning.PinManager;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.ExternalIntentHandler;
import com.elretor.destinations.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<PreflightLoginActivity>} implementation which injects the
 * members of {@link PreflightLoginActivity} and provides instances built with
 * its public no-arg constructor.
 */
public final class PreflightLoginActivity$$InjectAdapter extends Binding<PreflightLoginActivity>
        implements MembersInjector<PreflightLoginActivity>, Provider<PreflightLoginActivity>
{
    /**
     * These five stay null until attach assigns them, and injectMembers reads all of them.
     */
    private Binding<PreferencesService> _preferenceService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;
    private Binding<PreflightModel> _preflightModel;
    private Binding<PinManager> _pinManager;
    private Binding<DpsActivity> supertype;


    public PreflightLoginActivity$$InjectAdapter()
    {
        // The keys are the class name and its "members/" form; false means no singleton, so each
        // get creates a new activity.
        super("com.elretor.destinations.preflightview.PreflightLoginActivity",
                "members/com.elretor.destinations.preflightview.PreflightLoginActivity",
                false,
                PreflightLoginActivity.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _preferenceService = (Binding<PreferencesService>)linker.requestBinding(
                "com.elretor.destinations.utils.PreferencesService", PreflightLoginActivity.class, getClass().getClassLoader());
        _externalIntentHandler = (Binding<ExternalIntentHandler>)linker.requestBinding(
                "com.elretor.destinations.utils.ExternalIntentHandler", PreflightLoginActivity.class, getClass().getClassLoader());
        _preflightModel = (Binding<PreflightModel>)linker.requestBinding(
                "com.elretor.destinations.preflightview.PreflightModel", PreflightLoginActivity.class, getClass().getClassLoader());
        _pinManager = (Binding<PinManager>) linker.requestBinding(
                "com.elretor.destinations.collectionview.pinning.PinManager", PreflightLoginActivity.class, getClass().getClassLoader());
        // The false passed as mustHaveInjections lets the superclass binding resolve even when
        // DpsActivity has no @Inject fields.
        supertype = (Binding<DpsActivity>)linker.requestBinding(
                "members/com.elretor.destinations.utils.DpsActivity", PreflightLoginActivity.class,
                getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Everything goes in the members set because construction takes no arguments.
        injectMembersBindings.add(_preferenceService);
        injectMembersBindings.add(_externalIntentHandler);
        injectMembersBindings.add(_preflightModel);
        injectMembersBindings.add(_pinManager);
        injectMembersBindings.add(supertype);
    }

    @Override
    public PreflightLoginActivity get()
    {
        PreflightLoginActivity result = new PreflightLoginActivity();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PreflightLoginActivity object)
    {
        // These names must match the activity's package-private @Inject fields, for example
        // _preferenceService without the s.
        object._preferenceService = _preferenceService.get();
        object._externalIntentHandler = _externalIntentHandler.get();
        object._preflightModel = _preflightModel.get();
        object._pinManager = _pinManager.get();
        // Subclass fields are set first, then the fields declared in DpsActivity.
        supertype.injectMembers(object);
    }
}
