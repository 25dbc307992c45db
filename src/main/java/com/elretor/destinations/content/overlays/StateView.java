/*
 * Renders one state of a multi-state overlay as a view group whose child overlay views are created
 * lazily, on the first in-view, near, far or outside lifecycle event. The lifecycle delegate
 * passes each lifecycle event on to the children and turns visibility blocking on this state into
 * a blocker on every child. Readiness moves upward through two ContentReadyHandlers. Partial
 * readiness of the children marks this state fully ready, while full readiness lifts a shared
 * blocker that keeps the children hidden. Measure and layout multiply each child's unscaled bounds
 * by the current scaling factor.
 */
package com.elretor.destinations.content.overlays;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.elretor.destinations.articlemodel.MultiStateOverlay;
import com.elretor.destinations.articlemodel.Overlay;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.DynamicContentContext;
import com.elretor.destinations.collectionview.controller.ArticleViewUtils;
import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.content.ContentReadyHandler;
import com.elretor.destinations.content.IContent;
import com.elretor.destinations.content.IPlayableContent;
import com.elretor.destinations.content.IScalableContent;
import com.elretor.destinations.content.LoadPriority;
import com.elretor.destinations.content.delegates.ContentLifecycleDelegate;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.content.overlays.binding.OverlayBindingActionService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * A view for rendering one of the possible states inside of a MultiStateOverlay.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {

    /**
     * Anchor factor handed to each child overlay when it is created and when it is scaled;
     * setScalingFactor replaces it.
     */
    private float _anchorScalingFactor = 1f;
    /**
     * Current zoom multiplier that onMeasure and onLayout apply to children's unscaled sizes and
     * margins; 1 means no scaling.
     */
    private float _scalingFactor = 1f;
    private Rect _childViewport = null;
    /**
     * Guards initializeChildOverlays so children are built once; it is only read and set under
     * that method's lock.
     */
    private boolean _isLoaded = false;

    /**
     * Tells onStateTransitionBegin how a state change affects this state.
     */
    enum ActiveStateChange {
        BECOME_ACTIVE,
        BECOME_INACTIVE,
        NONE
    }

    private final CollectionContext _collectionContext;
    private final DynamicContentContext _contentContext;
    private final MultiStateOverlay.State _overlay;

    /**
     * Child overlay views in creation order. Only initializeChildOverlays fills it, and it drives
     * lifecycle forwarding, binding, measure, layout and memory estimates.
     */
    private final List<IContent> _children;
    private final ContentLifecycleDelegate _lifecycleDelegate;
    /**
     * Both handlers are created only when the state has at least one child, and stay null
     * otherwise.
     */
    private ContentReadyHandler _partialReadyHandler = null;
    private ContentReadyHandler _fullReadyHandler = null;

    StateView(
            final CollectionContext collectionContext,
            final DynamicContentContext contentContext,
            final MultiStateOverlay.State state,
            final float anchorScalingFactor,
            final IOverlayDataStore store,
            final OverlayFactory overlayFactory,
            final ArticleViewUtils articleViewUtils,
            final ThreadUtils threadUtils,
            final SignalFactory signalFactory) {
        // The view's context is the collection's activity.
        super(collectionContext.getActivity());

        _collectionContext = collectionContext;
        _contentContext = contentContext;
        _overlay = state;
        _anchorScalingFactor = anchorScalingFactor;
        _overlayFactory = overlayFactory;
        _articleViewUtils = articleViewUtils;
        _threadUtils = threadUtils;
        _children = new ArrayList<IContent>();

        // Anonymous subclass, so each lifecycle call first updates this state's own lifecycle
        // through super and then passes the call to every child.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {

            @Override
            public void onInView() {
                super.onInView();

                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s",
                        _contentContext.getDynamicContent().getId(), _overlay.id);

                // Children are built on the first of onInView, onNear, onFar or onOutside; later
                // calls do nothing, so the loop below reaches the same child list each time.
                initializeChildOverlays(store);
                for (IContent kid : _children) {
                    kid.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(final int positionIndex, WindowLocation location) {
                super.onNear(positionIndex, location);

                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s",
                        positionIndex, _contentContext.getDynamicContent().getId(), _overlay.id);

                initializeChildOverlays(store);
                for (IContent kid : _children) {
                    kid.getLifecycleDelegate().onNear(positionIndex, location);
                }
            }

            @Override
            public void onFar(int positionIndex, WindowLocation location) {
                super.onFar(positionIndex, location);

                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s",
                        positionIndex, _contentContext.getDynamicContent().getId(), _overlay.id);

                initializeChildOverlays(store);
                for (IContent kid : _children) {
                    kid.getLifecycleDelegate().onFar(positionIndex, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();

                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s",
                        _contentContext.getDynamicContent().getId(), _overlay.id);

                initializeChildOverlays(store);
                for (IContent kid : _children) {
                    kid.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();

                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s",
                        _contentContext.getDynamicContent().getId(), _overlay.id);

                // Exit, focus and unfocus do not initialize children, so before any in-view, near,
                // far or outside event they reach no child.
                for (IContent kid : _children) {
                    kid.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s",
                        _contentContext.getDynamicContent().getId(), _overlay.id);

                for (IContent kid : _children) {
                    kid.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s",
                        _contentContext.getDynamicContent().getId(), _overlay.id);

                for (IContent kid : _children) {
                    kid.getLifecycleDelegate().onUnfocus();
                }
            }

            // We override setContentVisibility() so we can block visibility on all children overlays
            // when the overlay state is invisible.
            @Override
            protected void setContentVisibility(Object blocker, final int visibility) {
                // Only VISIBLE and INVISIBLE are accepted; any other value, such as GONE, throws
                // before super runs. Children are blocked under the key StateView.this, which is
                // separate from the _children key used for readiness, so neither blocker releases
                // the other.
                switch(visibility) {
                case VISIBLE:
                    for (IContent child: _children) {
                        child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                    }
                    break;
                case INVISIBLE:
                    for (IContent child: _children) {
                        child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                    }
                    break;
                default:
                    throw new IllegalStateException("Unhandled visibility type: " + visibility);
                }

                // Super runs only after every child has been blocked or unblocked.
                super.setContentVisibility(blocker, visibility);
            }
        };
    }

    public String getName() {
        return _overlay.id;
    }

    /**
     * Synchronized together with _isLoaded so concurrent lifecycle callbacks create the children
     * at most once.
     */
    private synchronized void initializeChildOverlays(final IOverlayDataStore store) {
        if (!_isLoaded) {
            _isLoaded = true;
            if (_overlay.children != null) {
                for (final Overlay childOverlay : _overlay.children) {
                    final IOverlayView childView = _overlayFactory.contentForOverlay(
                            _collectionContext, _contentContext,
                            childOverlay, _anchorScalingFactor, store);
                    // The factory may return null for an overlay; such overlays get no view and
                    // are not added to _children.
                    if (childView != null) {
                        _children.add(childView);
                        View view = childView.getView();
                        final Rect bounds = childOverlay.bounds;
                        // Layout params keep the overlay's unscaled bounds: bounds
                        // (10,20)-(110,70) give width 100, height 50, left margin 10 and top
                        // margin 20, which onMeasure and onLayout scale later.
                        RelativeLayout.LayoutParams params =
                                new RelativeLayout.LayoutParams(bounds.width(), bounds.height());
                        params.leftMargin = bounds.left;
                        params.topMargin = bounds.top;
                        // Goes through the addView override, which pushes the current scaling
                        // state into scalable children before they are attached.
                        this.addView(view, params);
                    }
                }
            }

            // If we don't have any children, display content immediately, or when
            // all children are ready for display.
            if (_children.isEmpty()) {
                // With no children there is nothing to wait for, so the state is fully ready at
                // once.
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            } else {
                // Every child starts hidden behind a blocker keyed by the _children list; only the
                // full-ready handler below removes it.
                for (IContent child : _children) {
                    // No child that is blocking content should render initially.
                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                }

                // Once the children report partial readiness, mark this state as fully ready.
                _partialReadyHandler = new ContentReadyHandler(
                        this, _children, new ContentReadyHandler.ContentReadyListener() {
                            @Override
                            public void onShowContent(Object blocker) {
                                // Partial readiness of the children is enough for this state to
                                // report full readiness, and losing it drops the state back to
                                // NONE.
                                _lifecycleDelegate.setReadyState(
                                        IContentLifecycle.ReadyState.FULL);
                            }
                            @Override
                            public void onHideContent(Object blocker) {
                                _lifecycleDelegate.setReadyState(
                                        IContentLifecycle.ReadyState.NONE);
                            }}, IContentLifecycle.ReadyState.PARTIAL, _threadUtils);

                // The second handler waits for full readiness of the children, then lifts the
                // shared blocker set above. If any child falls back, it blocks all of them again,
                // so the children appear and pause together.
                _fullReadyHandler = new ContentReadyHandler(
                        this, _children, new ContentReadyHandler.ContentReadyListener() {
                            @Override
                            public void onShowContent(Object blocker) {
                                for (IContent child : _children) {
                                    // Once all children are ready, allow all children to render.
                                    child.getLifecycleDelegate().removeVisibilityBlocker(_children);
                                }
                            }
                            @Override
                            public void onHideContent(Object blocker) {
                                for (IContent child : _children) {
                                    // If at least one child is not ready anymore, pause display.
                                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                                }
                            }}, IContentLifecycle.ReadyState.FULL, _threadUtils);            }
        }
    }

    /**
     * Registers each child with the binding action service under its article and data. The cast
     * relies on every child being an IOverlayView, which holds for children built by
     * initializeChildOverlays. Before the children exist, nothing is registered.
     */
    void registerChildrenForBinding(OverlayBindingActionService actionService) {
        for (IContent childOverlay : _children) {
            IOverlayView overlayView = (IOverlayView) childOverlay;
            actionService.registerOverlay((Article) overlayView.getContentContext().getDynamicContent(),
                    overlayView.getData(), overlayView.getView());
        }
    }

    /**
     * Reverses registration, using the same article and data keys.
     */
    void unregisterChildrenForBinding(OverlayBindingActionService actionService) {
        for (IContent child : _children) {
            IOverlayView overlayView = (IOverlayView)child;
            actionService.unregisterOverlay((Article) overlayView.getContentContext().getDynamicContent(),
                    overlayView.getData());
        }
    }

    /**
     * BECOME_ACTIVE focuses this state, and the delegate then focuses its children.
     * BECOME_INACTIVE only pauses playable children without unfocusing anything. NONE unfocuses.
     */
    void onStateTransitionBegin(ActiveStateChange change) {
        switch(change) {
            case BECOME_ACTIVE:
                _lifecycleDelegate.onFocus();
                break;
            case BECOME_INACTIVE:
                // Only when transitioning to another state, we might want to
                // pause any active playing content.
                for (IContent child: _children) {
                    if (child instanceof IPlayableContent) {
                        ((IPlayableContent) child).getPlayDelegate().pause();
                    }
                }
                break;
            case NONE:
                _lifecycleDelegate.onUnfocus();
                break;
        }
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    /**
     * Passes the layer type to every child without stopping early; returns true if any child
     * returned true, and false when there are no children.
     */
    @Override
    public boolean setLayerType(final int layerType) {
        boolean returnValue = false;
        for (IContent child : _children) {
            // We're making sure we call all children before returning.
            if (((IOverlayView)child).setLayerType(layerType)) {
                returnValue = true;
            }
        }
        return returnValue;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Sum of the children's estimates; 0 before any child has been created.
        int retVal = 0;
        for (IContent child: _children) {
            retVal += child.getMemoryEstimate(lifecycleState);
        }
        return retVal;
    }

    @Override
    public void setScalingFactor(
            float anchorScalingFactor, float currentScalingFactor, Rect childViewport, boolean force) {
        // Nothing changes when the factor is the same and force is false, so in that case the
        // anchor factor and viewport also keep their old values.
        if (force || currentScalingFactor != _scalingFactor) {
            _anchorScalingFactor = anchorScalingFactor;
            _childViewport = childViewport;
            _scalingFactor = currentScalingFactor;

            // Walks the attached child views rather than _children, and updates only views that
            // implement IScalableContent.
            final int count = getChildCount();
            for (int i = 0; i < count; ++i) {
                final View childView = this.getChildAt(i);
                if (childView instanceof IScalableContent) {
                    ((IScalableContent) childView).setScalingFactor(
                            anchorScalingFactor, currentScalingFactor, childViewport, force);
                }
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect childViewport, boolean forceViewportUpdate) {
        // Stores and passes on the viewport every time, with no check for a change.
        _childViewport = childViewport;

        final int count = getChildCount();
        for (int i = 0; i < count; ++i) {
            final View childView = this.getChildAt(i);
            if (childView instanceof IScalableContent) {
                ((IScalableContent) childView).setViewportWhenScaled(
                        _childViewport, forceViewportUpdate);
            }
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Newly added scalable children are forced to the current scale, so a child added after a
        // zoom change matches its siblings.
        if (child instanceof IScalableContent) {
            ((IScalableContent) child).setScalingFactor(_anchorScalingFactor, _scalingFactor,
                    _childViewport, true);
        }
        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (IContent childContent: _children) {
            View child = childContent.getView();
            final ViewGroup.LayoutParams childParams = child.getLayoutParams();
            // Children are measured exactly at their scaled size: width 100 at factor 1.5 measures
            // as 150.
            final int width = Math.round(_scalingFactor * childParams.width);
            final int height = Math.round(_scalingFactor * childParams.height);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }

        // Size this state to the bounds of its parent overlay.
        final int width = Math.round(_overlay.parent.bounds.width() * _scalingFactor);
        // The state takes the size of its parent overlay's bounds times the scale and ignores the
        // incoming measure specs.
        final int height = Math.round(_overlay.parent.bounds.height() * _scalingFactor);
        this.setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (IContent childContent: _children) {
            final View child = childContent.getView();
            // GONE children are not laid out, and children whose params are not RelativeLayout
            // params are skipped too.
            if (child.getVisibility() != View.GONE) {
                final ViewGroup.LayoutParams params = child.getLayoutParams();
                if (params instanceof RelativeLayout.LayoutParams) {
                    final RelativeLayout.LayoutParams relParams = (RelativeLayout.LayoutParams) params;
                    // Each edge is scaled and rounded on its own: margin 10 and width 100 at
                    // factor 1.5 give left 15 and right 165.
                    int left = Math.round(relParams.leftMargin * _scalingFactor);
                    int top = Math.round(relParams.topMargin * _scalingFactor);
                    int right = Math.round((relParams.leftMargin+ relParams.width) * _scalingFactor);
                    int bot = Math.round((relParams.topMargin + relParams.height) * _scalingFactor);
                    child.layout(left, top, right, bot);
                }
            }
        }
    }

    /**
     * Resets this state view to full opacity.
     */
    void resetToInitialState() {
        // Undoes alpha changes left on this view by a crossfade.
        setAlpha(1.0f);
    }

    /**
     * Set in the constructor and used when child overlays are built.
     */
    final OverlayFactory _overlayFactory;
    final ArticleViewUtils _articleViewUtils;
    final ThreadUtils _threadUtils;
}
