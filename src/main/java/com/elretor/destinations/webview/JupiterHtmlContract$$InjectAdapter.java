/*
 * Dagger 1 binding that fills JupiterHtmlContract's _threadUtils field. attach resolves the
 * ThreadUtils binding through the linker, getDependencies reports it, and injectMembers copies its
 * value in, so attach must run before injectMembers.
 */
package com.elretor.destinations.webview;

import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class JupiterHtmlContract$$InjectAdapter 
              extends Binding<JupiterHtmlContract>
              implements MembersInjector<JupiterHtmlContract> {
	private Binding<ThreadUtils> _threadUtils;

	public JupiterHtmlContract$$InjectAdapter() {
		// The null provide key means this binding only injects members into existing instances and
		// never constructs one.
		super (null, "members/com.elretor.destinations.webview.JupiterHtmlContract", false, JupiterHtmlContract.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", JupiterHtmlContract.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_threadUtils);
	}

	@Override
	public void injectMembers(JupiterHtmlContract object) {
		object._threadUtils = (ThreadUtils)_threadUtils.get();
	}
}
