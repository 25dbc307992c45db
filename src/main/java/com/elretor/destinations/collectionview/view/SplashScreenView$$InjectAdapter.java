/*
 * Registers SplashScreenView with the Dagger 1 object graph as a members-only binding: it resolves
 * the five services the view needs and assigns them into the view's package-private fields. The
 * linker calls attach first to resolve each dependency by its class-name key. getDependencies then
 * reports those dependencies for graph validation, and injectMembers copies one value from each
 * binding into a given view.
 */
package com.elretor.destinations.collectionview.view;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Injects members of: com/elretor/destinations/collectionview/view/SplashScreenView
 */
public final class SplashScreenView$$InjectAdapter extends Binding<SplashScreenView>
        implements MembersInjector<SplashScreenView> {

    /**
     * Each field holds the binding resolved in attach. All are null until attach runs, so
     * getDependencies and injectMembers must not be called before it.
     */
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ThreadUtils> _threadUtils;

    /**
     * The null provide key means this binding can only inject an existing view and never
     * constructs one. The members key uses Dagger's "members/" prefix, and false marks the binding
     * as non-singleton.
     */
    public SplashScreenView$$InjectAdapter() {
		/*
		 * No additional dependencies 'cause it's for injecting members
		 * and we don't have constructor and super classes to inject.
		 */
        super(null, "members/com.elretor.destinations.collectionview.view.SplashScreenView", false,
                SplashScreenView.class);
    }

    @Override
    public void attach(Linker linker) {
		/* Getting temporary references to objects we depend on */
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
                "com.elretor.destinations.utils.concurrent.ThreadUtils", SplashScreenView.class,
                getClass().getClassLoader());
        _settingsService = (Binding<SettingsService>) linker.requestBinding(
                "com.elretor.destinations.configuration.SettingsService", SplashScreenView.class,
                getClass().getClassLoader());
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding(
                "com.elretor.destinations.utils.concurrent.BackgroundExecutor", SplashScreenView.class,
                getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
                "com.elretor.destinations.utils.DeviceUtils", SplashScreenView.class,
                getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding(
                "com.elretor.destinations.chrome.ChromeCustomization", SplashScreenView.class,
                getClass().getClassLoader());
    }

    /**
     * All five dependencies go into the members-injection set and none into getBindings, because
     * this binding never serves get().
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		/* Delegating requests to our dependencies. */
        injectMembersBindings.add(_threadUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_backgroundExecutor);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_chromeCustomization);
    }

    /**
     * Assigns straight into the view's fields, which works because the adapter shares the view's
     * package. Each value comes from its binding's get(), so whether instances are shared is
     * decided by the bindings that provide them.
     */
    @Override
    public void injectMembers(SplashScreenView object) {
		/* Injecting dependencies. */
        object._threadUtils = _threadUtils.get();
        object._settingsService = _settingsService.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._deviceUtils = _deviceUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
    }
}
