/*
 * Dagger adapter that constructs UpgradeHelper and injects its seven fields. attach resolves each
 * dependency's binding by its fully qualified class key, getDependencies reports them all as field
 * dependencies, and get creates the instance with the no-argument constructor and then fills the
 * fields through injectMembers. attach must run before get or injectMembers, since the binding
 * fields stay null until then.
 */
package com.elretor.destinations.persistence;

import com.elretor.destinations.analytics.AnalyticsAppEvents;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.SharedPreferencesFactory;
import com.elretor.destinations.utils.StorageUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
	private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
	private Binding<EntitlementService> _entitlementService;
	private Binding<FileUtils> _fileUtils;
	private Binding<BackgroundExecutor> _backgroundExecutor;
	private Binding<StorageUtils> _storageUtils;
	private Binding<SettingsService> _settingsService;
	private Binding<AnalyticsAppEvents> _appEvents;

	public UpgradeHelper$$InjectAdapter() {
		// The first key provides instances and the second, prefixed with members/, injects fields
		// into existing ones; true marks the binding as a singleton.
		super("com.elretor.destinations.persistence.UpgradeHelper", "members/com.elretor.destinations.persistence.UpgradeHelper", true, UpgradeHelper.class);
	}

	/**
	 * Each request names UpgradeHelper as the requiring class, so a missing binding is reported
	 * against it; this adapter's class loader is used to find the dependency's own adapter.
	 */
	@Override
	public void attach(Linker linker) {
		_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elretor.destinations.utils.SharedPreferencesFactory", UpgradeHelper.class, getClass().getClassLoader());
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", UpgradeHelper.class, getClass().getClassLoader());
		_fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.destinations.utils.FileUtils", UpgradeHelper.class, getClass().getClassLoader());
		_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", UpgradeHelper.class, getClass().getClassLoader());
		_storageUtils = (Binding<StorageUtils>) linker.requestBinding("com.elretor.destinations.utils.StorageUtils", UpgradeHelper.class, getClass().getClassLoader());
		_settingsService = (Binding<SettingsService>) linker.requestBinding("com.elretor.destinations.configuration.SettingsService", UpgradeHelper.class, getClass().getClassLoader());
		_appEvents = (Binding<AnalyticsAppEvents>) linker.requestBinding("com.elretor.destinations.analytics.AnalyticsAppEvents", UpgradeHelper.class, getClass().getClassLoader());
	}

	/**
	 * getBindings stays empty because construction takes no arguments; all seven go in the members
	 * set.
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_sharedPreferencesFactory);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_fileUtils);
		injectMembersBindings.add(_backgroundExecutor);
		injectMembersBindings.add(_storageUtils);
		injectMembersBindings.add(_settingsService);
		injectMembersBindings.add(_appEvents);
	}

	/**
	 * Each call makes a new UpgradeHelper; reuse comes from the singleton flag handled by the
	 * Dagger runtime, not here.
	 */
	@Override
	public UpgradeHelper get() {
		UpgradeHelper result = new UpgradeHelper();
		injectMembers(result);
		return result;
	}

	/**
	 * Calls get on each binding in declaration order, so each dependency is built or fetched
	 * before being stored.
	 */
	@Override
	public void injectMembers(UpgradeHelper object) {
		object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
		object._entitlementService = _entitlementService.get();
		object._fileUtils = _fileUtils.get();
		object._backgroundExecutor = _backgroundExecutor.get();
		object._storageUtils = _storageUtils.get();
		object._settingsService = _settingsService.get();
		object._appEvents = _appEvents.get();
	}
}
