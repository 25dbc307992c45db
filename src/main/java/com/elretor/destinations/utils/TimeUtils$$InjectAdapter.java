package com.elretor.destinations.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<TimeUtils>} implementation which provides injectable instances of
 * {@code TimeUtils}.
 *
 * @see TimeUtils
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {

	public TimeUtils$$InjectAdapter() {
		// No constructor or field dependencies, so attach and getDependencies are not overridden;
		// true marks a singleton binding.
		super("com.elretor.destinations.utils.TimeUtils", "members/com.elretor.destinations.utils.TimeUtils", true, TimeUtils.class);
	}

	@Override
	public TimeUtils get() {
		TimeUtils result = new TimeUtils();
		return result;
	}
}
