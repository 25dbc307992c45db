/*
 * Dagger member-injection binding for SettingsFragment. attach asks the linker for one binding per
 * injected field. getDependencies reports those bindings to the graph. injectMembers copies each
 * binding's current value into the matching field. get builds a new fragment and runs
 * injectMembers on it. attach must run before get or injectMembers, because until then every
 * binding field is null and injection would throw NullPointerException.
 */
package com.elretor.destinations.library.settings;

import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.push.PushService;
import com.elretor.destinations.utils.AlertUtils;
import com.elretor.destinations.utils.BackdoorUtils;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.StorageUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a type's graph members.
 */
public final class SettingsFragment$$InjectAdapter extends Binding<SettingsFragment>
    implements MembersInjector<SettingsFragment>, Provider<SettingsFragment>
{
    private Binding<SettingsService> _settingsService;
    private Binding<StorageUtils> _storageUtils;
    private Binding<FileUtils> _fileUtils;
    private Binding<BackdoorUtils> _backdoorUtils;
    private Binding<AnalyticsTracker> _analyticsTracker;
    private Binding<DeviceUtils> _deviceUtils;
    private Binding<PushService> _pushService;
    private Binding<AlertUtils> _alertUtils;
    private Binding<ChromeCustomization> _chromeCustomization;
    private Binding<FontUtils> _fontUtils;

    public SettingsFragment$$InjectAdapter()
    {
        // In the Dagger binding constructor the arguments are the provide key, the members key, a
        // singleton flag and the requiring object. Passing false means each get() call builds a
        // new fragment rather than reusing one.
        super("com.elretor.destinations.library.settings.SettingsFragment", "members/com.elretor.destinations.library.settings.SettingsFragment", false, SettingsFragment.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependency graph.
     */
    @Override
    public void attach(Linker linker)
    {
        // Each key is the fully qualified class name of the dependency, and it must match the key
        // its provider is bound under. SettingsFragment.class is given as the requester, and the
        // adapter's own class loader is used to load the key. The cast is unchecked, so a binding
        // of the wrong type would only fail later, at assignment.
        _settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", SettingsFragment.class, getClass().getClassLoader());
        _storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.elretor.destinations.utils.StorageUtils", SettingsFragment.class, getClass().getClassLoader());
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.destinations.utils.FileUtils", SettingsFragment.class, getClass().getClassLoader());
        _backdoorUtils = (Binding<BackdoorUtils>) linker.requestBinding("com.elretor.destinations.utils.BackdoorUtils", SettingsFragment.class, getClass().getClassLoader());
        _analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elretor.destinations.analytics.AnalyticsTracker", SettingsFragment.class, getClass().getClassLoader());
        _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", SettingsFragment.class, getClass().getClassLoader());
        _pushService = (Binding<PushService>) linker.requestBinding("com.elretor.destinations.push.PushService", SettingsFragment.class, getClass().getClassLoader());
        _alertUtils = (Binding<AlertUtils>) linker.requestBinding("com.elretor.destinations.utils.AlertUtils", SettingsFragment.class, getClass().getClassLoader());
        _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", SettingsFragment.class, getClass().getClassLoader());
        _fontUtils = (Binding<FontUtils>) linker.requestBinding("com.elretor.destinations.utils.FontUtils", SettingsFragment.class, getClass().getClassLoader());
    }

    /**
     * Gets the set of other keys that represent dependencies
     * of this {@code Binding}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // All ten bindings go into injectMembersBindings and none go into getBindings, because
        // they feed fields rather than constructor parameters.
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_storageUtils);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_backdoorUtils);
        injectMembersBindings.add(_analyticsTracker);
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_pushService);
        injectMembersBindings.add(_alertUtils);
        injectMembersBindings.add(_chromeCustomization);
        injectMembersBindings.add(_fontUtils);
    }

    /**
     * Returns a fully-injected instance of this {@code Binding}'s type.
     */
    @Override
    public SettingsFragment get()
    {
        // The no-argument SettingsFragment constructor already asks the application graph to
        // inject the instance. The injectMembers call then assigns the same fields again from this
        // adapter's bindings.
        SettingsFragment result = new SettingsFragment()  ;
        injectMembers(result);
        return result;
    }

    /**
     * Injects any {@code @Inject} annotated fields in the given instance,
     * following the same rules as {@code Injector.injectMembers()}.
     */
    @Override
    public void injectMembers(SettingsFragment object)
    {
        // The fields are assigned directly, so they must stay package-private in SettingsFragment.
        // Making any of them private would stop this same-package adapter from compiling.
        object._settingsService = _settingsService.get();
        object._storageUtils = _storageUtils.get();
        object._fileUtils = _fileUtils.get();
        object._backdoorUtils = _backdoorUtils.get();
        object._analyticsTracker = _analyticsTracker.get();
        object._deviceUtils = _deviceUtils.get();
        object._pushService = _pushService.get();
        object._alertUtils = _alertUtils.get();
        object._chromeCustomization = _chromeCustomization.get();
        object._fontUtils = _fontUtils.get();
    }

}
