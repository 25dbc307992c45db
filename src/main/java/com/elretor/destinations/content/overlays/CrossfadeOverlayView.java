/*
 * A crossfade view that also serves as an overlay view. It hands the background, foreground and
 * viewport contents, the content type and the animation duration to CrossfadeView unchanged. Apart
 * from that it only keeps the overlay model and the content context so getData and
 * getContentContext can return them.
 */
package com.elretor.destinations.content.overlays;

import android.app.Activity;

import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.content.CrossfadeView;
import com.elretor.destinations.content.IContent;
import com.elretor.destinations.content.LoadPriority;
import com.elretor.destinations.signal.SignalFactory;

public class CrossfadeOverlayView extends CrossfadeView implements IOverlayView {

    private final DynamicContentContext _contentContext;
    private final Overlay _overlay;

    public CrossfadeOverlayView(
            Activity activity,
            LoadPriority.ContentType contentType,
            IContent backgroundView,
            IContent foregroundView,
            IContent viewportView,
            SignalFactory signalFactory,
            DynamicContentContext contentContext,
            Overlay overlay,
            int animationDuration) {
        super(activity, contentType, backgroundView, foregroundView, viewportView, signalFactory,
                animationDuration);
        _contentContext = contentContext;
        _overlay = overlay;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

}
