/*
 * Supplies Dagger's runtime binding for the members of DpsSystemWebView. attach looks up one
 * binding per injected field, plus the members binding of the Cordova SystemWebView superclass.
 * getDependencies reports those bindings to the graph. injectMembers reads each binding into the
 * matching field and then lets the superclass binding inject its own members. attach has to run
 * before the other two methods, because every binding field stays null until it does.
 */
package com.elretor.destinations.webview;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.collectionview.gesture.DpsGestureDetector;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.web.WebViewUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import org.apache.cordova.engine.SystemWebView;

/**
 * A {@code Binding<DpsSystemWebView>} implementation which satisfies
 * JIT bindings, Provider bindings, instance members injections, and static
 * members injections.
 */
public final class DpsSystemWebView$$InjectAdapter extends Binding<DpsSystemWebView>
    implements MembersInjector<DpsSystemWebView> {

  /**
   * Each field holds the linked binding for the DpsSystemWebView field of the same name; all of
   * them are null until attach runs.
   */
  private Binding<SignalFactory> _signalFactory;
  private Binding<DpsGestureDetector> _centralGestureDetector;
  private Binding<BackgroundExecutor> _backgroundExecutor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<WebViewUtils> _webViewUtils;
  private Binding<ChromeCustomization> _chromeCustomization;
  /**
   * Members-injection binding of the superclass, so that fields declared on SystemWebView are
   * injected as well.
   */
  private Binding<SystemWebView> supertype;

  public DpsSystemWebView$$InjectAdapter() {
    // A null provide key with a "members/" key makes this a members-only binding that cannot
    // construct the view; false marks it as not a singleton.
    super(null, "members/com.elretor.destinations.webview.DpsSystemWebView", false, com.elretor.destinations.webview.DpsSystemWebView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Keys are fully qualified type names; DpsSystemWebView is passed as the requiring type for
    // link errors, and this adapter's class loader resolves the types.
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.elretor.destinations.signal.SignalFactory", com.elretor.destinations.webview.DpsSystemWebView.class, getClass().getClassLoader());
    _centralGestureDetector = (Binding<DpsGestureDetector>) linker.requestBinding("com.elretor.destinations.collectionview.gesture.DpsGestureDetector", com.elretor.destinations.webview.DpsSystemWebView.class, getClass().getClassLoader());
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("com.elretor.destinations.utils.concurrent.BackgroundExecutor", com.elretor.destinations.webview.DpsSystemWebView.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.elretor.destinations.utils.NetworkUtils", com.elretor.destinations.webview.DpsSystemWebView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.elretor.destinations.utils.concurrent.ThreadUtils", com.elretor.destinations.webview.DpsSystemWebView.class, getClass().getClassLoader());
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("com.elretor.destinations.web.WebViewUtils", com.elretor.destinations.webview.DpsSystemWebView.class, getClass().getClassLoader());
    _chromeCustomization = (Binding<ChromeCustomization>) linker.requestBinding("com.elretor.destinations.chrome.ChromeCustomization", com.elretor.destinations.webview.DpsSystemWebView.class, getClass().getClassLoader());
    // The "members/" key asks for a members injector rather than a provider; false lets the
    // superclass lack @Inject members without a link failure, and true marks the binding as a
    // library binding.
    supertype = (Binding<SystemWebView>) linker.requestBinding("members/org.apache.cordova.engine.SystemWebView", com.elretor.destinations.webview.DpsSystemWebView.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All eight bindings go into the members set and none into getBindings, because nothing is
    // needed to construct the view and this adapter only fills fields.
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_centralGestureDetector);
    injectMembersBindings.add(_backgroundExecutor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_webViewUtils);
    injectMembersBindings.add(_chromeCustomization);
    injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(DpsSystemWebView object) {
    // Each get() returns whatever its binding provides, so scoping is decided by those bindings;
    // the superclass members are injected last, after every field of this class.
    object._signalFactory = _signalFactory.get();
    object._centralGestureDetector = _centralGestureDetector.get();
    object._backgroundExecutor = _backgroundExecutor.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    object._webViewUtils = _webViewUtils.get();
    object._chromeCustomization = _chromeCustomization.get();
    supertype.injectMembers(object);
  }

}
