/*
 * Dagger binding that creates the singleton MemoryManager and fills in its fields. attach must run
 * first, because it asks the linker for the five dependency bindings by class-name key.
 * getDependencies then reports the SignalFactory as a constructor dependency and the other four as
 * field dependencies. get builds the instance from the SignalFactory and passes it to
 * injectMembers, which sets the four package-visible fields.
 */
package com.elretor.destinations.content;

import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.BitmapUtils;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding representing a type that can be injected.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager>
        implements MembersInjector<MemoryManager>, Provider<MemoryManager> {
    private Binding<BitmapUtils> bitmapUtilsBinding;
    private Binding<DeviceUtils> deviceUtilsBinding;
    private Binding<PreferencesService> preferencesServiceBinding;
    private Binding<ThreadUtils> threadUtilsBinding;
    private Binding<SignalFactory> signalFactoryBinding;

    public MemoryManager$$InjectAdapter() {
        // The first key provides new instances and the second injects members into existing ones;
        // true marks the binding as a singleton, matching the @Singleton on MemoryManager.
        super("com.elretor.destinations.content.MemoryManager", "members/com.elretor.destinations.content.MemoryManager", true, MemoryManager.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each binding stays null until this method runs, so get and injectMembers only work after
        // the linker has called attach.
        signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", MemoryManager.class, getClass().getClassLoader());
        deviceUtilsBinding = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", MemoryManager.class, getClass().getClassLoader());
        threadUtilsBinding = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", MemoryManager.class, getClass().getClassLoader());
        bitmapUtilsBinding = (Binding<BitmapUtils>) linker.requestBinding("com.elretor.destinations.utils.BitmapUtils", MemoryManager.class, getClass().getClassLoader());
        preferencesServiceBinding = (Binding<PreferencesService>) linker.requestBinding("com.elretor.destinations.utils.PreferencesService", MemoryManager.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Only the SignalFactory is a constructor argument, so it goes in the first set; the other
        // four are field injections and go in the second.
        getBindings.add(signalFactoryBinding);
        injectMembersBindings.add(deviceUtilsBinding);
        injectMembersBindings.add(threadUtilsBinding);
        injectMembersBindings.add(bitmapUtilsBinding);
        injectMembersBindings.add(preferencesServiceBinding);
    }

    @Override
    public MemoryManager get() {
        MemoryManager result = new MemoryManager(signalFactoryBinding.get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(MemoryManager object) {
        object._deviceUtils = deviceUtilsBinding.get();
        object._threadUtils = threadUtilsBinding.get();
        object._bitmapUtils = bitmapUtilsBinding.get();
        object._preferencesService = preferencesServiceBinding.get();
    }
}
