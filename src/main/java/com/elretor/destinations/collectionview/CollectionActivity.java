/*
 * Hosts the collection-browsing screen: a drawer layout with a toolbar, a HUD controller, and a
 * CollectionFragment that is swapped through the fragment back stack for each navigation.
 * Navigation requests arrive from intents, drawer items, searches and LoadAt targets. Each one is
 * either handed to the current CollectionContext's NavigationController or parked in the static
 * _navToUri until setCollectionContext or onResume can use it. Orientation and multi-window size
 * checks feed shouldRecreate, and the _shouldRecreate and _calledRecreate flags limit each
 * instance to at most one recreation. Some state is paired across the lifecycle: the
 * share-analytics receiver is registered in onCreate and unregistered in onDestroy, and the
 * preflight account handler is added in onStart and removed in onStop.
 */
package com.elretor.destinations.collectionview;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.PowerManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.analytics.CollectionEvents;
import com.elretor.destinations.analytics.SearchEvents;
import com.elretor.destinations.analytics.metrics.ReferralMetrics;
import com.elretor.destinations.articlemodel.Dimension;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.auth.NativeAuthenticationFragment;
import com.elretor.destinations.auth.WebViewAuthenticationFragment;
import com.elretor.destinations.browseview.view.ImageCardView;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeViewType;
import com.elretor.destinations.collectionview.controller.CollectionScrollPositionManager;
import com.elretor.destinations.collectionview.controller.CollectionViewUtils;
import com.elretor.destinations.collectionview.controller.HudViewController;
import com.elretor.destinations.collectionview.controller.LoadAt;
import com.elretor.destinations.collectionview.controller.NavigationController;
import com.elretor.destinations.collectionview.controller.ViewControllerFactory;
import com.elretor.destinations.collectionview.drawer.DrawerMenuItem;
import com.elretor.destinations.collectionview.drawer.DrawerView;
import com.elretor.destinations.collectionview.gesture.DpsGestureDetector;
import com.elretor.destinations.collectionview.gesture.DpsGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.collectionview.paywall.PaywallDialogFragment;
import com.elretor.destinations.collectionview.view.CollectionDrawerLayout;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.content.RendererFactory;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.image.BitmapFactory;
import com.elretor.destinations.library.settings.SettingsActivity;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.CollectionScrollPosition;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.enums.Orientation;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.model.preflight.MasterAccount;
import com.elretor.destinations.placeholder.TestActivity;
import com.elretor.destinations.preflightview.PreflightModel;
import com.elretor.destinations.preflightview.PreflightNavigator;
import com.elretor.destinations.push.DpsFcmListenerService;
import com.elretor.destinations.push.PushService;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.collection.ISignalingPagedChunk;
import com.elretor.destinations.socialshare.SocialShareService;
import com.elretor.destinations.transition.SimpleTransitionListener;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.GenerateCoverageReport;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PerformanceLogger;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.inject.Inject;

/**
 * Implements the support SearchView's query listener so typing and submitting can update the
 * duplicate-search guard used by onNewIntent.
 */
public class CollectionActivity extends DpsActivity implements android.support.v7.widget.SearchView.OnQueryTextListener {
    // ======================================
    // Private Members
    // ======================================
    private static Uri _navToUri = null;

    private ActionBarDrawerToggle _drawerToggle = null;
    private CollectionDrawerLayout _drawerLayout = null;
    protected DrawerView _drawerView = null;
    private CollectionFragment _fragment = null;
    /**
     * Set in onDown and read in onSingleTapConfirmed, so a tap that has just hidden the HUD does
     * not toggle it straight back on.
     */
    private boolean _hudAlreadyHidden = false;
    private boolean _isSupportActionModeActive = false;
    /**
     * Taken from the chrome customization in onCreate. When true, updateDrawerToggle shows an up
     * arrow instead of the drawer indicator.
     */
    private boolean _isDrawerDisabled = false;
    /**
     * Assigned only below Lollipop in onSupportActionModeStarted; the scroll-position handler
     * finishes it when the focused element changes.
     */
    private android.support.v7.view.ActionMode _actionMode = null;


    /**
     * Whether the Activity is configurably in the wrong orientation based on
     * user configuration and the device's current orientation.
     */
    private Boolean _activityInWrongOrientation = null;
    /**
     * Screen size and orientation captured in onCreate; later checks compare the current values
     * against these to decide whether a recreation is needed.
     */
    private Dimension _activityDimension = null;
    private Orientation _activityOrientation = null;
    /**
     * Once shouldRecreate sets this flag it stays true until onConfigurationChanged finds the
     * condition gone. The guarded recreate() acts only while it is set.
     */
    private boolean _shouldRecreate = false;
    /**
     * Set the first time the guarded recreate() goes through, so later recreate calls on this
     * instance do nothing.
     */
    private boolean _calledRecreate = false;

    /**
     * Stores the query when a search is submitted. Use this to prevent repeat
     * searches caused by repeated search intents.
     */
    private String _lastSubmittedSearchQuery = null;

    /**
     * The drawer parcel read from the saved bundle or captured in onSaveInstanceState. It is
     * applied when the drawer view gets a collection context and is then nulled so it is applied
     * only once.
     */
    private Parcelable _drawerSavedState = null;
    /**
     * Kept so that onSaveInstanceState can write the previous bundle back out when no fragment was
     * created, for example when onCreate returned early because of a wrong orientation.
     */
    private Bundle _savedInstanceState = null;

    private TextView _previewModeLabel;
    private View _preflightMyProjectsButton;
    private CollectionContext _collectionContext;
    private HudViewController _hudController;
    // ======================================
    // Constructors
    // ======================================

    public CollectionActivity() {
        // The injection in this constructor happens before any lifecycle callback, so every
        // @Inject field below is set before onCreate reads it.
        super();

        // Inject dependencies
        MainApplication.getApplication().getApplicationGraph().inject(this);
        DpsLog.d(DpsLogCategory.ACTIVITY, "CollectionActivity@%x init", hashCode());
    }

    // ======================================
    // Overridden Methods
    // ======================================

    /***************************
     * android.app.Activity
     ***************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Request content transitions
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

        // The content-transition feature is requested above, before super.onCreate and
        // setContentView, because window features must be requested before any content is added to
        // the window.
        super.onCreate(savedInstanceState);

        if(savedInstanceState != null)
        {
            // onSaveInstanceState always writes "warmLaunch" as true, so finding it here means the
            // activity is being restored, for example after a rotation. In that case the global
            // rotation flag on CollectionScrollPositionManager is raised.
            if(savedInstanceState.getBoolean("warmLaunch", false))
            {
                CollectionScrollPositionManager.IS_ROTATING = true;
            }
            _savedInstanceState = savedInstanceState;
            // The saved bundle contains this entry only when the drawer was open or its state was
            // pending at save time.
            _drawerSavedState = savedInstanceState.getParcelable("drawer_state");
        }

        // Styles are initialized before customizeChrome and shouldHideDrawer read style
        // descriptors from the same customization object.
        _chromeCustomization.initStyles();
        customizeChrome();
        _isDrawerDisabled = _chromeCustomization.shouldHideDrawer();

        // A second instance that is not the task root finishes in two cases. The first is a
        // launcher MAIN intent. The second is the "dps.action.finish" action that navigateTo(Uri)
        // sends while the app is stopped; that launch only brings the task forward, and the
        // existing instance then consumes the stored URI in onResume.
        if(!isTaskRoot())
        {
            // Workaround for starting CollectionActivity without a task stack starting from some Launcher/Home screen
            // If the Activity is starting with a main intent and it's not the root task of the stack or ACTION_FINISH
            // is specified, we may have started without a more appropriate LaunchMode or we are attempting to manually
            // end the activity. Don't launch the task.
            Intent intent = getIntent();
            String intentAction = intent.getAction();

            if(intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN.equals(intentAction))
            {
                DpsLog.w(DpsLogCategory.ACTIVITY, "Main activity is not the task root. Finishing.");
                finish();
                return;
            }
            else if("dps.action.finish".equals(intentAction))
            {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Started activity with ACTION_FINISH. Finishing activity.");
                finish();
                return;
            }
        }

        /*
         * Set the orientation. If the activity is locked into the wrong
         * orientation, don't proceed with onCreate.
         */
        _activityDimension = _deviceUtils.getUsableScreenDimensions(this);
        // The baseline is captured here, and the method returns before any view or fragment is
        // created when the orientation is wrong. Because of that, the later callbacks have to cope
        // with a null _drawerLayout, _fragment and _hudController on such an instance.
        _activityOrientation = _deviceUtils.getCurrentOrientation();
        if(activityInWrongOrientation()) {
            DpsLog.d(DpsLogCategory.ACTIVITY, "Not creating activity due to being in the wrong orientation");
            return;
        }

        // The preflight access check is skipped when the launch intent comes from the phonegap
        // preview server, which is detected by the "phonegapServer" extra.
        if(MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
            checkAndRevokePreflightAccess();
        }

        // Clears any gesture state left in the injected detector before the new window starts
        // feeding it touches.
        _gestureDetector.reset();

        _drawerLayout = _viewFactory.createCollectionDrawerLayout(this);
        setContentView(_drawerLayout);

        Toolbar toolbar = (Toolbar) _drawerLayout.findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The HUD controller is created only after the support action bar is set, and it is then
        // given the drawer layout it coordinates with.
        _hudController = _controllerFactory.createHudViewController(this);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        _hudController.setCollectionDrawerLayout(_drawerLayout);

        // Any nonzero slide offset locks the HUD shown, and a slide back to 0 unlocks it. Opening
        // the drawer fully also locks the HUD and hides the soft keyboard.
        _drawerToggle = new ActionBarDrawerToggle(this, _drawerLayout, R.string.openDrawer, R.string.closeDrawer)
        {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset)
            {
                super.onDrawerSlide(drawerView, slideOffset);
                if(slideOffset > 0)
                {
                    _hudController.lockShown();
                }
                else
                {
                    _hudController.unlock();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                _hudController.lockShown();

                // Close soft keyboard
                InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null && getCurrentFocus() != null)
                {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
                _hudController.unlock();
            }
        };

        _drawerLayout.setDrawerListener(_drawerToggle);
        // The drawer indicator is hidden when the chrome customization disables the drawer;
        // updateDrawerToggle then uses the up arrow instead.
        _drawerToggle.setDrawerIndicatorEnabled(!_isDrawerDisabled);

        // The URI is read from the intent data first. If CollectionViewUtils also finds a navTo
        // value in the intent, that value replaces it, so the helper's result wins when both are
        // present.
        if(getIntent() != null && "dps.action.NAVTO".equals(getIntent().getAction()))
        {
            // The application was started with an intent to navigate to a URI.
            // Store it for later once a collection context has been set.
            // Look in intent data first & in extras as a fallback.
            _navToUri = getIntent().getData();
        }

        String navTo = _collectionViewUtils.getNavToFromIntent(getIntent());
        if(navTo != null) {
            _navToUri = Uri.parse(navTo);
        }

        // "fragment_tag" is the same tag that putFragment, findFragmentByTag and every replace
        // use, so a lookup by this tag always finds the fragment currently shown.
        _fragment = _viewFactory.createCollectionFragment(this, savedInstanceState, "fragment_tag");
        DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) created _fragment %x", this.hashCode(), _fragment != null ? _fragment.hashCode() : 0);
        _drawerToggle.syncState();
        // The saved drawer state is applied here only if setCollectionContext has already run.
        // Otherwise it is applied in setCollectionContext once a context arrives.
        _drawerView = (DrawerView)findViewById(R.id.drawer_list_container);
        if(_drawerView != null)
        {
            _drawerView.init();
            if(_collectionContext != null)
            {
                _drawerView.setCollectionContext(_collectionContext);
                if(_drawerSavedState != null)
                {
                    _drawerView.setDrawerState(_drawerSavedState);
                    _drawerSavedState = null;
                }
            }
        }

        _previewModeLabel = (TextView)findViewById(R.id.menu_preview_label);
        if(_previewModeLabel != null)
        {
            // The preview label is shown only in preview builds that are not preflight builds.
            if(_settingsService.isPreview() && !MainApplication.isPreflight())
            {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)_previewModeLabel.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);

                _previewModeLabel.setVisibility(View.VISIBLE);
            }
            else
            {
                _previewModeLabel.setVisibility(View.GONE);
            }
        }

        _preflightMyProjectsButton = findViewById(R.id.back_to_my_projects);
        if(_preflightMyProjectsButton != null)
        {
            // In preflight builds this button clears the stored preflight orientation and
            // publication, leaving projects and user untouched, and returns to the project drawer,
            // the same path onBackPressed takes at the root.
            if(MainApplication.isPreflight())
            {
                ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) _preflightMyProjectsButton.getLayoutParams();
                mlp.setMargins(mlp.leftMargin, mlp.topMargin, mlp.rightMargin, mlp.bottomMargin);

                _preflightMyProjectsButton.setVisibility(View.VISIBLE);
                _preflightMyProjectsButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // Reset Preflight Preference Values
                        // This is NOT resetting Preflight Projects and User state.
                        _preferencesService.setString("PreflightOrientation", null);
                        _preferencesService.setString("PreflightPublication", null);
                        PreflightNavigator.goToDrawerActivity(CollectionActivity.this);
                    }
                });
            }
            else
            {
                _preflightMyProjectsButton.setVisibility(View.GONE);
            }
        }

        // Set up social share analytics handler
        _socialShareReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if(intent.getPackage().equals(MainApplication.getAppContext().getPackageName()))
                {
                    // Get the component name of the selected target
                    ComponentName componentName = intent.getExtras().getParcelable(Intent.EXTRA_CHOSEN_COMPONENT);
                    CollectionElement collectionElement = getCollectionElementInFocus();

                    _socialShareService.sendAnalytics(componentName, collectionElement);
                }
            }
        };

        // Create a random token to identify this specific share intent
        _socialShareReceiverId = UUID.randomUUID().toString();
        Context appContext = getApplicationContext();
        appContext.registerReceiver(_socialShareReceiver, new IntentFilter("social.analytics." + _socialShareReceiverId));
    }

    /**
     * Applies two optional chrome styles. The ARTICLE background colour becomes the window
     * background, and the STATUS_BAR_STYLE colour becomes the status bar colour. A missing
     * descriptor or a null colour leaves the default for that part.
     */
    private void customizeChrome()
    {
        ChromeStyleDescriptor baseStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.ARTICLE);
        if(baseStyleDescriptor != null)
        {
            if(baseStyleDescriptor.backgroundColor != null)
            {
                ColorDrawable colorDrawable = new ColorDrawable(baseStyleDescriptor.backgroundColor);
                getWindow().setBackgroundDrawable(colorDrawable);
            }
        }

        ChromeStyleDescriptor statusBarStyleDescriptor = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
        if(statusBarStyleDescriptor != null)
        {
            if(statusBarStyleDescriptor.backgroundColor != null)
            {
                Window window = getWindow();
                // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set for setStatusBarColor to have any
                // effect. The colour itself is applied only on Lollipop and later.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                {
                    window.setStatusBarColor(statusBarStyleDescriptor.backgroundColor);
                }
            }
        }
    }

    /**
     * Only the presence of the "phonegapServer" key matters here; its value is never read.
     */
    private boolean isPreviewFromPhoneGapServer() {
        Bundle extras = this.getIntent().getExtras();
        return extras != null && extras.containsKey("phonegapServer");
    }

    /**
     * The current publication's name is used as the id for the permission lookup. The prompt is
     * posted through runOnUiThread because this check is also reached from the account-list signal
     * handler, not only from lifecycle callbacks.
     */
    private void checkAndRevokePreflightAccess() {
        String publicationId = ((Publication) MainApplication.getPublication().getCurrent()).getName();
        if(!_preflightModel.isPublicationViewPermitted(publicationId)) {
            _threadUtils.runOnUiThread(new Runnable() {
                public void run() {
                    _preflightModel.showRevokeAccessPrompt(CollectionActivity.this);
                }
            });

        }
    }

    /**
     * Has two modes. With the drawer disabled, it shows the up arrow only for an element that is
     * not top-level. With the drawer enabled, it shows the indicator for a top-level element, or
     * for a null element only when the back stack is empty. For example, a null element with 2
     * back-stack entries turns the indicator off.
     */
    public void updateDrawerToggle(CollectionElement collectionElement)
    {
        if(_drawerToggle != null)
        {
            if(_isDrawerDisabled)
            {
                ActionBar actionBar = getSupportActionBar();
                if(actionBar != null)
                {
                    if(collectionElement != null && !collectionElement.isTopLevelCollection())
                    {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                    }
                    else
                    {
                        actionBar.setDisplayHomeAsUpEnabled(false);
                    }
                }
            }
            else
            {
                if(collectionElement == null)
                {
                    _drawerToggle.setDrawerIndicatorEnabled(getSupportFragmentManager().getBackStackEntryCount() == 0);
                }
                else
                {
                    if(collectionElement.isTopLevelCollection())
                    {
                        _drawerToggle.setDrawerIndicatorEnabled(true);
                    }
                    else
                    {
                        _drawerToggle.setDrawerIndicatorEnabled(false);
                    }
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // This flag is written on every save; onCreate uses it to recognise a warm relaunch.
        outState.putBoolean("warmLaunch", true);
        android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
        if(_fragment != null)
        {
            // The fragment is stored under the same tag the FragmentManager uses to restore it.
            fragmentManager.putFragment(outState, "fragment_tag", _fragment);

            // If the state hasn't been saved yet, save it without closing the drawer
            if(_drawerSavedState == null && _drawerLayout != null
                    && _drawerView != null && _drawerLayout.isDrawerOpen(Gravity.LEFT))
            {
                DpsLog.v(DpsLogCategory.DRAWER, "onSaveInstanceState %x drawerIsOpen", hashCode());
                _drawerSavedState = _drawerView.getDrawerState();
            }

            if(_drawerSavedState != null)
            {
                outState.putParcelable("drawer_state", _drawerSavedState);
            }
        }
        else if(_savedInstanceState != null)
        {
            // When no fragment exists, the previous bundle is written back out, so fragment and
            // drawer state survive a recreation that skipped onCreate's setup.
            outState.putAll(_savedInstanceState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // A pending drawer state exists only if the drawer was open at save time, so the drawer is
        // reopened here. onDrawerOpened is called by hand so the HUD lock and keyboard hiding
        // happen as they would for a user opening it.
        if(_drawerSavedState != null && _drawerLayout != null && _drawerToggle != null)
        {
            DpsLog.v(DpsLogCategory.DRAWER, "onRestoreInstanceState %x openDrawer", hashCode());
            _drawerLayout.openDrawer(Gravity.LEFT);
            _drawerToggle.onDrawerOpened(_drawerLayout.findViewById(R.id.drawer));
        }
        else
        {
            DpsLog.v(DpsLogCategory.DRAWER, "onRestoreInstanceState %x NOT OPEN", hashCode());
        }
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // If a recreation is pending, the rest of onStart is skipped. The delay is 1000 ms when
        // the activity uses SCREEN_ORIENTATION_USER and 1 ms otherwise.
        if(shouldRecreate())
        {
            long delay = (isDualOrientation() ? 1000L : 1L);
            recreateActivity(delay);
        }
        else
        {
            // Either the usage-tracking opt-in prompt is shown or the privacy status is set with
            // null.
            if(_analyticsTracker.isOptInDialogRequired())
            {
                _analyticsTracker.showEnableUsageTrackerPrompt(this);
            }
            else
            {
                _analyticsTracker.setPrivacyStatus(null);
            }

            // The push opt-in stored in preferences is re-sent to the push service on every start.
            _pushService.setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));

            _gestureListener.setRoot(getWindow().getDecorView());
            // Taps control the HUD only when its visibility is DEFAULT; with any other setting no
            // external gesture listener is installed here.
            if(_chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.DEFAULT)
            {
                _gestureListener.setExternalOnGestureListener(new OnGestureListener.SimpleOnGestureListener()
                {
                    // Hides a visible HUD at the start of a gesture and consumes the event. For
                    // example, with the HUD visible, a tap hides it and sets the flag, so the
                    // confirmed tap that follows does not show it again.
                    @Override
                    public boolean onDown(MotionEvent e)
                    {
                        // Only respond at the start of a gesture if the HUD is currently shown
                        _hudAlreadyHidden = false;
                        if(_hudController != null && _hudController.isVisible())
                        {
                            _hudController.hide();
                            _hudAlreadyHidden = true;
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }

                    // Hides the keyboard and clears focus first. It toggles the HUD only when
                    // onDown did not just hide it; for example, with the HUD hidden, onDown
                    // returns false and the tap shows the HUD.
                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent e)
                    {
                        // Close soft keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        if(imm != null && getCurrentFocus() != null)
                        {
                            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                            getCurrentFocus().clearFocus();
                        }

                        // only register hud toggle if onDown didn't just close the hud
                        if(_hudController != null && !_hudAlreadyHidden)
                        {
                            toggleHud();
                            return true;
                        }
                        else
                        {
                            return false;
                        }
                    }
                });
            }

            if(MainApplication.isPreflight()) {
                if(!isPreviewFromPhoneGapServer()) {
                    // The handler added here is removed in onStop, so access is re-checked on
                    // account refreshes only while the activity is started.
                    _preflightModel.getAccountListRefreshedSignal().add(_accountListRefreshedHandler);
                }
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // If a signed in user is no longer authorized to view the project, they may not return to the article.
        if(MainApplication.isPreflight() && !isPreviewFromPhoneGapServer()) {
            // Access is checked again on resume, so a user whose permission was revoked while away
            // cannot go back to the content.
            checkAndRevokePreflightAccess();
        }

        // A pending navTo URI is handled only once a collection context exists; otherwise it stays
        // stored for setCollectionContext.
        if(_navToUri != null && _collectionContext != null)
        {
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }

        if(_hudController != null)
        {
            _hudController.resetState();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if(MainApplication.isPreflight()) {
            _preflightModel.getAccountListRefreshedSignal().remove(_accountListRefreshedHandler);
        }
    }

    /**
     * Re-runs the preflight access check each time the account list is refreshed.
     */
    private Signal.Handler<List<MasterAccount>> _accountListRefreshedHandler = new Signal.Handler<List<MasterAccount>>() {
        @Override
        public void onDispatch(List<MasterAccount> data) {
            checkAndRevokePreflightAccess();
        }
    };

    /**
     *
     * @param item The selected {@link DrawerMenuItem}
     */
    public void onDrawerItemSelected(DrawerMenuItem item) {
        // Drawer choices are dispatched by item type. Any type that is not handled returns without
        // closing the drawer.
        switch(item.type) {
            case COLLECTION_ELEMENT:
                final CollectionElement navTo = ((CollectionElement)item.extra);
                // Navigation to the chosen element is posted 155 ms later on the UI thread, while
                // the drawer close at the end of this method runs immediately.
                _threadUtils.postOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        navigateToTlcElement(navTo);
                    }
                }, 155L, false);
                break;
            case SETTINGS:
                Intent settingsIntent = new Intent(this, SettingsActivity.class);
                startActivity(settingsIntent);
                break;
            case SIGN_IN:
               // The item toggles sign-in. A signed-in user is signed out. Otherwise web-view
               // authentication is used when the network is online, with an alert when it is not,
               // and native authentication is used when the web view is not.
               if(_authenticationModel.isSignedIn())
               {
                   _authenticationModel.signOut();
               }
               else
               {
                   if(_authenticationModel.isAuthenticationUsingWebView())
                   {
                       if(_networkUtils.isOnline())
                       {
                           WebViewAuthenticationFragment.showAuthenticationDialog(this);
                       }
                       else
                       {
                           new AlertDialog.Builder(this).setMessage(R.string.authenticationNoNetwork)
                               .setPositiveButton(R.string.alert_ok, null).create().show();
                       }
                   }
                   else
                   {
                       NativeAuthenticationFragment.showAuthenticationDialog(this);
                   }
               }
               break;
            case TEST_ACTIVITY:
                 // The intent is built from the application's current activity rather than from
                 // this instance.
                 Intent testActivityIntent = new Intent(MainApplication.getCurrentActivity(), TestActivity.class);
                 startActivity(testActivityIntent);
                 break;
            default:
                return;
        }

        // Close the drawer
        _drawerLayout.closeDrawer(Gravity.LEFT);
    }

    /** DPS GESTURE HANDLING
    */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Pass event to gesture detector
        return _gestureDetector.onTouchEvent(ev);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Renderer logging and bitmap release run only when the activity is really finishing, not
        // when it is destroyed for a recreation.
        if(isFinishing())
        {
            _rendererFactory.logResourceInformation();
            _bitmapFactory.releaseResources();
        }

        if(_hudController != null)
        {
            _hudController.onDestroy();
        }

        if(_socialShareReceiver != null)
        {
            Context appContext = getApplicationContext();
            // The receiver is unregistered from the application context because that is where
            // onCreate registered it.
            appContext.unregisterReceiver(_socialShareReceiver);
        }

        // Required for DrawerAdapter to unregister.
        if(_drawerView != null)
        {
            // The drawer adapter is told to tear down along with the activity.
            _drawerView.getDrawerAdapter().onDestroy();
        }
        _analyticsTracker.dismissEnableUsageTrackerPrompt();
    }

    /***************************
     * android.app.Activity
     ***************************/

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns false, meaning no menu, while the activity is in the wrong orientation. In that
        // state onCreate returned early and _hudController was never created, and the activity is
        // waiting to be recreated.
        boolean isOptionsMenuCreated = false;
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onCreateOptionsMenu()", getClass().getSimpleName(), hashCode());

        if(!activityInWrongOrientation()) {
            // Inflate the menu; this adds items to the action bar if it is present.
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.activity_article, menu);
            _menu = menu;
            _hudController.setActionBarMenu(menu);

            // Performance builds add items with ids 1 to 6 in group 1. These ids are handled by
            // cases 1 to 6 in onOptionsItemSelected.
            if (MainApplication.isPerformance()) {
                // Enable performance logging
                menu.add(1, 1, 0, "Enable Performance Log");
                // Disable performance logging
                menu.add(1, 2, 1, "Disable Performance Log");
                // Write performance logs to file
                menu.add(1, 3, 2, "Write Performance Log");
                // Delete any previous performance logs
                menu.add(1, 4, 3, "Delete Performance Log");
                // Write Network Log
                menu.add(1, 5, 4, "Write Network Log");
                // Write code coverage data to file
                menu.add(1, 6, 5, "Write Code Coverage Data");
            }

            isOptionsMenuCreated = true;
        }

        return isOptionsMenuCreated;
    }

    /**
     * Items are offered first to the fragment, then to the drawer toggle, which consumes home
     * presses while its indicator is enabled, and only then to the switch below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Give the fragment a chance to handle
        if(_fragment != null && _fragment.onOptionsItemSelected(item))
            return true;

        // Pass the event to ActionBarDrawerToggle, if it returns true,
        // then it has handled the app icon touch event
        if(_drawerToggle.onOptionsItemSelected(item))
            return true;

        // Handle presses on the action bar items
        switch(item.getItemId()) {
            // A home press records an UP referral metric. With an empty back stack the top-level
            // content is showing, so it navigates to the first viewable element of the drawer
            // collection's leading chunk, skipping shell collections. Otherwise it behaves like
            // back.
            case android.R.id.home:
                CollectionContext context = _fragment.getCollectionContext();
                if(context != null)
                {
                    _referralMetrics.setMetrics(context.getCollectionElementInFocus(), ReferralMetrics.GestureType.UP);
                }

                if(getSupportFragmentManager().getBackStackEntryCount() == 0)
                {
                    // We're showing the TLC. Navigate to the first element in the TLC.
                    if(context != null)
                    {
                        Collection drawerCollection = _collectionContext.getDrawerCollection();
                        if(!drawerCollection.isShell())
                        {
                            ISignalingPagedChunk pagedChunk = drawerCollection.getLeadingChunk();
                            if(pagedChunk != null)
                            {
                                // The viewable elements are copied into a new list before the
                                // first entry is read.
                                List<CollectionElement> viableElements = new ArrayList<>(pagedChunk.getViewableElements());
                                if(!viableElements.isEmpty())
                                {
                                    navigateToTlcElement(viableElements.get(0));
                                }
                            }
                        }
                    }
                }
                else
                {
                    onBackPressed();
                }
                return true;
            case R.id.social_share_button:
                // Handle "Share" action
                actionSocialShare();

                return true;

            case R.id.refresh_button:
                refreshCollection();
                return true;

            case 1: // Enable Performance Log
                PerformanceLogger.isPerformanceLogEnabled = true;
                return true;

            case 2: // Disable Performance Log
                PerformanceLogger.isPerformanceLogEnabled = false;
                return true;

            case 3: // Write Performance Log
                PerformanceLogger.writePerformanceMetricToFile();
                return true;

            case 4: // Delete Performance Log
                PerformanceLogger.deletePerformanceMetricFile();
                return true;

            case 5: // Write Network Log
                PerformanceLogger.writeNetworkLog();
                return true;

            case 6: // Write Code Coverage Data
                GenerateCoverageReport.write();
                return true;

            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);

        }
    }

    /**
     * Starts a share only when there is an element in focus, a publication that enables social
     * sharing, and content that is an Article. The receiver id links the chooser result back to
     * _socialShareReceiver.
     */
    public void actionSocialShare()
    {
        // Start social share activity
        CollectionElement collectionElement = getCollectionElementInFocus();
        UnversionedReference<Publication> publicationRef = _collectionContext.getPublication();

        if(collectionElement == null || publicationRef == null)
            return;

        Publication publication = publicationRef.getCurrent();
        ContentElement contentElement = collectionElement.getContentElement();

        if(publication != null && publication.isSocialSharingEnabled() && contentElement instanceof Article)
        {
            this.startActivity(_socialShareService.getShareIntent(getApplicationContext(), collectionElement, _socialShareReceiverId));
        }
        else
        {
            DpsLog.d(DpsLogCategory.ACTIVITY, "Social sharing only available for articles");
        }
    }

    /***************************
     * android.support.v7.widget.SearchView.OnQueryTextListener
     ***************************/
    @Override
    public boolean onQueryTextChange(String s)
    {
        // Clears the stored query whenever the text diverges from it. For example, after "paris"
        // is submitted, editing the text to "pari" clears it, so submitting "paris" again runs a
        // new search.
        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - onQueryTextChange(): %s", getClass().getSimpleName(), hashCode(), s);

        // Prevent backing out and repeating a search from causing repeat analytics calls.
        // If the user has submitted the changed query, then it will be set again in the submission handler.
        if(s == null || !s.equals(_lastSubmittedSearchQuery))
        {
            _lastSubmittedSearchQuery = null;
        }

        // If the event has been handled, it should not be passed down to a traditional search dialog
        // Set to return false for each of these event handlers.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s)
    {
        // Returning false lets the SearchView carry out its default submit. The search itself is
        // processed in onNewIntent when the ACTION_SEARCH intent arrives.
        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - onQueryTextSubmit(): %s", getClass().getSimpleName(), hashCode(), s);

        // If the event has been handled, it should not be passed down to a traditional search dialog
        // Set to return false for each of these event handlers.
        return false;
    }

    /***************************
     * android.app.Activity
     ***************************/
    /**
     * This is called for activities that set launchMode to "singleTop" in
     * their package, or if a client used the
     * {@link Intent#FLAG_ACTIVITY_SINGLE_TOP} flag when calling
     * {@link #startActivity}. In either case, when the activity is
     * re-launched while at the top of the activity stack instead a new
     * instance of the activity is started,
     * onNewIntent() is called on the existing instance with the Intent that
     * was used to re-launch it.
     * <p>
     * An activity will always be paused before receiving a new intent, so
     * you can count on {@link #onResume} being called after this method.
     * <p>
     * Note that {@link #getIntent} still returns the original Intent. You
     * can use {@link #setIntent} to update it to this new Intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Any navTo value is stored first. Then exactly one branch runs: a search on a publication
        // with search enabled, a preflight project switch, a push-sourced intent, or a sideloading
        // LoadAt.
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - onNewIntent()", getClass().getSimpleName(), hashCode());

        String navTo = _collectionViewUtils.getNavToFromIntent(intent);
        if(navTo != null) {
            // Store the navTo Uri for later so we know where to go once we know the collection context.
            DpsLog.d(DpsLogCategory.ACTIVITY, "onNewIntent() navTo: %s", navTo);
            _navToUri = Uri.parse(navTo);
        }
        if(Intent.ACTION_SEARCH.equals(intent.getAction()) && ((Publication) MainApplication.getPublication().getCurrent()).isSearchEnabled())
        {
            String query = intent.getStringExtra(SearchManager.QUERY);
            DpsLog.d(DpsLogCategory.ACTIVITY, "onNewIntent() %s: %s", Intent.ACTION_SEARCH, query);

            if(_collectionContext == null)
            {
                DpsLog.e(DpsLogCategory.ACTIVITY, "CollectionContext was null when handling a search.");
                return;
            }

            if(query == null)
            {
                DpsLog.e(DpsLogCategory.ACTIVITY, "Search query was null");
                return;
            }

            // Repeated search intents carrying the query already submitted are ignored, so
            // analytics record each search only once.
            if(query.equals(_lastSubmittedSearchQuery))
            {
                DpsLog.d(DpsLogCategory.ACTIVITY, "Search query did not change from the previous submission. Ignoring search.");
                return;
            }
            _lastSubmittedSearchQuery = query;

            // Set the ignore view count analytics flag until the next load. This prevents the search listing from being interpreted as an article view.
            _collectionEvents.ignoreNextView();

            _searchEvents.setSearchTerm(query);
            _searchEvents.trackSearchExecution(_collectionContext.getCollectionElement());

            LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
            // Search results load through the normal back-stack path, without clearing the stack.
            navigateTo(loadAt, null, false);
        }
        else if (MainApplication.isPreflight() && intent.hasExtra("PreflightPublication")) {
            String targetProjectId = intent.getExtras().getString("PreflightPublication");
            String currentProjectId = null;
            if(targetProjectId != null && _collectionContext != null) {
                UnversionedReference<Publication> publicationRef = _collectionContext.getPublication();
                if(publicationRef != null) {
                    Publication publication = publicationRef.getCurrent();
                    if(publication != null) {
                        currentProjectId = publication.getName();
                    }
                }
            }

            // Objects.equals treats two nulls as equal. A project switch therefore triggers only
            // when the target differs from the current name; an unknown current project with a set
            // target counts as different.
            if(!(Objects.equals(currentProjectId, targetProjectId))) {
                // The launch intent requires a project change. Reset and recreate the current activity.
                resetAndRecreateActivity();
            }

        } else if(intent.hasExtra(DpsFcmListenerService.INTENT_SOURCE) && intent.getStringExtra(DpsFcmListenerService.INTENT_SOURCE).equals(DpsFcmListenerService.PUSH))
        {
            // The push intent replaces the stored intent, so later getIntent calls see the push
            // source.
            setIntent(intent);
        }
        else {
            LoadAt loadAt = _collectionViewUtils.getLoadAtFromIntent(intent);
            // In this last branch only sideloading LoadAt targets cause navigation.
            if(loadAt != null && loadAt.getType() == LoadAt.Type.LOAD_VIA_SIDELOADING) {
                navigateTo(loadAt, null, false);
            }
        }
    }


    /***************************
     * android.app.Activity
     ***************************/

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // If a recreation is pending and the orientation or window size is still off, it recreates
        // at once when resumed and otherwise after 1 ms, and returns before the drawer toggle
        // update. If the condition has cleared, for example because the device was rotated back,
        // the pending flag is dropped.
        super.onConfigurationChanged(newConfig);

        if(shouldRecreate()) {
            if(activityInWrongOrientation() || isActivityDimensionChangedInMultiWindow()) {
                if(isActivityResumed()) {
                    DpsLog.d(DpsLogCategory.ACTIVITY, "[%x] Activity has resumed. Recreating activity immediately.", hashCode());
                    recreateActivity(0L);
                }
                else {
                    DpsLog.w(DpsLogCategory.ACTIVITY, "[%x] Activity has not resumed. Recreating activity with a delay.",
                        hashCode());
                    recreateActivity(1L);
                }

                // Activity is going to be recreated. Don't proceed further.
                return;
            }
            _shouldRecreate = false;
        }

        // Pass any configuration change to the drawer toggle
        if(_drawerToggle != null )
        {
            _drawerToggle.onConfigurationChanged(newConfig);
        }
    }

    /**
     * The flag is sticky. It is computed only while false and requires the activity not to be
     * stopped, the screen to be interactive (isInteractive from API 20, isScreenOn before), and
     * either a wrong orientation or a changed multi-window size.
     */
    public boolean shouldRecreate() {
        if(!_shouldRecreate) {
            PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);
            boolean isScreenOn = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH ? powerManager.isInteractive() : powerManager.isScreenOn();

            _shouldRecreate = !isActivityStopped() && isScreenOn
            && (activityInWrongOrientation() || isActivityDimensionChangedInMultiWindow());
        }
        DpsLog.v(DpsLogCategory.ACTIVITY, "%s@%x - shouldRecreate=%s",
            getClass().getSimpleName(), hashCode(), _shouldRecreate);
        return _shouldRecreate;
    }

    /**
     * Returns true only in multi-window mode on API 24 and later, when width or height differs
     * from the onCreate baseline. For example, a 1080x1920 baseline resized to 1080x960 gives
     * true.
     */
    private boolean isActivityDimensionChangedInMultiWindow()
    {
        boolean isDimensionChanged = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()){
            Dimension currentDimension = _deviceUtils.getUsableScreenDimensions(this);

            DpsLog.v(DpsLogCategory.ACTIVITY, "Dimension changed:%s", !_activityDimension.equals(currentDimension));

            if(_activityDimension.width != currentDimension.width || _activityDimension.height != currentDimension.height) {
                isDimensionChanged = true;
            }
        }else {
            DpsLog.v(DpsLogCategory.ACTIVITY, "Dimension changed:%s",isDimensionChanged);
        }

        return isDimensionChanged;
    }

    /**
     * Returns true if the Activity is programmatically or configurably in the wrong orientation.
     * @return True if the activity is in the wrong configurable orientation, False otherwise.
     */
    private boolean activityInWrongOrientation()
    {
        // The app check runs first; if it already reports a wrong orientation, the device check is
        // not evaluated.
        return activityInWrongOrientationFromApp() || activityInWrongOrientationFromDevice();
    }

    /**
     * Returns true if the Activity is programmatically in the wrong orientation.
     *
     * @return Whether or not the activity is in the wrong orientation per the flow rules
     */
    private boolean activityInWrongOrientationFromApp()
    {
        // Check if the this activity is currently in the wrong orientation per app flow rules.
        // If the device properties allow for the current orientation, we're fine.
        if(_activityInWrongOrientation == null)
        {
            // The orientation is applied and its result stored. In multi-window mode on API 24 and
            // later, a true result is turned into false, because the window is never considered
            // locked into the wrong orientation there.
            _activityInWrongOrientation = _deviceUtils.setOrientation(this);

            // Never orientation lock in split screen (multiple windows).
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && _activityInWrongOrientation)
            {
                _activityInWrongOrientation = !this.isInMultiWindowMode();
            }
        }
        DpsLog.v(DpsLogCategory.ACTIVITY, "Wrong orientation from app:%s",_activityInWrongOrientation);
        return _activityInWrongOrientation;
    }

    /**
     * Check whether the device is in a dual orientation or split screen mode AND whether the orientation
     * changed since the activity was created.
     *
     * @return Whether or not the activity is in the wrong orientation.
     */
    private boolean activityInWrongOrientationFromDevice()
    {
        // Applies only when the activity uses the user orientation or multi-window mode, and
        // compares the current orientation with the value captured in onCreate.
        boolean activityInWrongOrientation = false;

        // If the app is in dual orientation or split screen mode, we want to restart the activity when the device changes orientation.
        if(isDualOrientation() || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInMultiWindowMode()))
        {
            if(_activityOrientation != _deviceUtils.getCurrentOrientation())
            {
                activityInWrongOrientation = true;
            }
        }
        DpsLog.v(DpsLogCategory.ACTIVITY, "Wrong orientation from device:%s",activityInWrongOrientation);
        return activityInWrongOrientation;
    }

    private boolean isDualOrientation()
    {
        return getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_USER;
    }

    private void recreateActivity(long delay)
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - recreateActivity()", getClass().getSimpleName(), hashCode());

        if(_drawerView != null)
        {
            // Drawer layout is suppressed before recreating, so the drawer does not lay out again
            // during the teardown.
            _drawerView.setSuppressLayout(true);
        }

        // A delay of 0 recreates synchronously; any other value posts the recreation. Both paths
        // go through the guarded recreate override.
        if(delay == 0L)
        {
            recreate();
        }
        else
        {
            // Recreate the activity on the UI thread after the given delay.
            _threadUtils.postOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    recreate();
                }
            }, delay, false);
        }
    }

    private void resetAndRecreateActivity()
    {
        DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - resetAndRecreateActivity()", getClass().getSimpleName(), hashCode());
        // Posted 1 ms later. Every non-null fragment is removed in one transaction and _fragment
        // is nulled before recreate.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                // Remove all fragments before recreating the activity
                android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                List<android.support.v4.app.Fragment> activeFragments = fragmentManager.getFragments();

                if(activeFragments != null)
                {
                    android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();
                    for(android.support.v4.app.Fragment fragment : activeFragments)
                    {
                        if(fragment != null)
                        {
                            transaction.remove(fragment);
                        }
                    }
                    transaction.commit();
                }

                _fragment = null;

                recreate();
            }
        }, 1, false);
    }

    /**
     * Guarded override of Activity.recreate: the activity is recreated only once, and only when
     * a recreation is pending.
     */
    @Override
    public void recreate() {
        // The first check keeps recreation to one per instance, and the inner check requires a
        // recreation to be pending.
        if(!_calledRecreate) {
            // Only recreate the activity if a recreation is pending
            if(_shouldRecreate) {
                _calledRecreate = true;
                DpsLog.d(DpsLogCategory.ACTIVITY, "%s@%x - CALLING RECREATE", getClass().getSimpleName(), hashCode());
                super.recreate();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("backButton", "back button pressed");
        }

        // Make sure to unhide the view that was used as the transition view. It must stay hidden while the transition runs.
        if(_fragment != null && _fragment.getTransitionView() != null) {
            _fragment.getTransitionView().setVisibility(View.VISIBLE);
        }

        _drawerLayout.closeDrawers();

        // At the root of the back stack in a preflight build (not a phonegap preview), back
        // returns to the project drawer instead of leaving the activity.
        if(MainApplication.isPreflight() && !isPreviewFromPhoneGapServer() && getSupportFragmentManager().getBackStackEntryCount() == 0)
        {
            // Reset Preflight Preference Values
            // This is NOT resetting Preflight Projects and User state.
            _preferencesService.setString("PreflightOrientation", null);
            _preferencesService.setString("PreflightPublication", null);
            PreflightNavigator.goToDrawerActivity(this);
        }
        else
        {
            super.onBackPressed();
            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) has _fragment %x", this.hashCode(), _fragment.hashCode());
            // After the pop, the fragment is looked up again by the shared tag, marked as reached
            // by back, and its context is pushed to the activity and drawer.
            _fragment = (CollectionFragment) getSupportFragmentManager().findFragmentByTag("fragment_tag");
            _fragment.setArguments(getBundleOnBackButtonPressed());
            DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) update _fragment to %x", this.hashCode(), _fragment.hashCode());
            if (_fragment != null && _fragment.getCollectionContext() != null)
                setCollectionContext(_fragment.getCollectionContext());
        }
        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("backButton", "back button pressed");
        }
    }

    /**
     * The returned arguments carry only the "isBackButtonPressed" flag.
     */
    private Bundle getBundleOnBackButtonPressed() {
        // Tell the fragment that it was reached via the back button
        Bundle bundle = new Bundle();
        bundle.putBoolean("isBackButtonPressed", true);

        return bundle;

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key first records a BACK referral metric. The NavigationController may then
        // consume it, for example to step back within a collection, before the default key
        // handling runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CollectionContext context = _fragment.getCollectionContext();
            if(context != null)
            {
                _referralMetrics.setMetrics(context.getCollectionElementInFocus(), ReferralMetrics.GestureType.BACK);
                if(context.getNavigationController() != null && context.getNavigationController().handleBackNavigation())
                {
                    // Back event consumed and handled by the NavigationController
                    return true;
                }
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event)
    {
        // Only the first activity launch populates accessibility events; later ones are reported as handled.
        if(MainApplication.getIsFirstActivityLaunch())
        {
            // The flag is cleared, so later activity launches skip the accessibility population.
            MainApplication.setIsFirstActivityLaunch(false);
            return super.dispatchPopulateAccessibilityEvent(event);
        }
        return true;
    }


    // ======================================
    // Private Classes
    // ======================================
    private class NavToParentRunnable implements Runnable
    {
        /**
         * The collection element shown when the runnable was created; each run compares the
         * current element against it by reference.
         */
        private final CollectionElement _currentCollectionElement;

        NavToParentRunnable(CollectionElement collectionElement)
        {
            _currentCollectionElement = collectionElement;
        }

        @Override
        public void run()
        {
            // Pops one back-stack entry per run. If the fragment now showing still displays the
            // same element, it posts itself again, until the element changes or the stack is
            // empty.
            if(getSupportFragmentManager().getBackStackEntryCount() != 0)
            {
                onBackPressed();
                if(_fragment.getCollectionContext().getCollectionElement() == _currentCollectionElement) {
                    _threadUtils.postOnUiThread(new NavToParentRunnable(_currentCollectionElement), 0L, false);
                }
            }
        }
    }

    private Menu _menu;

    /**
     * When a "scrollPosition" change moves the focus index, any active action mode is finished.
     * The handler is attached only below Lollipop, while an action mode is running.
     */
    private final Signal.Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Signal.Handler<PropertyChange<CollectionScrollPositionManager>>() {
        @Override
        public void onDispatch(PropertyChange<CollectionScrollPositionManager> change) {
            if("scrollPosition".equals(change.getPropertyName())) {
                int newFocusIndex = ((CollectionScrollPosition)change.getNewValue()).getFocusIndex();
                int oldFocusIndex = ((CollectionScrollPosition)change.getOldValue()).getFocusIndex();
                if(newFocusIndex != oldFocusIndex && _actionMode != null) {
                    _actionMode.finish();
                }
            }
        }
    };
    /**
     * Only a focused Collection element is refreshed. The update check runs on the background
     * executor, and shell collections are skipped.
     */
    private void refreshCollection() {
        final CollectionElement element = getCollectionElementInFocus();

        if(element != null && element.getContentElement() instanceof Collection) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    if(!element.getContentElement().isShell()) {
                        element.getUnversionedReference().checkForUpdate();
                    }
                }
            });
        }
    }


    /**
     * The focused element is taken from the fragment context's current scroll position; the method
     * returns null when the fragment has no context yet.
     */
    private CollectionElement getCollectionElementInFocus() {
        return (_fragment.getCollectionContext() != null)
                ? _fragment.getCollectionContext().getScrollPositionManager().getScrollPosition().getFocusElement()
                : null;
    }


    // ======================================
    // Public Methods
    // ======================================

    public HudViewController getHudViewController()
    {
        return _hudController;
    }

    /**
     * The context must be non-null because its element is read below. A pending drawer state and
     * navTo URI are applied here; a URI that arrives while the activity is stopped is left for
     * onResume.
     */
    public void setCollectionContext(final CollectionContext context)
    {
        _collectionContext = context;
        DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity@%x setCollectionContext", hashCode());
        if (_drawerView != null)
        {
            _drawerView.setCollectionContext(context);
            if (_drawerSavedState != null)
            {
                _drawerView.setDrawerState(_drawerSavedState);
                _drawerSavedState = null;
            }
        }
        updateDrawerToggle(context.getCollectionElement());

        if(_navToUri != null && !isActivityStopped())
        {
            // Handle the stored navTo Uri now that the collection context is known
            _collectionContext.getNavigationController().handleNavToUri(_navToUri);
            _navToUri = null;
        }
    }

    /**
     * Stores the URI when the activity is stopped or has no context, and otherwise navigates
     * immediately. While stopped, it also launches the "dps.action.finish" intent to bring the
     * task forward, so onResume consumes the stored URI. Any paywall dialog is dismissed in every
     * case.
     */
    public void navigateTo(Uri uri)
    {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "CollectionActivity.navigateTo: %s", uri);
        //Check whether the CollectionActivity is stopped
        if(isActivityStopped() || _collectionContext == null)
        {
            // Store the navTo Uri for later so we know where to go once we know the collection context.
            _navToUri = uri;
        }
        else
        {
            _collectionContext.getNavigationController().handleNavToUri(uri);
        }
        //If CollectionActivity is stopped then we may not able to perform Navigation.
        //Hence CollectionActivity should be started here. The stored navTo Uri is handled later.
        if(isActivityStopped())
        {
            Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
            intent.setAction("dps.action.finish");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MainApplication.getAppContext().startActivity(intent);

        }

        // When moving away from the current article, the paywall dialog (if any) is dismissed.
        PaywallDialogFragment.dismissDialog(this);
    }

    public void navigateTo(LoadAt loadAt, View sharedElement)
    {
        navigateTo(loadAt, sharedElement, false);
    }

    /**
     * With flushBackStack set, it restarts the activity in a cleared task, carrying the "load_at"
     * extra, without animation. If the fragment is not resumed, it retries once on the resumed
     * signal. Otherwise it replaces the fragment through a back-stack transaction.
     */
    @SuppressLint("NewApi")
    public void navigateTo(final LoadAt loadAt, final View sharedElement, final boolean flushBackStack)
    {
        DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "CollectionActivity.navigateTo: loadAt=%s, flushBackStack=%b", loadAt, flushBackStack);

        if(flushBackStack) {
            // We're clearing the entire back stack. Do this by restarting the activity in a new task & configuring the fragment
            // to load the target loadObject.
            Intent intent = new Intent(this, CollectionActivity.class);
            intent.putExtra("load_at", loadAt);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
            overridePendingTransition(0, 0);
        } else {
            if(_fragment != null && !_fragment.isResumed()) {
                // If the fragment is not currently resumed, we can't update it, so register a post-resume
                // listener to submit our updates to the fragment.
                _fragment.getResumedSignal().addOnce(new Signal.Handler<Void>() {
                    @Override
                    public void onDispatch(Void data) {
                        _threadUtils.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                navigateTo(loadAt, sharedElement, flushBackStack);
                            }
                        });
                    }
                });
            }
            else {
                android.support.v4.app.FragmentManager fragmentManager = getSupportFragmentManager();
                android.support.v4.app.FragmentTransaction transaction = fragmentManager.beginTransaction();

                TransitionInflater inflater = TransitionInflater.from(this);
                Transition sharedEnter = null;
                if(_fragment != null)
                {
                    // Exit Transition
                    if(inflater != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    {
                        // The old fragment's fade exit is delayed by the move transition's
                        // duration, so the shared element moves before the rest fades out.
                        sharedEnter = inflater.inflateTransition(android.R.transition.move);
                        Fade slideExitTransition = new Fade();
                        slideExitTransition.setStartDelay(sharedEnter.getDuration());
                        _fragment.setExitTransition(slideExitTransition);
                        // Re-enter Transition
                        Fade reEnterTransition = new Fade();
                        _fragment.setReenterTransition(reEnterTransition);
                    }
                }

                DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) addToBackStack _fragment %x", this.hashCode(), _fragment.hashCode());
                // A fresh fragment replaces the current one, while the previous fragment stays
                // reachable through the back-stack entry added below.
                _fragment = new CollectionFragment();
                if(inflater != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (sharedElement != null)
                    {
                        if (sharedElement instanceof ImageCardView)
                        {
                            ImageCardView imageCardView = (ImageCardView) sharedElement;
                            imageCardView.showTransitionView();
                        }
                        _fragment.setSharedElementEnterTransition(sharedEnter);
                        Transition sharedReturn = inflater.inflateTransition(android.R.transition.move);
                        _fragment.setSharedElementReturnTransition(sharedReturn);
                        // When the return transition ends, the card's transition view is hidden
                        // again on the UI thread.
                        sharedReturn.addListener(new SimpleTransitionListener()
                        {
                            @Override
                            public void onTransitionEnd(Transition transition)
                            {
                                _threadUtils.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        ImageCardView imageCardView = (ImageCardView) sharedElement;
                                        imageCardView.hideTransitionView();
                                    }
                                });
                            }
                        });
                    }
                    // When the enter move ends, the new fragment's own transition view is hidden.
                    if (sharedEnter != null) {
                        sharedEnter.addListener(new SimpleTransitionListener()
                        {
                            @Override
                            public void onTransitionEnd(Transition transition)
                            {
                                _threadUtils.runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        _fragment.hideTransitionView();
                                    }
                                });
                            }
                        });
                    }
                }

                DpsLog.d(DpsLogCategory.NAVIGATION_CONTROLLER, "Navigating to LoadAt: %s", loadAt);

                if (loadAt != null) {
                    Bundle args = new Bundle();
                    // The target travels as a serializable argument under "load_at", the same key
                    // the flush path uses for its intent extra.
                    args.putSerializable("load_at", loadAt);
                    _fragment.setArguments(args);
                }
                if (sharedElement != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    View transitionView = ((ImageCardView) sharedElement).getTransitionView();
                    // The fragment takes the card view's transition name, so the shared element
                    // pairs with the matching view in the new fragment.
                    _fragment.setTransitionName(transitionView.getTransitionName());
                    transaction.addSharedElement(transitionView, transitionView.getTransitionName());
                }

                transaction.addToBackStack(null);
                // Reusing "fragment_tag" keeps findFragmentByTag pointing at whichever fragment is
                // visible after a later pop.
                transaction.replace(R.id.collection_container, _fragment, "fragment_tag");
                DpsLog.v(DpsLogCategory.ACTIVITY, "CollectionActivity(%x) switch to _fragment %x", this.hashCode(), _fragment.hashCode());
                transaction.commit();
            }
        }
    }

    /**
     * If the current context already shows the drawer collection, it navigates in place, animating
     * when the publication's top-level collection enables horizontal navigation, and clears the
     * navigation back stack. Otherwise it scrolls the top-level collection to the element's name,
     * persists it, and restarts through a flushing LoadAt.
     */
    private void navigateToTlcElement(CollectionElement element)
    {
        CollectionContext collectionContext = _fragment.getCollectionContext();
        if(collectionContext != null && collectionContext.getCollection().equals(collectionContext.getDrawerCollection()))
        {
            NavigationController navController = collectionContext.getNavigationController();

            // List TLC horizontalness comes from the publication flag
            CollectionElement publicationTlc = ((Publication) MainApplication.getPublication().getCurrent()).getTopLevelContent();
            boolean animate = ((Collection) publicationTlc.getContentElement()).isHorizontalNavigationEnabled();
            navController.navTo(element, animate);
            navController.clearBackStack();
        }
        else
        {
            CollectionElement publicationTlc = ((Publication) MainApplication.getPublication().getCurrent()).getTopLevelContent();

            // Set the scroll position on the top level collection to the selected element
            publicationTlc.setScrollPosition(new CollectionScrollPosition(element.getContentElement().getName()),
                new NavigationController.ScrollDescriptor(this, false), false);
            // Ensure that the collection is persisted.
            publicationTlc.backgroundPersist();

            LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, publicationTlc.getId(), collectionContext);
            navigateTo(loadAt, null, true);
        }
    }

    public void navigateToParent()
    {
        // The starting element is captured now, so the runnable knows when a pop has reached a
        // different element.
        _threadUtils.postOnUiThread(new NavToParentRunnable(_fragment.getCollectionContext().getCollectionElement()), 0L, false);
    }

    public void toggleHud()
    {
        // Do not allow the user to toggle the HUD if the HUD visibility is not set to DEFAULT.
        if(_chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.DEFAULT)
        {
            DpsLog.d(DpsLogCategory.CHROME_CUSTOMIZATION, "User can only toggle HUD when HudVisibility is DEFAULT. Currently %s", _chromeCustomization.getHudVisibility());
            return;
        }

        if(_hudController != null)
        {
            _hudController.toggle();
        }
    }

    public CollectionFragment getFocusCollectionFragment()
    {
        return _fragment;
    }

    /**
     * The flag is updated only on versions below Lollipop, so it stays false on newer devices.
     */
    public boolean isSupportActionModeActive() {
        return _isSupportActionModeActive;
    }

    /*
     * ActionBarActivity Override Methods
     */
    @Override
    public void onSupportActionModeStarted(android.support.v7.view.ActionMode mode) {
        // Below Lollipop, the scroll-position handler is attached so that moving focus ends the
        // action mode. On every version the HUD is locked shown for the duration of the mode.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if(_fragment != null) {
                CollectionContext context = _fragment.getCollectionContext();
                if(context != null) {
                    context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
                }
                _actionMode = mode;
                _isSupportActionModeActive = true;
            }
        }

        // We don't want the actionMode to auto hide the HUD, so lock it shown.
        _hudController.lockShown();
        super.onSupportActionModeStarted(mode);
    }

    @Override
    public void onSupportActionModeFinished(android.support.v7.view.ActionMode mode) {
        // Reverses onSupportActionModeStarted: the scroll handler is detached below Lollipop, and
        // the HUD is unlocked on every version.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if(_fragment != null) {
                CollectionContext context = _fragment.getCollectionContext();
                if(context != null) {
                    context.getScrollPositionManager().getPositionChangedSignal().remove(_collectionScrollPositionChangeHandler);
                }
                _isSupportActionModeActive = false;
            }
        }
        // It's safe to unlock again now that the actionMode is complete.
        _hudController.unlock();
        super.onSupportActionModeFinished(mode);
    }


    /* Dependencies */
    @Inject
    ReferralMetrics _referralMetrics;
    /**
     * The injected fields have package access so that CollectionActivity$$InjectAdapter, in the
     * same package, can assign them directly; they are all filled during construction.
     */
    @Inject
    CollectionViewUtils _collectionViewUtils;
    @Inject
    ViewControllerFactory _controllerFactory;
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    DpsGestureDetector _gestureDetector;
    @Inject
    DpsGestureListener _gestureListener;
    @Inject
    ViewFactory _viewFactory;
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    AuthenticationModel _authenticationModel;
    @Inject
    PreflightModel _preflightModel;
    @Inject
    AnalyticsTracker _analyticsTracker;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    PushService _pushService;
    @Inject
    SearchEvents _searchEvents;
    @Inject
    CollectionEvents _collectionEvents;
    @Inject
    ChromeCustomization _chromeCustomization;
    @Inject
    SocialShareService _socialShareService;

    /* Private Members */
    private BroadcastReceiver _socialShareReceiver;
    /**
     * The random id built in onCreate; it is both part of the receiver's filter action and passed
     * to the share intent.
     */
    private String _socialShareReceiverId;


}
