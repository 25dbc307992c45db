/*
 * Dagger binding that fills the injected factory field of an HtmlCardWebView and then passes the
 * same object to the members binding of DpsAbstractWebView. attach must run before injectMembers,
 * because it fills both binding fields that injectMembers reads. getDependencies reports those two
 * bindings so the linker can resolve them before this one is used.
 */
package com.elretor.destinations.browseview.view;

import com.elretor.destinations.content.delegates.ContentLifecycleDelegateFactory;
import com.elretor.destinations.webview.DpsAbstractWebView;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding representing a type's inject adapter.
 *
 */
public final class HtmlCardWebView$$InjectAdapter extends Binding<HtmlCardWebView> implements MembersInjector<HtmlCardWebView> {
    private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
    private Binding<DpsAbstractWebView> supertype;

    public HtmlCardWebView$$InjectAdapter() {
        // A null provide key means this binding only injects members into a view that already
        // exists, looked up under the members/ key; false marks it as not a singleton.
        super(null, "members/com.elretor.destinations.browseview.view.HtmlCardWebView", false, HtmlCardWebView.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("com.elretor.destinations.content.delegates.ContentLifecycleDelegateFactory", HtmlCardWebView.class, getClass().getClassLoader());
        // Requests the superclass members binding, with flags that let that class have no injected
        // members of its own.
        supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/com.elretor.destinations.webview.DpsAbstractWebView", HtmlCardWebView.class, getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_contentLifecycleDelegateFactory);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(HtmlCardWebView object) {
        object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
        // Fills this class's field first, then lets the superclass binding inject the inherited
        // members.
        supertype.injectMembers(object);
    }

}
