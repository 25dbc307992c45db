/*
 * Base controller for one entity page in a collection view. It tracks the page's content element,
 * its distance from the focused element and its visibility, and places its view at a horizontal
 * slot. It overlays splash screen, paywall and update pill views on the EntityView from getView.
 * The constructor creates the finished-downloading, finished-loading and finished-layout signals
 * before it sets the content element, and subclasses report progress through onFinishedDownloading
 * and onFinishedLoading. Reaching focus pushes the content to the HUD controller. Version-change
 * handlers drive updateUpdatePill, which either applies the update and restarts the collection
 * activity or shows or hides the pill on the UI thread.
 */
package com.elretor.destinations.collectionview.controller;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.browseview.view.UpdatePill;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.paywall.PaywallView;
import com.elretor.destinations.collectionview.view.EntityView;
import com.elretor.destinations.collectionview.view.SplashScreenView;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import java.util.List;

import javax.inject.Inject;

public abstract class AbstractEntityViewController
{

    /**
     * These fields are filled by the members injector after construction, so they are still null
     * inside the constructor.
     */
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    ChromeCustomization _chromeCustomization;
    protected final CollectionContext _collectionContext;
    protected final ViewFactory _viewFactory;
    protected final BackgroundExecutor _backgroundExecutor;
    protected final ThreadUtils _threadUtils;
    protected final DeviceUtils _deviceUtils;
    protected final CollectionElement _collectionElement;

    /**
     * setContentElement compares this by reference, not by equals.
     */
    private ContentElement _contentElement = null;
    private WindowSize _windowSize = new WindowSize();
    protected Dimension _maxDimension = null;

    private boolean _isVisible = false;
    protected volatile boolean _isDestroyed = false;

    protected boolean _isFragmentAdded = true;
    /**
     * Integer.MAX_VALUE means the page is not near the focus. The constructor overwrites it, and
     * unloadController restores it so that isFocused stays false afterwards.
     */
    private int _distanceFromFocusElement = Integer.MAX_VALUE;
    /**
     * This is the horizontal slot the page occupies; setMaxDimensions multiplies it by the page
     * width to get the left margin.
     */
    private int _viewableElementIndex = -1;

    public AbstractEntityViewController(CollectionContext collectionContext,
            CollectionElement collectionElement, ContentElement contentElement,
            int distanceFromFocusElement, int viewableElementIndex, boolean preventContentLoading,
            ViewFactory viewFactory, BackgroundExecutor backgroundExecutor, ThreadUtils threadUtils,
            DeviceUtils deviceUtils, SignalFactory signalFactory)
    {
        // The context is checked first because setContentElement, called at the end of the
        // constructor, uses it through isFocused and the HUD call.
        if (collectionContext == null)
        {
            throw new IllegalArgumentException("Context must not be null");
        }

        _collectionContext = collectionContext;
        _distanceFromFocusElement = distanceFromFocusElement;
        _viewableElementIndex = viewableElementIndex;
        _preventContentLoading = preventContentLoading;
        _viewFactory = viewFactory;
        _backgroundExecutor = backgroundExecutor;
        _threadUtils = threadUtils;
        _deviceUtils = deviceUtils;
        _collectionElement = collectionElement;

        // The signals are created before setContentElement runs, so nothing reached from the
        // constructor finds them null.
        _finishedDownloadingSignal = signalFactory.<AbstractEntityViewController> createSignal();
        _finishedLoadingSignal = signalFactory.<AbstractEntityViewController> createSignal();
        _finishedLayoutSignal = signalFactory.<AbstractEntityViewController> createSignal();

        // This runs last so that isFocused reads the distance assigned above. Because
        // _contentElement starts null, any element passed here is stored and logged.
        setContentElement(contentElement);
    }

    abstract void setContentLifecycle(WindowLocation lifecycleOwnerLocation,
            IContentLifecycle.LifecycleState lifecycleOwnerLifecycleState);

    void setMaxDimensions(Dimension maxDimensions, int viewableElementIndex)
    {
        // Layout params are rebuilt only for a non-null size that differs from the stored one, or
        // for a new slot index. A null size leaves the layout alone, but the index is still
        // recorded below.
        if (maxDimensions != null && (!maxDimensions.equals(_maxDimension)
                || _viewableElementIndex != viewableElementIndex))
        {
            _maxDimension = maxDimensions;
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    _maxDimension.width, _maxDimension.height);
            // Pages sit side by side. For example, width 768 at index 2 gives a left margin of
            // 1536.
            layoutParams.leftMargin = _maxDimension.width * viewableElementIndex;
            View view = getView();
            view.setLayoutParams(layoutParams);
        }

        if (_viewableElementIndex != viewableElementIndex)
        {
            _viewableElementIndex = viewableElementIndex;
        }
    }


    void setDistanceFromFocusCollectionElement(int distance, boolean isVisible)
    {
        // Visibility is stored on every call, but the HUD is touched only when the distance
        // actually changes.
        _isVisible = isVisible;
        if (distance != _distanceFromFocusElement)
        {
            _distanceFromFocusElement = distance;
            // Reaching distance 0 while the fragment is added makes this element the HUD's focus
            // content. Moving away from 0 sends nothing to the HUD.
            if (_distanceFromFocusElement == 0 && _isFragmentAdded)
            {
                _collectionContext.getHudViewController().setFocusContent(_collectionElement,
                        _contentElement);
            }
        }
    }

    public void setFragmentAdded(boolean isFragmentAdded)
    {
      _isFragmentAdded = isFragmentAdded;
    }
    
    protected void setContentElement(ContentElement elementToView)
    {
        if (_contentElement != elementToView)
        {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x) setContentElement %s",
                    getClass().getSimpleName(), hashCode(), elementToView.getEntityId());
            _contentElement = elementToView;
            // If the element is swapped while the page is focused, the HUD is told about the new
            // element at once.
            if (isFocused())
            {
                _collectionContext.getHudViewController().setFocusContent(_collectionElement,
                        _contentElement);
            }
        }
    }


    public ContentElement getContentElement()
    {
        return _contentElement;
    }


    void setArticleScaleToDefault()
    {
    }


    void updateFlattenedArticlePosition(int distanceFromCurrentEntity)
    {
    }


    void setImmediateVisibility(boolean articleIsVisible)
    {
        _isVisible = articleIsVisible;
    }



    public void unloadController()
    {
        // A second unload throws IllegalStateException instead of being ignored.
        if (_isDestroyed)
        {
            throw new IllegalStateException(
                    "Controller is already destroyed. Should not be destroyed twice.");
        }
        _isDestroyed = true;
        // After this reset, isFocused returns false, and a later call with distance 0 counts as a
        // change and notifies the HUD again.
        _distanceFromFocusElement = Integer.MAX_VALUE;
        _isVisible = false;
    }


    /**
     * The same WindowSize instance is returned every time.
     */
    WindowSize getWindowSize()
    {
        return _windowSize;
    }


    int getViewableElementIndex()
    {
        return _viewableElementIndex;
    }


    protected boolean isVisible()
    {
        return _isVisible;
    }


    /**
     * Both conditions are needed. Pages inside a fragment that is not the activity's focus
     * collection fragment can also have distance 0.
     */
    protected boolean isFocused()
    {
        // only true if the activity thinks this fragment is focused
        return (_distanceFromFocusElement == 0)
                && (_collectionContext.getFragment() == _collectionContext.getActivity()
                        .getFocusCollectionFragment());
    }


    void updateWindowSize(WindowSize maxSize)
    {
        maxSize.consumeVerticalSlice();
    }


    void onLifecycleUpdateStarting()
    {

    }


    boolean addMemoryEstimate(WindowLocation containingDocumentLocation)
    {
        // The default reports true without adding any estimate.
        return true;
    }

    abstract boolean hasFinishedDownloading();

    abstract boolean hasFinishedLoading();

    /*
     * Content loading
     */
    protected volatile boolean _preventContentLoading = false;

    void setPreventContentLoading(boolean preventContentLoading)
    {
        _preventContentLoading = preventContentLoading;
    }


    /*
     * Signalling
     */
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedDownloadingSignal;
    private final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLoadingSignal;
    protected final SignalFactory.SignalImpl<AbstractEntityViewController> _finishedLayoutSignal;


    protected final void onFinishedDownloading()
    {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished downloading: %s",
                _contentElement == null ? null : _contentElement.getName());
        // The payload is this controller, so one handler can tell apart the many controllers it
        // listens to.
        _finishedDownloadingSignal.dispatch(this);
    }


    protected final void onFinishedLoading()
    {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "Finished loading: %s",
                _contentElement == null ? null : _contentElement.getName());
        _finishedLoadingSignal.dispatch(this);
    }


    Signal<AbstractEntityViewController> getFinishedLoadingSignal()
    {
        return _finishedLoadingSignal;
    }


    Signal<AbstractEntityViewController> getFinishedLayoutSignal()
    {
        return _finishedLayoutSignal;
    }


    /*
     * Splash Screen
     */
    private SplashScreenView _splashScreenView = null;
    private boolean _splashScreenMetadataShown = false;


    protected String getSplashScreenTitle()
    {
        return null;
    }


    protected String getPaywallTitle()
    {
        return null;
    }


    protected String getAuthor()
    {
        return null;
    }


    protected void showSplashScreen(boolean showArticleMetadata)
    {
        // The splash view is created on the first call; later calls only make it visible again.
        if (_splashScreenView == null)
        {
            _splashScreenView = _viewFactory.createSplashScreenView(_collectionContext.getActivity(),
                    getView());

            // With no paywall, the index passed is MATCH_PARENT, which is -1 and appends the
            // splash on top of the other children. With a paywall, the splash is inserted at the
            // paywall's index, which keeps the paywall drawn above it.
            getView().addView(_splashScreenView,
                    _paywallView == null ? ViewGroup.LayoutParams.MATCH_PARENT
                            : getView().indexOfChild(_paywallView));
        }
        else
        {
            _splashScreenView.setVisibility(View.VISIBLE);
        }

        // The title and content element are set at most once per controller, on the first call
        // that asks for metadata.
        if (showArticleMetadata && !_splashScreenMetadataShown)
        {
            _splashScreenMetadataShown = true;

            _splashScreenView.setTitle(getSplashScreenTitle());

            _splashScreenView.setContentElement(_contentElement);
        }
    }


    protected void hideSplashScreen(SplashScreenView.AnimationType animationType)
    {
        if (_splashScreenView != null && _splashScreenView.getVisibility() == View.VISIBLE)
        {
            // The splash animates only when the page is visible and attached to a window;
            // otherwise it is set to GONE at once with no animation.
            if (_isVisible && _splashScreenView.isAttachedToWindow())
            {
                _splashScreenView.animate(animationType);
            }
            else
            {
                _splashScreenView.setVisibility(View.GONE);
            }
        }
    }


    protected SplashScreenView getSplashScreenView()
    {
        return _splashScreenView;
    }



    /*
     * Paywall
     */
    private PaywallView _paywallView = null;


    protected void showPaywall()
    {
        // The paywall view is created only once; later calls just show it again. The
        // authentication refresh, the paywall flag and the layout signal below still run on every
        // call.
        if (_paywallView == null)
        {
            DpsLog.d(DpsLogCategory.VIEW_CONTROLLER, "%s(%x).showPaywall for %s",
                    AbstractEntityViewController.this.getClass().getSimpleName(),
                    hashCode(), _contentElement.getEntityId());

            _paywallView = _viewFactory.createPaywallView(_collectionContext.getActivity(),
                    getView(), _collectionElement.getCollection(), _contentElement);
            _paywallView.setTitle(getPaywallTitle());
            _paywallView.setAuthor(getAuthor());
            _paywallView.setContentElement(_contentElement);
            // Index -1 appends the paywall after the existing children, so it is drawn above them.
            getView().addView(_paywallView, ViewGroup.LayoutParams.MATCH_PARENT);
            // On a visible page, the paywall fades in over 500 ms and the splash is hidden only
            // when the fade ends. Off screen, the splash is hidden at once.
            if (_isVisible)
            {
                AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                fadeInAnimation.setDuration(500L);
                fadeInAnimation.setFillAfter(true);
                fadeInAnimation.setRepeatCount(0);
                fadeInAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());
                fadeInAnimation.setAnimationListener(new Animation.AnimationListener()
                {

                    @Override
                    public void onAnimationStart(Animation animation)
                    {}


                    @Override
                    public void onAnimationEnd(Animation animation)
                    {
                        // Clearing the animation after it ends drops the fill-after transformation
                        // held on the view.
                        _paywallView.clearAnimation();
                        if (_splashScreenView != null)
                        {
                            hideSplashScreen(SplashScreenView.AnimationType.FADE_AND_HIDE);
                        }
                    }


                    @Override
                    public void onAnimationRepeat(Animation animation)
                    {}
                });
                _paywallView.setAnimation(fadeInAnimation);
            }
            else if (_splashScreenView != null)
            {
                _splashScreenView.setVisibility(View.GONE);
            }
        }
        else
        {
            _paywallView.setVisibility(View.VISIBLE);
        }

        _paywallView.updateAuthenticationState();

        _collectionElement.setPaywallShown(true);
        // Layout listeners are told after every showPaywall call, whether the view was new or
        // reused.
        _finishedLayoutSignal.dispatch(this);
    }


    protected void hidePaywall()
    {
        if (_paywallView != null && _paywallView.getVisibility() == View.VISIBLE)
        {
            // This follows the same rule as hideSplashScreen: it uses the paywall's own
            // hidePaywall when visible and attached, and sets GONE otherwise.
            if (_isVisible && _paywallView.isAttachedToWindow())
            {
                _paywallView.hidePaywall();
            }
            else
            {
                _paywallView.setVisibility(View.GONE);
            }
        }

        // The collection element's paywall flag is cleared even if no paywall view was ever
        // created.
        _collectionElement.setPaywallShown(false);
    }


    /*
     * Update Notification
     */
    protected UpdatePill _updatePill = null;
    protected boolean _isUpdatePillShown = false;



    private void showUpdatePill()
    {
        if (_updatePill == null)
        {
            _updatePill = _viewFactory.createUpdatePill(_collectionContext.getActivity(),
                    getView());
            _updatePill.setViewController(this);
            getView().addView(_updatePill, ViewGroup.LayoutParams.MATCH_PARENT);

            // Only with the default HUD visibility is the pill pushed below the action bar and
            // status bar. The offset is added to the existing top margin, so for example heights
            // of 56 and 24 move the pill down by 80.
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _updatePill.getLayoutParams();
            int topMargin = 0;
            ChromeCustomization.HudVisibility hudVisibility = _chromeCustomization
                    .getHudVisibility();
            if (hudVisibility == ChromeCustomization.HudVisibility.DEFAULT)
            {
                topMargin = _deviceUtils.getActionBarHeight(_collectionContext.getActivity())
                        + _deviceUtils.getStatusBarHeight();
            }
            mlp.setMargins(mlp.leftMargin, mlp.topMargin + topMargin, mlp.rightMargin,
                    mlp.bottomMargin);

            _updatePill.setVisibility(View.VISIBLE);
        }
        else
        {
            _updatePill.setVisibility(View.VISIBLE);
        }
    }


    private void hideUpdatePill()
    {
        if (_updatePill != null)
        {
            _updatePill.setVisibility(View.GONE);
        }
    }


    protected boolean needsUpdatePill()
    {
        return hasAppliableUpdate();
    }


    protected boolean hasAppliableUpdate()
    {
        // An update applies only to the top-level element, and only when the publication or the
        // drawer collection element can update.
        return _collectionContext.isTopLevelElement()
                && (_collectionContext.getPublication().canUpdate()
                        || _collectionContext.getDrawerCollectionElement().canUpdate());
    }


    /**
     * The method is synchronized so that checking and setting _isUpdatePillShown happen as one
     * step across threads. The view changes themselves are posted to the UI thread.
     */
    protected synchronized void updateUpdatePill()
    {
        final boolean needsPill = needsUpdatePill();
        // With the "AutoApplyUpdate" preference on, a pending update is applied right away and no
        // pill is shown.
        if (needsPill && _preferencesService.getBoolean("AutoApplyUpdate", false))
        {
            applyUpdate();
        }
        else if (needsPill && !_isUpdatePillShown)
        {
            // The flag flips before the post, so a second call made before the UI thread runs does
            // not post another show.
            _isUpdatePillShown = true;
            _threadUtils.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    showUpdatePill();
                }
            });
        }
        else if (!needsPill && _isUpdatePillShown)
        {
            _isUpdatePillShown = false;
            _threadUtils.runOnUiThread(new Runnable()
            {

                @Override
                public void run()
                {
                    hideUpdatePill();
                }
            });
        }
    }


    public void onUpdatePillTapped(UpdatePill pill)
    {
        // Taps from any pill other than the one this controller created are ignored.
        if (pill == _updatePill)
        {
            applyUpdate();
        }
    }


    private void applyUpdate()
    {
        // This repeats the hasAppliableUpdate condition, so a tap with nothing to apply does
        // nothing.
        if (_collectionContext.isTopLevelElement()
                && (_collectionContext.getPublication().canUpdate()
                        || _collectionContext.getDrawerCollectionElement().canUpdate()))
        {
            // Both the publication and the drawer reference are updated, whichever of them
            // reported the update.
            _collectionContext.getPublication().update(true);
            _collectionContext.getDrawerCollectionElement().getUnversionedReference().update(true);

            // reset view with new content
            _threadUtils.runOnUiThread(_resetWorld);
        }
    }


    /**
     * Restarts the collection activity at the current top-level content. It resets that content's
     * scroll position and puts a LoadAt naming its id in the "load_at" extra. CLEAR_TASK together
     * with NEW_TASK replaces the existing task with a fresh one.
     */
    private final Runnable _resetWorld = new Runnable()
    {
        @Override
        public void run()
        {
            CollectionElement tlc = MainApplication.getPublication().getCurrent()
                    .getTopLevelContent();
            tlc.resetScrollPosition();
            LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, tlc.getId());
            Intent myIntent = new Intent(_collectionContext.getActivity(), CollectionActivity.class);
            myIntent.putExtra("load_at", loadAt);
            myIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);
            _collectionContext.getActivity().startActivity(myIntent);
        }
    };

    /**
     * Reacts only to latestVersion or currentVersion changes and calls updateUpdatePill once for
     * each matching change in the list.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>> _tlcCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<ContentElement>>>>()
            {
                @Override
                public void onDispatch(
                        List<PropertyChange<UnversionedReference<ContentElement>>> changes)
                {
                    for (PropertyChange<UnversionedReference<ContentElement>> change : changes)
                    {
                        if ("latestVersion".equals(change.getPropertyName())
                                || "currentVersion".equals(change.getPropertyName()))
                        {
                            updateUpdatePill();
                        }
                    }
                }
            };

    /**
     * Uses the same filtering as the top-level content handler, applied to publication version
     * changes.
     */
    protected final Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>> _publicationCanUpdateChangeHandler =
            new Signal.Handler<List<PropertyChange<UnversionedReference<Publication>>>>()
            {
                @Override
                public void onDispatch(
                        List<PropertyChange<UnversionedReference<Publication>>> changes)
                {
                    for (PropertyChange<UnversionedReference<Publication>> change : changes)
                    {
                        if ("latestVersion".equals(change.getPropertyName())
                                || "currentVersion".equals(change.getPropertyName()))
                        {
                            updateUpdatePill();
                        }
                    }
                }
            };


    public CollectionElement getCollectionElement()
    {
        return _collectionElement;
    }


    /**
     * Returns null when no paywall exists. Otherwise it returns a bundle holding the paywall's own
     * saved state under "paywall_view_saved_state".
     */
    public Bundle onSaveInstanceState()
    {
        Bundle outState = null;
        if (_paywallView != null)
        {
            outState = new Bundle();
            outState.putParcelable("paywall_view_saved_state", _paywallView.onSaveInstanceState());
        }
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                "AbstractEntityViewController(%s@%x).onSaveInstanceState(%x)",
                getClass().getSimpleName(), hashCode(), (outState == null) ? 0 : outState.hashCode());
        return outState;
    }


    public void onRestoreInstanceState(Bundle inState)
    {
        DpsLog.d(DpsLogCategory.VIEW_CONTROLLER,
                "AbstractEntityViewController(%s@%x).onRestoreInstanceState(%x)",
                getClass().getSimpleName(), hashCode(), (inState == null) ? 0 : inState.hashCode());
        // State is restored only into a paywall view that already exists, so this has no effect if
        // showPaywall has not run yet.
        if (_paywallView != null && inState != null)
        {
            Parcelable ps = inState.getParcelable("paywall_view_saved_state");
            _paywallView.onRestoreInstanceState(ps);
        }
    }


    // abstract
    public abstract EntityView getView();
}
