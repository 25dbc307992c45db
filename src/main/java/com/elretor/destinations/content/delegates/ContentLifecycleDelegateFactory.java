/*
 * An injectable singleton that builds the two web-backed lifecycle delegates. Both delegate
 * constructors are package-private, so code outside this package must create them here. Each
 * method passes its arguments straight through and returns a new delegate on every call, with no
 * caching.
 */
package com.elretor.destinations.content.delegates;

import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.content.LoadPriority;
import com.elretor.destinations.content.overlays.web.WebOverlayView;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.webview.DpsAbstractWebView;

import java.util.concurrent.Executor;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ContentLifecycleDelegateFactory {

    @Inject
    public ContentLifecycleDelegateFactory() {}

    /**
     * The web view is passed on as both the lifecycle's IContent and the view whose loading it
     * drives.
     */
    public HtmlAssetLifecycleDelegate createHtmlAssetLifecycleDelegate(DpsAbstractWebView dpsAbstractWebView,
            LoadPriority.ContentType contentType, SignalFactory signalFactory, ThreadUtils threadUtils) {
        return new HtmlAssetLifecycleDelegate(dpsAbstractWebView, contentType, signalFactory, threadUtils);
    }

    /**
     * A zero autoStartDelay with shouldAutoStart true makes the delegate load eagerly on near and
     * in view; any other mix defers loading to auto-start.
     */
    public WebOverlayLifecycleDelegate createWebOverlayLifecycleDelegate(WebOverlayView webOverlayView,
                                                                         boolean shouldAutoStart,
                                                                         int autoStartDelay,
                                                                         CollectionContext context,
                                                                         Executor executor,
                                                                         SignalFactory signalFactory,
                                                                         ThreadUtils threadUtils) {
        return new WebOverlayLifecycleDelegate(webOverlayView, shouldAutoStart, autoStartDelay, context, executor, signalFactory, threadUtils);
    }

}
