/*
 * Web view that shows an HTML card for a given URI, keeps it hidden while the page loads, and
 * fades it in once loading ends. The constructor creates a lifecycle delegate from the injected
 * factory and registers a private blocker object on it. onPageFinished removes that same object
 * when the fade starts, which ends the hidden phase. The injected factory field must already hold
 * a value when the constructor reaches the delegate creation.
 */
package com.elretor.destinations.browseview.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.net.Uri;
import android.view.View;

import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.content.LoadPriority;
import com.elretor.destinations.content.delegates.ContentLifecycleDelegateFactory;
import com.elretor.destinations.webview.DpsAbstractWebView;
import com.elretor.destinations.webview.IDpsWebViewSetting;

import javax.inject.Inject;

// A webview for HtmlCard.
public class HtmlCardWebView extends DpsAbstractWebView {
    public HtmlCardWebView(CollectionContext collectionContext, DynamicContentContext contentContext, Uri uri) {

        super(IDpsWebViewSetting.WebViewType.CARD, collectionContext, contentContext, "HTMLCard", false);

        // This check runs only after the superclass constructor has finished; a null URI still
        // ends construction with IllegalArgumentException.
        if (uri == null) {
            throw new IllegalArgumentException("Uri is null");
        }

        _uri = uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;

        // The delegate loads at tile-foreground priority and shares the signal factory and thread
        // utilities held by the superclass.
        _lifecycleDelegate =
                _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(this, LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory, _threadUtils);

        // Called only after the URI, the display flags and the lifecycle delegate are set.
        postConstructInitialize();

        // Keep the card hidden until the page has loaded.
        _lifecycleDelegate.addVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);

        View view = _dpsCordovaWebView.getView();

        // Lets screen readers announce the card's title.
        view.setContentDescription(contentContext.getDynamicContent().getTitle());

        // A top-left pivot makes any scaling of the view stay anchored to its top-left corner.
        view.setPivotX(0);
        view.setPivotY(0);
        view.setBackgroundColor(0); // set to transparent.
    }

    /**
     * This method is called when page is finished loading.
     */
    @Override
    public void onPageFinished() {
        super.onPageFinished();

        // Animate-in the webview.
        View view = _dpsCordovaWebView.getView();
        ObjectAnimator fade = ObjectAnimator.ofFloat(view, View.ALPHA, 0, 1);
        fade.setDuration(300);
        // Removing the blocker at the start of the fade, rather than at its end, lets the card be
        // shown while its alpha rises from 0 to 1 over 300 ms.
        fade.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Remove the visibility blocker.
                getLifecycleDelegate().removeVisibilityBlocker(HTMLCARD_VISIBILITY_BLOCKER);
            }
        });
        fade.start();
    }

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    /**
     * Matched by identity, so each view's add and remove calls refer to the same token.
     */
    private final Object HTMLCARD_VISIBILITY_BLOCKER = new Object();
}
