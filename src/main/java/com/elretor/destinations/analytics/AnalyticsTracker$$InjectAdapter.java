/*
 * Builds AnalyticsTracker instances for the Dagger 1 runtime graph and fills their five injected
 * fields. The linker first calls attach to resolve one Binding per dependency by its fully
 * qualified class-name key. getDependencies then reports those bindings so the graph can link and
 * check them. get and injectMembers read values from those bindings, so attach must run before
 * either, or the binding fields are still null.
 */
package com.elretor.destinations.analytics;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.utils.AlertUtils;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PreferencesService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection adapter for {@link AnalyticsTracker}, used by Dagger
 * in runtime for proper injection of the member fields.
 * 
 */
public final class AnalyticsTracker$$InjectAdapter extends Binding<AnalyticsTracker>
						implements MembersInjector<AnalyticsTracker>, Provider<AnalyticsTracker> {
					/**
					 * One binding per injected field of AnalyticsTracker; each stays null until
					 * attach assigns it.
					 */
					private Binding<AlertUtils> _alertUtils;
					private Binding<PreferencesService> _preferencesService;
					private Binding<SettingsService> _settingsService;
					private Binding<NetworkUtils> _networkUtils;
					private Binding<DeviceUtils> _deviceUtils;

					public AnalyticsTracker$$InjectAdapter() {
						// The first key serves provision requests and the "members/" key serves
						// field-only injection requests; true marks the binding singleton, and the
						// class is the requiredBy value for error messages.
						super("com.elretor.destinations.analytics.AnalyticsTracker",
								"members/com.elretor.destinations.analytics.AnalyticsTracker",
								true, AnalyticsTracker.class);
					}

					@Override
					public void attach(Linker linker) {
						// Each dependency is looked up by its class-name key with AnalyticsTracker
						// as requester; the cast is unchecked because the linker returns a raw
						// Binding.
						_alertUtils = (Binding<AlertUtils>) linker.
								requestBinding("com.elretor.destinations.utils.AlertUtils",
										AnalyticsTracker.class, getClass().getClassLoader());
						_preferencesService = (Binding<PreferencesService>) linker.
								requestBinding("com.elretor.destinations.utils.PreferencesService",
										AnalyticsTracker.class, getClass().getClassLoader());
						_settingsService = (Binding<SettingsService>) linker.
								requestBinding("com.elretor.destinations.configuration.SettingsService",
										AnalyticsTracker.class, getClass().getClassLoader());
						_networkUtils = (Binding<NetworkUtils>) linker.
								requestBinding("com.elretor.destinations.utils.NetworkUtils",
										AnalyticsTracker.class, getClass().getClassLoader());
						_deviceUtils = (Binding<DeviceUtils>) linker.
								requestBinding("com.elretor.destinations.utils.DeviceUtils",
										AnalyticsTracker.class, getClass().getClassLoader());
					}

					@Override
					public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
						// Only members bindings are reported; getBindings stays empty because the
						// constructor used by get takes no arguments.
						injectMembersBindings.add(_alertUtils);
						injectMembersBindings.add(_preferencesService);
						injectMembersBindings.add(_settingsService);
						injectMembersBindings.add(_networkUtils);
						injectMembersBindings.add(_deviceUtils);
					}

					@Override
					public AnalyticsTracker get() {
						// The no-arg constructor leaves every injected field null, so
						// injectMembers must follow before the object is handed out.
						AnalyticsTracker result = new AnalyticsTracker();
						injectMembers(result);
						return result;
					}

					@Override
					public void injectMembers(AnalyticsTracker object) {
						// Fields are assigned directly, which works because they are
						// package-private in the same package; each get call goes through the
						// dependency's own binding.
						object._alertUtils = _alertUtils.get();
						object._preferencesService = _preferencesService.get();
						object._settingsService = _settingsService.get();
						object._networkUtils = _networkUtils.get();
						object._deviceUtils = _deviceUtils.get();
					}
}
