/*
 * Supplies Dagger with BitmapFactory instances built by constructor injection. attach looks up
 * bindings for the four constructor dependencies by key through the linker, getDependencies
 * reports them so the graph can link them, and get asks each for its current value and passes it
 * to the constructor. attach must run before get, or the binding fields are still null.
 */
package com.elretor.destinations.image;

import com.elretor.destinations.content.MemoryManager;
import com.elretor.destinations.utils.BitmapUtils;
import com.elretor.destinations.utils.FileUtils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * <code>Adapter</code> used by <code>Dagger</code> to inject <code>BitmapFactory</code> instances.
 */
public final class BitmapFactory$$InjectAdapter extends Binding<BitmapFactory> implements Provider<BitmapFactory> {
    private Binding<FileUtils> fileUtils;
    private Binding<BitmapUtils> bitmapUtils;
    private Binding<BitmapPool> bitmapPool;
    private Binding<MemoryManager> memoryManager;

    public BitmapFactory$$InjectAdapter() {
        // The true flag marks this binding as a singleton, matching the @Singleton annotation on
        // BitmapFactory.
        super("com.elretor.destinations.image.BitmapFactory", "members/com.elretor.destinations.image.BitmapFactory", true, BitmapFactory.class);
    }

    @Override
    public void attach(final Linker linker) {
        // BitmapFactory.class is passed as the class that needs each binding.
        fileUtils = (Binding<FileUtils>) linker.requestBinding("com.elretor.destinations.utils.FileUtils", BitmapFactory.class, getClass().getClassLoader());
        bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.elretor.destinations.utils.BitmapUtils", BitmapFactory.class, getClass().getClassLoader());
        bitmapPool = (Binding<BitmapPool>) linker.requestBinding("com.elretor.destinations.image.BitmapPool", BitmapFactory.class, getClass().getClassLoader());
        memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.elretor.destinations.content.MemoryManager", BitmapFactory.class, getClass().getClassLoader());
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getBindings, final Set<Binding<?>> injectMembersBindings) {
        // All four go into getBindings because they are constructor arguments;
        // injectMembersBindings stays empty.
        getBindings.add(fileUtils);
        getBindings.add(bitmapUtils);
        getBindings.add(bitmapPool);
        getBindings.add(memoryManager);
    }

    @Override
    public BitmapFactory get() {
        // The argument order must match the BitmapFactory constructor's parameter order.
        final BitmapFactory result = new BitmapFactory(fileUtils.get(), bitmapUtils.get(), bitmapPool.get(), memoryManager.get());
        return result;
    }
}
