/*
 * Dagger binding that creates and fills in InAppBrowserActivity instances: attach() asks the
 * linker for the ChromeCustomization binding and the DpsActivity members binding, and
 * getDependencies() reports both as members-injection dependencies. get() and injectMembers() read
 * those bindings, so attach() must run first or they fail on null fields.
 */
package com.elretor.destinations;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.utils.DpsActivity;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class InAppBrowserActivity$$InjectAdapter extends Binding<InAppBrowserActivity> implements Provider<InAppBrowserActivity>, MembersInjector<InAppBrowserActivity>
{
	private Binding<ChromeCustomization> _chromeCustomization;
	private Binding<DpsActivity> supertype;

	public InAppBrowserActivity$$InjectAdapter()
	{
		// The false flag marks the binding as not a singleton, so each get() builds a new
		// activity.
		super("com.elretor.destinations.InAppBrowserActivity", "members/com.elretor.destinations.InAppBrowserActivity", false, InAppBrowserActivity.class);
	}

	@Override
	public void attach(Linker linker)
	{
		_chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", InAppBrowserActivity.class, getClass()
				.getClassLoader());
		// The "members/" key asks for DpsActivity's members injector rather than a provider, so
		// the superclass's injected fields can be filled.
		supertype = (Binding<DpsActivity>) linker.requestBinding("members/com.elretor.destinations.utils.DpsActivity", InAppBrowserActivity.class, getClass().getClassLoader(), false,
				true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_chromeCustomization);
		injectMembersBindings.add(supertype);
	}

	@Override
	public InAppBrowserActivity get()
	{
		InAppBrowserActivity result = new InAppBrowserActivity();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(InAppBrowserActivity object)
	{
		object._chromeCustomization = _chromeCustomization.get();
		// Delegating to the supertype binding fills the fields DpsActivity declares, which this
		// adapter does not set itself.
		supertype.injectMembers(object);
	}

}
