/*
 * Gives Dagger FontUtils instances through the no-argument constructor alone; FontUtils has no
 * injected fields, so no dependencies are linked or injected.
 */
package com.elretor.destinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * FontUtils adapter for Dagger.
 */
public final class FontUtils$$InjectAdapter extends Binding<FontUtils> implements Provider<FontUtils> {

    public FontUtils$$InjectAdapter() {
        super("com.elretor.destinations.utils.FontUtils", "members/com.elretor.destinations.utils.FontUtils", true, FontUtils.class);
    }

    @Override
    public FontUtils get() {
        FontUtils result = new FontUtils();

        return result;
    }
}
