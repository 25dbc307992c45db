/*
 * Connects StorageUtils to the Dagger object graph. attach asks the Linker for a binding for each
 * of the four constructor arguments and each of the three injected fields. getDependencies reports
 * these as construction and member-injection dependencies. get builds an instance through the
 * constructor and then fills its fields. attach has to run before get or injectMembers, because
 * both read the binding fields it sets.
 */
package com.elretor.destinations.utils;

import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<StorageUtils>} implementation which injects members and provides injectable instances of
 * {@code StorageUtils}.
 *
 * @see StorageUtils
 */
public final class StorageUtils$$InjectAdapter extends Binding<StorageUtils> implements MembersInjector<StorageUtils>, Provider<StorageUtils> {
	/**
	 * Bindings for the constructor arguments, set in attach and read only when get constructs an
	 * instance.
	 */
	private Binding<SharedPreferencesFactory> parameter_sharedPreferencesFactory;
	private Binding<BackgroundExecutor> parameter_backgroundExecutor;
	private Binding<SignalFactory> parameter_signalFactory;
	private Binding<ActivityLifecycleService> parameter_activityLifecycleService;

	private Binding<DeviceUtils> field__deviceUtils;
	private Binding<FileUtils> field__fileUtils;
	private Binding<StorageLocationFactory> field__storageLocationFactory;

	public StorageUtils$$InjectAdapter() {
		// The first key is used for provision and the members/ key for field injection; true marks
		// the binding as a singleton, matching @Singleton on StorageUtils.
		super("com.elretor.destinations.utils.StorageUtils", "members/com.elretor.destinations.utils.StorageUtils", true, StorageUtils.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Each key is the fully qualified name of the dependency's type, and StorageUtils.class is
		// passed as the type that requires it.
		parameter_sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("com.elretor.destinations.utils.SharedPreferencesFactory", StorageUtils.class, getClass().getClassLoader());
		parameter_backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", StorageUtils.class, getClass().getClassLoader());
		parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", StorageUtils.class, getClass().getClassLoader());
		parameter_activityLifecycleService = (Binding<ActivityLifecycleService>) linker.requestBinding("com.elretor.destinations.utils.ActivityLifecycleService", StorageUtils.class, getClass().getClassLoader());

		field__deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", StorageUtils.class, getClass().getClassLoader());
		field__fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.destinations.utils.FileUtils", StorageUtils.class, getClass().getClassLoader());
		field__storageLocationFactory = (Binding<StorageLocationFactory>) linker.requestBinding("com.elretor.destinations.utils.StorageLocationFactory", StorageUtils.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Constructor arguments go into getBindings and field dependencies into
		// injectMembersBindings, matching how get and injectMembers use them.
		getBindings.add(parameter_sharedPreferencesFactory);
		getBindings.add(parameter_backgroundExecutor);
		getBindings.add(parameter_signalFactory);
		getBindings.add(parameter_activityLifecycleService);

		injectMembersBindings.add(field__deviceUtils);
		injectMembersBindings.add(field__fileUtils);
		injectMembersBindings.add(field__storageLocationFactory);
	}

	@Override
	public StorageUtils get() {
		// Arguments are passed in the order of the StorageUtils constructor parameters.
		StorageUtils result = new StorageUtils(parameter_sharedPreferencesFactory.get(), parameter_backgroundExecutor.get(), parameter_signalFactory.get(), parameter_activityLifecycleService.get());
		// Fields are filled only after the constructor returns, so the StorageUtils constructor
		// cannot use them.
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(StorageUtils object) {
		// The fields are package-private, which lets this adapter in the same package assign them
		// directly.
		object._deviceUtils = field__deviceUtils.get();
		object._fileUtils = field__fileUtils.get();
		object._storageLocationFactory = field__storageLocationFactory.get();
	}
}
