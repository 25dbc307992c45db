/*
 * Gives Dagger FileUtils instances by calling the no-argument constructor; with no injected fields
 * or dependencies, it needs no attach or injectMembers step.
 */
package com.elretor.destinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * FileUtils adapter for Dagger.
 */
public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {

    public FileUtils$$InjectAdapter() {
        super("com.elretor.destinations.utils.FileUtils", "members/com.elretor.destinations.utils.FileUtils", true, FileUtils.class);
    }

    @Override
    public FileUtils get() {
        FileUtils result = new FileUtils();

        return result;
    }
}
