/*
 * Dagger members-injection binding for DpsSystemWebViewClient that never constructs the client; it
 * only fills the six injected fields of an existing instance and then passes the same object to
 * the binding for its Cordova superclass. The linker first calls attach to resolve each dependency
 * by key. getDependencies reports those bindings so the graph can be checked and linked, and
 * injectMembers reads their resolved values, so attach must run before injectMembers.
 */
package com.elretor.destinations.webview;

import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.ExtensibilityUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.SharedResourceUtils;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebViewClient;

public final class DpsSystemWebViewClient$$InjectAdapter extends Binding<DpsSystemWebViewClient> implements MembersInjector<DpsSystemWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<DpsPluginJSInterceptor> _dpsPluginJSInterceptor;
  private Binding<ExtensibilityUtils> _extensibilityUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SystemWebViewClient> supertype;

  public DpsSystemWebViewClient$$InjectAdapter() {
    // The null provide key together with the "members/" key makes this a members-only binding;
    // false marks it as not a singleton, and the class is recorded as the requirer.
    super(null, "members/com.elretor.destinations.webview.DpsSystemWebViewClient", false, com.elretor.destinations.webview.DpsSystemWebViewClient.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each dependency is looked up with its fully qualified class name as the key, this client as
    // the requirer, and this adapter's class loader passed along for the lookup.
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.destinations.utils.NetworkUtils", com.elretor.destinations.webview.DpsSystemWebViewClient.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.elretor.destinations.utils.SharedResourceUtils", com.elretor.destinations.webview.DpsSystemWebViewClient.class, getClass().getClassLoader());
    _dpsPluginJSInterceptor = (Binding<DpsPluginJSInterceptor>) linker.requestBinding("com.elretor.destinations.webview.DpsPluginJSInterceptor", com.elretor.destinations.webview.DpsSystemWebViewClient.class, getClass().getClassLoader());
    _extensibilityUtils = (Binding<ExtensibilityUtils>) linker.requestBinding("com.elretor.destinations.utils.ExtensibilityUtils", com.elretor.destinations.webview.DpsSystemWebViewClient.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", com.elretor.destinations.webview.DpsSystemWebViewClient.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.elretor.destinations.utils.DeviceUtils", com.elretor.destinations.webview.DpsSystemWebViewClient.class, getClass().getClassLoader());
    // The superclass is requested by its members key, so its own injectable fields are filled by
    // its own binding; this request also passes two extra flags that the field requests above do
    // not.
    supertype = (Binding<SystemWebViewClient>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebViewClient", com.elretor.destinations.webview.DpsSystemWebViewClient.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven bindings, superclass included, are reported as members-injection dependencies,
    // because none of them is needed to provide this type itself.
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_dpsPluginJSInterceptor);
    injectMembersBindings.add(_extensibilityUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(DpsSystemWebViewClient object) {
    // Fields are assigned directly, which works because they are package-private in the same
    // package; each get() returns whatever the resolved binding supplies.
    object._networkUtils = _networkUtils.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._dpsPluginJSInterceptor = _dpsPluginJSInterceptor.get();
    object._extensibilityUtils = _extensibilityUtils.get();
    object._threadUtils = _threadUtils.get();
    object._deviceUtils = _deviceUtils.get();
    // Superclass injection runs only after the subclass fields have been set.
    supertype.injectMembers(object);
  }
}
