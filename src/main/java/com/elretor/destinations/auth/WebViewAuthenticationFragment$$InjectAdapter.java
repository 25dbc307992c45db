/*
 * Wires WebViewAuthenticationFragment into a Dagger 1 object graph. attach asks the Linker for one
 * binding per injected dependency, each keyed by its fully qualified class name. getDependencies
 * reports those eight bindings as members-injection dependencies, and injectMembers copies each
 * binding's value into the fragment's package-visible fields. get builds a fragment and injects
 * it. attach must run before get or injectMembers, because until then every binding field is null.
 */
package com.elretor.destinations.auth;

import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class WebViewAuthenticationFragment$$InjectAdapter extends Binding<WebViewAuthenticationFragment> implements MembersInjector<WebViewAuthenticationFragment>, Provider<WebViewAuthenticationFragment> {

	private Binding<EntitlementService> _entitlementService;
	private Binding<DeviceUtils> _deviceUtils;
	private Binding<AnalyticsTracker> _analyticsTracker;
	private Binding<WebViewUtils> _webViewUtils;
	private Binding<BackgroundExecutor> _executor;
	private Binding<HttpUtils> _httpUtils;
	private Binding<ChromeCustomization> _chromeCustomization;
	private Binding<FontUtils> _fontUtils;

	public WebViewAuthenticationFragment$$InjectAdapter() {
		// The provide key is the class name and the members key adds the "members/" prefix. False
		// marks the binding as not a singleton, so each get call builds a new fragment.
		super("com.elretor.destinations.auth.WebViewAuthenticationFragment", "members/com.elretor.destinations.auth.WebViewAuthenticationFragment", false, WebViewAuthenticationFragment.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker) {
		// Passing the fragment class as the requester ties each lookup to it, and this class's
		// loader resolves the key.
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.elretor.destinations.entitlement.EntitlementService", WebViewAuthenticationFragment.class, getClass().getClassLoader());
		_deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
		_analyticsTracker = (Binding<AnalyticsTracker>) linker.requestBinding("com.elretor.destinations.analytics.AnalyticsTracker", WebViewAuthenticationFragment.class, getClass().getClassLoader());
		_webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.elretor.destinations.web.WebViewUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", WebViewAuthenticationFragment.class, getClass().getClassLoader());
		_httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.elretor.destinations.utils.HttpUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
		_chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", WebViewAuthenticationFragment.class, getClass().getClassLoader());
		_fontUtils = (Binding<FontUtils>) linker.requestBinding("com.elretor.destinations.utils.FontUtils", WebViewAuthenticationFragment.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All eight go into the members-injection set and none into getBindings, because they fill
		// fields rather than constructor arguments.
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_deviceUtils);
		injectMembersBindings.add(_analyticsTracker);
		injectMembersBindings.add(_webViewUtils);
		injectMembersBindings.add(_executor);
		injectMembersBindings.add(_httpUtils);
		injectMembersBindings.add(_chromeCustomization);
		injectMembersBindings.add(_fontUtils);
	}

	@Override
	public WebViewAuthenticationFragment get() {
		// The fragment's own constructor also injects itself from the application graph, so the
		// call below assigns the same fields a second time from these bindings.
		WebViewAuthenticationFragment result = new WebViewAuthenticationFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(WebViewAuthenticationFragment object) {
		// Fields are written directly, so this class must sit in the fragment's package. Each
		// value is whatever that binding's get returns at the moment of injection.
		object._entitlementService = _entitlementService.get();
		object._deviceUtils = _deviceUtils.get();
		object._analyticsTracker = _analyticsTracker.get();
		object._webViewUtils = _webViewUtils.get();
		object._executor = _executor.get();
		object._httpUtils = _httpUtils.get();
		object._chromeCustomization = _chromeCustomization.get();
		object._fontUtils = _fontUtils.get();
	}

}
