/*
 * Shows a fixed window, sized by the overlay's bounds, onto a larger scrollable area that holds
 * child overlay views built by the overlay factory. The constructor checks its input, injects the
 * factories, and sets up a ScrollView2D for the allowed axes. It then places each built child by
 * its offset from the scrollable area's origin and scrolls so the frame's own origin shows first.
 * Lifecycle calls run on the frame and are then passed on to every child, while a ready handler
 * turns the children's readiness into the frame's ready state. Layer type, memory estimate and
 * binding registration are also handed to the children, which share a data store owned by this
 * frame.
 */
package com.elretor.destinations.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.MatchOverlayBinding;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.articlemodel.ScrollableFrameOverlay;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.content.ContentReadyHandler;
import com.elretor.destinations.content.IContent;
import com.elretor.destinations.content.ScrollView2D;
import com.elretor.destinations.content.delegates.ContentLifecycleDelegate;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.content.overlays.binding.IBindableOverlayView;
import com.elretor.destinations.content.overlays.binding.OverlayBindingActionService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

/**
 * A frame of the overlay's bounds through which its child overlays can be scrolled. The children
 * are laid out on the scrollable area ({@code scrollableBounds}, same coordinates as their own
 * bounds) inside a ScrollView2D, which scrolls only along the allowed axes and hands the rest of a
 * drag to the page. The frame is ready once all its children are.
 */
public class ScrollableFrameOverlayView extends FrameLayout implements IBindableOverlayView {

    /**
     * These three are filled by the application graph injection in the constructor and are null
     * before it.
     */
    @Inject ViewFactory _viewFactory;
    @Inject OverlayFactory _overlayFactory;
    @Inject ThreadUtils _threadUtils;

    private final ScrollView2D _scrollView;
    private final DynamicContentContext _contentContext;
    private final ScrollableFrameOverlay _overlay;
    /**
     * Holds only children that were built and have bounds; this order is the order in which
     * lifecycle calls, layer type and binding registration reach them.
     */
    private final List<IOverlayView> _children = new ArrayList<IOverlayView>();
    private final ContentLifecycleDelegate _lifecycleDelegate;
    private final ContentReadyHandler _readyHandler;
    private final SignalFactory.SignalImpl<IBindableOverlayView.Event> _eventSignal;
    private final SignalFactory.SignalImpl<IBindableOverlayView.PropertyChange> _propertyChangeSignal;

    /** Child overlays keep their own state here while this frame exists. */
    private final IOverlayDataStore _childDataStore = new IOverlayDataStore() {
        // Keyed by the overlay object; entries are never removed, so they last as long as this
        // view, and an overlay with nothing stored yields null.
        private final Map<Overlay, Object> _data = new HashMap<Overlay, Object>();

        @Override
        public void storeDataForOverlay(Overlay overlay, Object data) {
            _data.put(overlay, data);
        }

        @Override
        public Object retrieveDataForOverlay(Overlay overlay) {
            return _data.get(overlay);
        }
    };

    public ScrollableFrameOverlayView(final CollectionContext context,
                                      final DynamicContentContext contentContext,
                                      final ScrollableFrameOverlay overlay,
                                      final float displayScale,
                                      final SignalFactory signalFactory) {
        // The frame is itself the overlay's view, so that the binding service registers it.
        super(context.getActivity());
        // Bounds are required because the frame size, the chunk counts and every child offset are
        // computed from them.
        if (contentContext == null || overlay == null || overlay.bounds == null) {
            throw new IllegalArgumentException("content context and overlay with bounds must not be null");
        }

        // Must run before the injected factories are used below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _contentContext = contentContext;
        _overlay = overlay;
        _eventSignal = signalFactory.createSignal();
        _propertyChangeSignal = signalFactory.createSignal();

        Rect frame = overlay.bounds;
        // Without scrollableBounds the area equals the frame, so both chunk counts become 1 and
        // nothing can move beyond the frame.
        Rect content = overlay.scrollableBounds != null ? overlay.scrollableBounds : new Rect(frame);

        _scrollView = _viewFactory.createScrollView(context.getActivity());
        // Fills the frame, so the visible window is exactly the overlay's bounds.
        addView(_scrollView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentDescription(overlay.contentDescriptionForAutomation);
        // Scaling is off and its limits are pinned to 1, so the scroll view works in the same
        // unscaled units as the child bounds and margins.
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        _scrollView.setScalingLimits(1f, 1f, 1f, true);
        _scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
        // With neither axis allowed, scrolling is turned off as a whole, whatever the chunk counts
        // are.
        _scrollView.setScrollingEnabled(overlay.allowHorizontalScroll || overlay.allowVerticalScroll);

        // An axis that may not scroll is limited to the frame itself.
        float widthChunks = overlay.allowHorizontalScroll ? Math.max(1f, (float) content.width() / frame.width()) : 1f;
        // Chunks are multiples of the frame size: a 400 wide frame over a 1000 wide area gives
        // 2.5, and an area narrower than the frame still gives 1 because of Math.max.
        float heightChunks = overlay.allowVerticalScroll ? Math.max(1f, (float) content.height() / frame.height()) : 1f;
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE, frame.width(), widthChunks,
                frame.height(), heightChunks, true);
        // Indicators appear only on an axis that can scroll, even when showScrollIndicators is
        // set.
        _scrollView.setHorizontalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowHorizontalScroll);
        _scrollView.setVerticalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowVerticalScroll);

        for (Overlay child : overlay.children) {
            // Children get this frame's own data store rather than one from the caller.
            IOverlayView childView = _overlayFactory.contentForOverlay(context, contentContext, child, displayScale, _childDataStore);
            // A skipped child is never added to the list, so it takes no part in lifecycle calls,
            // readiness, memory estimates or binding.
            if (childView == null || child.bounds == null) {
                DpsLog.w(DpsLogCategory.OVERLAYS, "Scrollable frame %s skips child %s", overlay.id, child.id);
                continue;
            }
            _children.add(childView);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(child.bounds.width(), child.bounds.height());
            // Margins place the child relative to the area's top-left corner, so a child at left
            // 150 in an area starting at -100 gets a margin of 250; the same subtraction with the
            // frame's corner gives the first scroll position, 100 for a frame at left 0.
            params.leftMargin = child.bounds.left - content.left;
            params.topMargin = child.bounds.top - content.top;
            _scrollView.addView(childView.getView(), params);
        }

        // The scrollable area may start before the frame; the frame first shows its own origin.
        _scrollView.scrollToScaledPosition(frame.left - content.left, frame.top - content.top, false, false);

        // Every override calls the base delegate first, then passes the same call to each child in
        // list order.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, context.getOverlayBindingActionService(), signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _readyHandler.setEnabled(false);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }
        };

        // The handler gets its own copy of the child list, made after all children were added, so
        // it tracks the same children as the lifecycle forwarding.
        List<IContent> readyContent = new ArrayList<IContent>(_children);
        _readyHandler = new ContentReadyHandler(this, readyContent, new ContentReadyHandler.ContentReadyListener() {
            @Override
            public void onShowContent(Object key) {
                // The handler is created with FULL as its target state; showing marks the frame
                // FULL and hiding resets it to NONE.
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            @Override
            public void onHideContent(Object key) {
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }, IContentLifecycle.ReadyState.FULL, _threadUtils);
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean result = false;
        // The loop does not stop at the first success, so every child receives the layer type; the
        // result is true if any child accepted it.
        for (IContent child : _children) {
            if (child.setLayerType(layerType)) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // The frame adds nothing of its own; with no children the estimate is 0.
        int estimate = 0;
        for (IContent child : _children) {
            estimate += child.getMemoryEstimate(state);
        }
        return estimate;
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public DynamicContentContext getContentContext() {
        return _contentContext;
    }

    @Override
    public Signal<IBindableOverlayView.Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<IBindableOverlayView.PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService actionService) {
        for (IOverlayView child : _children) {
            // The cast requires each child's dynamic content to be an Article; any other type
            // throws a ClassCastException.
            actionService.registerOverlay((Article) child.getContentContext().getDynamicContent(), child.getData(), child.getView());
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService actionService) {
        for (IOverlayView child : _children) {
            // Pairs with registerChildrenForBinding, using the same article and overlay data for
            // each child.
            actionService.unregisterOverlay((Article) child.getContentContext().getDynamicContent(), child.getData());
        }
    }

    /**
     * The frame has no attributes of its own to set.
     */
    @Override
    public void handleMatch(MatchOverlayBinding match, boolean value) {
        // Only logs the attribute; the value is ignored.
        DpsLog.d(DpsLogCategory.OVERLAYS, "Scrollable frame %s ignores match on %s", _overlay.id, match.attributeToSet);
    }
}
