/*
 * Bundles what a DPS web view needs from its host: a required activity and setting object, plus
 * optional visibility, gesture, content and callback collaborators. The constructor takes the
 * required pair, and config sets all optional ones together, so each config call replaces every
 * earlier value, nulls included. Getters either read straight from the setting or ask an optional
 * collaborator, falling back to false or null when it is absent. The callback methods do nothing
 * when no callback is set.
 */
package com.elretor.destinations.webview;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.gesture.HasOnDoubleTapListener;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.collectionview.gesture.VisibilityOverrider;
import com.elretor.destinations.content.IContent;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.content.overlays.IOverlayView;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.utils.DpsActivity;

public class DpsWebViewContext {

    private final DpsActivity _dpsActivity; // Not nullable
    private final IDpsWebViewSetting _dpsWebViewSetting; // Not nullable
    private VisibilityOverrider _visibilityOverrider = null; // Can be null
    private HasOnGestureListener _hasOnGestureListener = null; // Can be null
    private HasOnDoubleTapListener _hasOnDoubleTapListener = null; // Can be null
    private IContent _content = null; // Can be null
    private IDpsWebViewCallback _dpsWebViewCallback = null; // Can be null

    public DpsWebViewContext(DpsActivity dpsActivity, IDpsWebViewSetting dpsWebViewSetting) {
        this._dpsActivity = dpsActivity;
        this._dpsWebViewSetting = dpsWebViewSetting;
    }

    public void config(VisibilityOverrider visibilityOverrider,
                HasOnGestureListener hasOnGestureListener,
                HasOnDoubleTapListener hasOnDoubleTapListener,
                IContent content,
                IDpsWebViewCallback dpsWebViewCallback) {
        this._visibilityOverrider = visibilityOverrider;
        this._hasOnGestureListener = hasOnGestureListener;
        this._hasOnDoubleTapListener = hasOnDoubleTapListener;
        this._content = content;
        this._dpsWebViewCallback = dpsWebViewCallback;
    }

    public DpsActivity getDpsActivity() {
        return _dpsActivity;
    }

    /**
     * These getters delegate each call to the setting, so they reflect its current state rather
     * than a stored copy.
     */
    public CollectionContext getCollectionContext() {
        return _dpsWebViewSetting.getCollectionContext();
    }

    public ContentElement getContentElement() {
        return _dpsWebViewSetting.getContentElement();
    }

    public String getWebViewId() {
        return _dpsWebViewSetting.getWebViewId();
    }

    public IDpsWebViewSetting.WebViewType getWebViewType() {
        return _dpsWebViewSetting.getWebViewType();
    }

    public boolean isMigrated() {
        return _dpsWebViewSetting.isMigrated();
    }

    public boolean scaleContentToFit() {
        return _dpsWebViewSetting.scaleContentToFit();
    }

    public boolean useTransparentBackground() {
        return _dpsWebViewSetting.useTransparentBackground();
    }

    public boolean userInteractionEnabled() {
        return _dpsWebViewSetting.userInteractionEnabled();
    }

    public boolean actingVisible() {
        // With no overrider, the view is treated as not acting visible.
        return _visibilityOverrider != null? _visibilityOverrider.actingVisible() : false;
    }

    public OnGestureListener getOnGestureListener() {
        // Returns null when no gesture source has been configured; the double-tap getter below
        // follows the same rule.
        return _hasOnGestureListener != null? _hasOnGestureListener.getOnGestureListener() : null;
    }

    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _hasOnDoubleTapListener != null? _hasOnDoubleTapListener.getOnDoubleTapListener() : null;
    }

    public IContentLifecycle getLifecycleDelegate() {
        // With no content configured, there is no lifecycle delegate and null is returned.
        return _content != null? _content.getLifecycleDelegate() : null;
    }

    public Overlay getData() {
        // Overlay data exists only when the content is an overlay view; other content, or none at
        // all, gives null.
        return _content instanceof IOverlayView? ((IOverlayView) _content).getData() : null;
    }

    public DynamicContentContext getContentContext() {
        return _dpsWebViewSetting.getContentContext();
    }

    /** Callback section */
    public boolean rejectOnTouchEvent(final MotionEvent event) {
        // Touch events are not rejected (false) when no callback is configured.
        return this._dpsWebViewCallback != null? this._dpsWebViewCallback.rejectOnTouchEvent(event) : false;
    }

    public void onPageFinished() {
        if (_dpsWebViewCallback != null) {
            _dpsWebViewCallback.onPageFinished();
        }
    }

    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        if (_dpsWebViewCallback != null) {
            _dpsWebViewCallback.onScrollChanged(l, t, oldl, oldt);
        }
    }
}
