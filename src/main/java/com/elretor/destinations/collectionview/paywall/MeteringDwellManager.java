package com.elretor.destinations.collectionview.paywall;

import android.app.Activity;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.ArticleEvents;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeToast;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.controller.CollectionScrollPositionManager;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ArticleScrollPosition;
import com.elretor.destinations.model.CollectionScrollPosition;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.ScrollPosition;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Manages dwell timing for metered articles.
 */
public class MeteringDwellManager {

    // Dagger injected dependencies
    @Inject BackgroundExecutor _executor;
    @Inject EntitlementService _entitlementService;
    @Inject DeviceUtils _deviceUtils;
    @Inject SettingsService _settingsService;
    @Inject ThreadUtils _threadUtils;
    @Inject ArticleEvents _articleEvents;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;

    /**
     * Length of one dwell in seconds, read per device class. It is 15 on phones and 25 on tablets
     * when the setting is absent.
     */
    private final int _dwellTime; // in seconds
    private final CollectionScrollPositionManager _scrollPositionManager;

    // The latch which holds dwell open until broken.
    // It is counted down and cleared when the dwell is stopped.
    private CountDownLatch _dwellLatch;

    // Analytic tracking so we can accurately report dwell metrics.
    // If the dwell is stopped before the timer expires, the values stored
    // in the analytic variables are entered into the metrics system.
    private long _analyticsDwellTimestamp;
    private ContentElement _analyticsCachedContent;

    // Whether a dwell has been requested but not yet picked up by the executor.
    // If anything in the signal handlers or registration happens that makes
    // us check the dwell, we only want it to start if it is not already waiting.
    private final AtomicBoolean _dwellRequested = new AtomicBoolean(false);

    // Always-set collection element state.
    private final CollectionContext _context;
    /**
     * True while the fragment is stopped; restartDwell starts nothing while it is set.
     */
    private boolean _isFragmentStopped;

    // Below are State variables that can be accessed and modified.
    // The below variables should only be changed when inside the
    // synchronized block.

    // The element whose focus index is set by the scroll position.
    private CollectionElement _focusElement = null;
    // The set of dwellable elements that must be in the collection.
    private final Set<CollectionElement> _dwellableElements = new HashSet<>();
    // The collection scroll position, which will be updated whenever it changes.
    private CollectionScrollPosition _scrollPosition = null;

    /** Runnable to execute in the background. */
    private Runnable _dwellRunnable = new Runnable() {
        // Runs on the background executor. It waits up to the dwell time, then either reports a
        // partial preview or registers the focused article as viewed.
        @Override
        public void run() {
            // Stays null when another run already took the request, or when the dwell was stopped
            // before this run started. In either case nothing further happens.
            CountDownLatch dwellLatch = null;
            synchronized (MeteringDwellManager.this) {
                // If we have just read the _dwellRequested flag, get the latch.
                // Otherwise, we can assume that the latch is selected and
                // running somewhere, so we don't actually want to run.
                if (_dwellRequested.getAndSet(false)) {

                    // The latch is copied under the lock because stopDwell nulls the field, and
                    // this run must keep waiting on its own latch.
                    dwellLatch = _dwellLatch;
                    // If set, we are the current dwell. We can save off the analytics info.
                    _analyticsDwellTimestamp = System.currentTimeMillis();
                    _analyticsCachedContent = _focusElement.getContentElement();
                }
            }

            // If we have a latch that hasn't been previously used, we can start the dwell process.
            if (dwellLatch != null) {
                DpsLog.v(DpsLogCategory.METERING, "Starting new dwell.");
                try {
                    // Returns early when stopDwell counts the latch down, otherwise after
                    // _dwellTime seconds, for example 15 s on a phone by default.
                    dwellLatch.await(_dwellTime, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.METERING, "Dwell timer interrupted. We should decrement the latch instead.");
                    return;
                }

                // A zero count means stopDwell broke the latch before the time ran out. A count of
                // one means the full dwell elapsed.
                if (dwellLatch.getCount() == 0) {
                    if (_analyticsCachedContent != null && _analyticsCachedContent instanceof Article) {
                        Article cachedArticle = (Article) _analyticsCachedContent;

                        if (cachedArticle.canPreview()) {
                            long currentTime = System.currentTimeMillis();
                            // Elapsed time since this run started. For example, 6500 ms gives a
                            // 6.5 s partial preview.
                            long dwellTimeMillis = currentTime - _analyticsDwellTimestamp;
                            double dwellTime = dwellTimeMillis / 1000.0;
                            // The dwell was stopped early. Report the partial dwell to analytics.
                            _articleEvents.trackPreview(_analyticsCachedContent, dwellTime);
                        }
                    }
                    DpsLog.v(DpsLogCategory.METERING, "Stopped dwell");
                } else {
                    // Count was greater than zero, so the timer expired without the latch being broken.
                    // We can count the article as having been viewed.
                    Article articleToRegister = null;
                    synchronized (MeteringDwellManager.this) {
                        // The focus may have moved during the wait, so the article is taken from
                        // the current focus element. It is counted only if that element is still
                        // registered as dwellable.
                        ContentElement content = _focusElement.getContentElement();

                        if (_dwellableElements.contains(_focusElement) && content instanceof Article) {
                            // Store and register the viewed article outside the synchronized block.
                            // In some state circumstances, registering the article can trigger
                            // functions that require the lock to succeed. Avoid a deadlock!
                            articleToRegister = (Article) content;
                        }
                    }

                    if (articleToRegister != null && articleToRegister.canPreview()) {
                        DpsLog.d(DpsLogCategory.METERING, "Dwell completed for article %s", articleToRegister.getId());
                        _entitlementService.registerArticleViewed(articleToRegister);

                        // the metering count was incremented above, fire an analytics event too.
                        _articleEvents.trackPreview(_focusElement.getContentElement(), _dwellTime);
                    }
                }
            }
        }
    };

    /** Dwell handler for whenever the scroll position changes. */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>>
            _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {

        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            // Changes to other properties of the manager are ignored.
            if ("scrollPosition".equals(change.getPropertyName())) {
                CollectionScrollPosition oldScrollPosition = (CollectionScrollPosition) change.getOldValue();
                // Stored even when focus is unchanged, since updateFocusIndex and
                // registerDisplayedElement resolve elements through it. The old value must be
                // non-null.
                _scrollPosition = (CollectionScrollPosition) change.getNewValue();

                // Either a new focus index or a different viewable-elements object re-resolves the
                // focus element.
                if ((oldScrollPosition.getFocusIndex() != _scrollPosition.getFocusIndex()) ||
                        (oldScrollPosition.getViewableElements() != _scrollPosition.getViewableElements())) {
                    updateFocusIndex(_scrollPosition.getFocusIndex());
                }
            }
        }
    };

    /** Dwell handler for any article having its page changed. */
    private final Signal.Handler<List<PropertyChange<CollectionElement>>> _articlePageChangedHandler =
            new Signal.Handler<List<PropertyChange<CollectionElement>>>() {

        @Override
        public void onDispatch(List<PropertyChange<CollectionElement>> element) {
            for (PropertyChange<CollectionElement> change : element) {
                if ("scrollPosition".equals(change.getPropertyName())) {
                    // Within a batch, only a change to an ArticleScrollPosition whose focus index
                    // differs from the previous one restarts the dwell.
                    ScrollPosition oldScrollPos = (ScrollPosition) change.getOldValue();
                    ScrollPosition newScrollPos = (ScrollPosition) change.getNewValue();

                    // If the scroll position is now ArticleScrollPosition,
                    // then make sure the ArticleScrollPosition will be different
                    // from the previous one, or restart.
                    if (newScrollPos instanceof ArticleScrollPosition &&
                            (!(oldScrollPos instanceof ArticleScrollPosition)
                            || ((ArticleScrollPosition) oldScrollPos).getFocusIndex() !=
                                ((ArticleScrollPosition) newScrollPos).getFocusIndex())) {
                        // The page changed, so restart dwelling.
                        restartDwell();
                    }
                }
            }
        }
    };

    /** Handler on fragment stop. */
    private final Signal.Handler<Void> _fragmentStoppedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void toDispatch) {
            Activity activity = _context.getActivity();
            // A stop caused by a configuration change leaves the dwell and the handlers in place.
            if (!activity.isChangingConfigurations()) {

                _isFragmentStopped = true;
                stopDwell();

                // Handlers are detached only when the activity finishes, so an ordinary stop and
                // start still resumes dwelling.
                if (activity.isFinishing()) {
                    _context.getFragment().getStoppedSignal().remove(_fragmentStoppedHandler);
                    _context.getFragment().getStartedSignal().remove(_fragmentStartedHandler);
                    _scrollPositionManager.getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                    if (_focusElement != null) {
                        _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
                    }
                }
            }
        }
    };

    /** Handler on fragment start. */
    private final Signal.Handler<Void> _fragmentStartedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void toDispatch) {
            Activity activity = _context.getActivity();
            // Mirrors the stop handler: configuration changes neither clear the stopped flag nor
            // restart the dwell.
            if (!activity.isChangingConfigurations()) {
                _isFragmentStopped = false;
                restartDwell();
            }
        }
    };

    public MeteringDwellManager(CollectionContext context, CollectionScrollPositionManager scrollPositionManager) {
        // Injection must come first, because the dwell time below reads _settingsService.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        boolean isTabletDevice = MainApplication.isTablet();
        Integer settingsDwellTime = _settingsService.getInteger(isTabletDevice ? "MeteringDwell/Tablet" : "MeteringDwell/Phone");
        _dwellTime = settingsDwellTime == null ? isTabletDevice ? 25 : 15 : settingsDwellTime;

        // Set up way of getting the focus element.
        _scrollPositionManager = scrollPositionManager;
        _scrollPositionManager.getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
        // Seeded here so focus can be resolved before the first position change arrives.
        _scrollPosition = _scrollPositionManager.getScrollPosition();

        // Set up methods for ignoring the metering dwell manager when the
        // fragment is stopped.
        _context = context;
        // Only a DpsActivity can report being stopped; any other activity is taken as started.
        _isFragmentStopped = (_context.getActivity() instanceof DpsActivity && _context.getActivity().isActivityStopped());
        _context.getFragment().getStoppedSignal().add(_fragmentStoppedHandler);
        _context.getFragment().getStartedSignal().add(_fragmentStartedHandler);
    }

    /**
     * Always breaks the current dwell first. A new one starts only if the fragment is running, the
     * focus element is registered as dwellable, and no earlier request is still waiting for the
     * executor. Because of short-circuit evaluation, the flag is set only when the other checks
     * pass.
     */
    private synchronized void restartDwell() {
        stopDwell();
        if (!_isFragmentStopped && _dwellableElements.contains(_focusElement) && !_dwellRequested.getAndSet(true)) {
            // One latch per dwell; the runnable takes whichever latch is current when it runs.
            _dwellLatch = new CountDownLatch(1);
            _executor.execute(_dwellRunnable);

            // If focus element is article still, and its page changes try again.
            ContentElement content = _focusElement.getContentElement();
            // Page changes re-trigger the dwell only for articles that are not smooth-scrolling.
            if (content instanceof Article && !(((Article) content).isSmoothscrolling())) {
                _focusElement.getChangedSignal().add(_articlePageChangedHandler);
            }

            // Checked once per started dwell; the toast is posted to the UI thread.
            if (_entitlementService.shouldShowMeteringToast()) {
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ChromeToast.show(MainApplication.getAppContext(),
                            String.format(
                                MainApplication.getAppContext().getResources().getString(R.string.paywall_metering_toast),
                                _deviceUtils.getApplicationLabel()),
                            1,
                            _chromeCustomization);
                    }
                });
            }
        }
    }

    /**
     * Counting down wakes a waiting run, which then only reports a partial preview. Nulling the
     * field makes a second stop a no-op, and a run not yet started finds no latch.
     */
    private synchronized void stopDwell() {
        if (_dwellLatch != null) {
            DpsLog.v(DpsLogCategory.METERING, "Stopping dwell");
            _dwellLatch.countDown();
            _dwellLatch = null;
        }
    }

    /**
     * Detaches the page handler from the old focus before switching. A null element, for an index
     * that is not viewable, starts no dwell.
     */
    private synchronized void updateFocusIndex(int focusIndex) {
        // Kill the old dwell listener. If we should receive new information anyway.
        if (_focusElement != null) {
            _focusElement.getChangedSignal().remove(_articlePageChangedHandler);
            _focusElement = null;
        }
        _focusElement = _scrollPosition.getElementAtViewableIndex(focusIndex);

        if (_focusElement != null) {
            // Kill the current dwell and restart it.
            // We will want to restart the dwell whenever
            // the focus index changes at all.
            restartDwell();
        }
    }

    /**
     * Registers newly displayed dwellable elements to count cumulative dwell time
     *
     * This MUST be called, and unregisterDisplayedElement must be called too.
     *
     * @param element must be non-null
     */
    public synchronized void registerDisplayedElement(CollectionElement element) {
        // If the element we were given is null, throw an exception, since a startup order issue has occurred.
        if (element == null) {
            throw new IllegalArgumentException("Cannot register null element.");
        }

        // Registration can arrive before any scroll change, so focus is resolved here on demand.
        if (_focusElement == null) {
            // If focus is null, we can try to update focus index.
            updateFocusIndex(_scrollPosition.getFocusIndex());
        }

        ContentElement content = element.getContentElement();

        // Only previewable articles where neither the article nor its collection is entitled
        // become dwellable. add returns false for an element already registered, so duplicates
        // neither log nor restart.
        if (content instanceof Article) {
            Article retrieveContent = (Article) content;
            // Add the element to the list of dwellables if it has dwell-able content items
            if (!element.getCollection().isEntitled() && !retrieveContent.isEntitled() && retrieveContent.canPreview() && _dwellableElements.add(element)) {
                DpsLog.v(DpsLogCategory.METERING, "Registered dwellable content element %s", retrieveContent.getId());

                // If the newly registered element is the focus item, restart the dwell.
                if (_focusElement == element) {
                    // The focus may have been resolved before this element was registered, when
                    // restartDwell still found it non-dwellable.
                    restartDwell();
                }
            }
        }
    }

    /**
     * Unregisters a dwellable element from the list of elements to count cumulative dwell time
     *
     * This MUST be called when an element is destroyed or pushed off the screen.
     * We do not want users to be able to scroll up and down the list and build dwell.
     *
     * @param element must be non-null
     */
    public synchronized void unregisterDisplayedElement(CollectionElement element) {
        // If the element we were given is null, throw an exception, since a startup order issue has occurred.
        if (element == null) {
            throw new IllegalArgumentException("Cannot unregister null element.");
        }

        // The element will only be in this list if it is a dwellable item, so we can try to remove and check for success.
        if (_dwellableElements.remove(element)) {
            // Removal succeeds only for elements that passed the dwellable check, so other
            // elements are ignored.
            DpsLog.v(DpsLogCategory.METERING, "Unregistered dwellable content element %s", element.getContentElement().getId());

            // If this happened to be the focus element, stop the dwell.
            if (_focusElement == element) {
                // Breaking the latch ends the dwell early, so an article moved away before the
                // time runs out is never counted as viewed.
                stopDwell();
            }
        }
    }
}
