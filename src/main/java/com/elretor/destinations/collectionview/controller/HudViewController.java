/*
 * Keeps the collection activity's status bar and app bar in step with one visibility flag, and
 * keeps the toolbar title and action items in step with the focused content.
 * setCollectionDrawerLayout attaches the views and applies the first state. setActionBarMenu
 * rebuilds the items each time the menu is created, and setFocusContent, the authentication signal
 * and the entitlement signal post their updates onto the UI thread. hide, show and toggle change
 * _isVisible, and applyState turns it into system UI flags and an app bar slide. After onDestroy
 * the handlers are removed and a flag stops later calls from touching the activity's views.
 */
package com.elretor.destinations.collectionview.controller;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.v4.widget.TextViewCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.google.common.base.Strings;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.SearchEvents;
import com.elretor.destinations.analytics.metrics.ReferralMetrics;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeTextView;
import com.elretor.destinations.chrome.ChromeViewType;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.pinning.PinView;
import com.elretor.destinations.collectionview.view.CollectionDrawerLayout;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.FilteredCollection;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.model.joins.UnversionedReference;
import com.elretor.destinations.search.DpsSearchView;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;
import com.elretor.destinations.utils.factories.ViewFactory;

import java.util.List;

/**
 * The HUD of a CollectionActivity: the status bar and the app bar (toolbar) drawn over the
 * collection, with the title of the focused content and its action items (share, refresh, search
 * and the pin button).
 *
 * <p>Visibility follows {@link ChromeCustomization#getHudVisibility()}: ALWAYS_ON never hides,
 * ALWAYS_OFF never shows, STATUS_BAR_ONLY shows only the status bar and DEFAULT shows or hides
 * both (the activity hides it when a gesture starts and toggles it on a single tap). While locked
 * (drawer open, support action mode), while the search field is open and while TalkBack is on,
 * the HUD is not hidden.</p>
 */
public class HudViewController {

    /**
     * Length of the app bar slide in setAppBarShown, in milliseconds, as
     * ViewPropertyAnimator.setDuration takes it.
     */
    private static final long ANIMATION_DURATION = 200L;

    private final CollectionActivity _activity;
    private final ThreadUtils _threadUtils;
    private final ReferralMetrics _referralMetrics;
    private final NetworkUtils _networkUtils;
    private final EntitlementService _entitlementService;
    private final AuthenticationModel _authenticationModel;
    private final ViewFactory _viewFactory;
    private final DeviceUtils _deviceUtils;
    private final SearchEvents _searchEvents;
    private final FontUtils _fontUtils;
    private final ChromeCustomization _chromeCustomization;

    /**
     * Set by setCollectionDrawerLayout and null until then; every method that uses these views
     * checks for null, so calls made earlier change no views.
     */
    private View _appBarLayout = null;
    private Toolbar _toolbar = null;
    private ChromeTextView _titleView = null;

    /**
     * Replaced each time setActionBarMenu runs and null before the first menu exists;
     * updateMenuItems skips the null ones.
     */
    private MenuItem _shareItem = null;
    private MenuItem _refreshItem = null;
    private MenuItem _searchItem = null;
    private MenuItem _pinItem = null;
    private PinView _pinView = null;

    /**
     * Written only on the UI thread inside setFocusContent; updateTitle and updateMenuItems read
     * both to pick the title and the action items.
     */
    private CollectionElement _focusElement = null;
    private ContentElement<?> _focusContent = null;

    /**
     * The requested state, not what is on screen: applyState maps it through the visibility
     * setting, so under ALWAYS_ON the bars stay shown whatever this says.
     */
    private boolean _isVisible;
    /**
     * Blocks hide through canHide; it has no effect on show.
     */
    private boolean _isLocked = false;
    /**
     * True between the search item's expand and collapse callbacks, so the HUD cannot hide while
     * the user types a query.
     */
    private boolean _isSearchExpanded = false;
    /**
     * Set once in onDestroy; hide, show, resetState and the posted focus update check it before
     * touching views.
     */
    private boolean _isDestroyed = false;

    /**
     * The signal may dispatch on any thread, so the work is posted to the UI thread; resetState
     * then also invalidates the options menu.
     */
    private final Signal.Handler<List<PropertyChange<AuthenticationModel>>> _authenticationChangedHandler =
            new Signal.Handler<List<PropertyChange<AuthenticationModel>>>() {
                @Override
                public void onDispatch(List<PropertyChange<AuthenticationModel>> data) {
                    _threadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            resetState();
                        }
                    });
                }
            };

    /**
     * An entitlement change can switch the pin button on or off through isEntitled, so the action
     * items are recomputed on the UI thread.
     */
    private final Signal.Handler<List<String>> _entitlementsChangedHandler = new Signal.Handler<List<String>>() {
        @Override
        public void onDispatch(List<String> data) {
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    updateMenuItems();
                }
            });
        }
    };

    /**
     * The executor and the preferences service are not needed by the HUD.
     */
    public HudViewController(CollectionActivity activity, ThreadUtils threadUtils, ReferralMetrics referralMetrics,
                             BackgroundExecutor executor, NetworkUtils networkUtils,
                             EntitlementService entitlementService, AuthenticationModel authenticationModel,
                             ViewFactory viewFactory, PreferencesService preferencesService, DeviceUtils deviceUtils,
                             SearchEvents searchEvents, FontUtils fontUtils, ChromeCustomization chromeCustomization) {
        _activity = activity;
        _threadUtils = threadUtils;
        _referralMetrics = referralMetrics;
        _networkUtils = networkUtils;
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _viewFactory = viewFactory;
        _deviceUtils = deviceUtils;
        _searchEvents = searchEvents;
        _fontUtils = fontUtils;
        _chromeCustomization = chromeCustomization;

        // Under ALWAYS_OFF the HUD starts hidden, which matches show refusing to run under that
        // setting; every other setting starts shown.
        _isVisible = _chromeCustomization.getHudVisibility() != ChromeCustomization.HudVisibility.ALWAYS_OFF;

        // Both handlers are removed again in onDestroy, so they must be the same instances held in
        // these fields.
        _authenticationModel.getChangedSignal().add(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().add(_entitlementsChangedHandler);
    }

    /**
     * Takes the app bar and the toolbar from the activity's layout, styles them and applies the
     * initial visibility.
     */
    public void setCollectionDrawerLayout(CollectionDrawerLayout drawerLayout) {
        // Either lookup may return null; without a toolbar no title view is made and updateTitle
        // does nothing, but applyState still sets the system UI flags.
        _appBarLayout = drawerLayout.findViewById(R.id.app_bar_layout);
        _toolbar = (Toolbar) drawerLayout.findViewById(R.id.toolbar);

        ChromeStyleDescriptor navigationBarStyle = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        if (_toolbar != null) {
            // Only the background colour is taken from the style here; the title's font and colour
            // reach it through registerViews below.
            if (navigationBarStyle != null && navigationBarStyle.backgroundColor != null && _appBarLayout != null) {
                _appBarLayout.setBackgroundColor(navigationBarStyle.backgroundColor);
            }

            // The title is a ChromeTextView so that the navigation bar style sets its font.
            ActionBar actionBar = _activity.getSupportActionBar();
            if (actionBar != null) {
                // Turns off the built-in title so that the ChromeTextView added below is the only
                // title on the toolbar.
                actionBar.setDisplayShowTitleEnabled(false);
                // The drawer toggle draws its button as home-as-up.
                actionBar.setDisplayHomeAsUpEnabled(!_chromeCustomization.shouldHideDrawer());
            }
            _titleView = new ChromeTextView(_activity);
            TextViewCompat.setTextAppearance(_titleView, R.style.TextAppearance_AppCompat_Widget_ActionBar_Title);
            _titleView.setSingleLine(true);
            _titleView.setEllipsize(TextUtils.TruncateAt.END);
            // With a single line and end ellipsizing, a title wider than the space left by the
            // action items is cut off at its end.
            _toolbar.addView(_titleView, new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT,
                    Toolbar.LayoutParams.WRAP_CONTENT));
            _chromeCustomization.registerViews(ChromeViewType.NAVIGATION_BAR_STYLE, _titleView);
        }

        // Applied without animation so the first state appears at once; updateTitle picks up any
        // focus content set before the layout was attached.
        applyState(false);
        updateTitle();
    }

    /**
     * Shows the HUD and keeps it shown until {@link #unlock()}.
     */
    public void lockShown() {
        // The flag is set before show so canHide already refuses; under ALWAYS_OFF show still
        // returns early and the HUD stays hidden.
        _isLocked = true;
        show();
    }

    public void unlock() {
        // Unlocking does not hide the HUD; it stays shown until the next hide or toggle.
        _isLocked = false;
    }

    public boolean isVisible() {
        return _isVisible;
    }

    /**
     * Hides the HUD unless the visibility setting or a lock keeps it shown.
     */
    public void hide() {
        // A refused hide leaves _isVisible true; for example, under ALWAYS_ON a tap calls toggle,
        // which calls hide, which returns here, and nothing changes.
        if (_isDestroyed || !canHide()) {
            return;
        }
        if (_isVisible) {
            _isVisible = false;
            applyState(true);
        }
    }

    /**
     * Shows the hidden HUD, or hides the shown one.
     */
    public void toggle() {
        // Because hide can refuse, toggling a shown HUD does nothing while it is locked, while
        // search is open or while TalkBack is on.
        if (_isVisible) {
            hide();
        } else {
            show();
        }
    }

    /**
     * Applies the visibility again and rebuilds the action items (after dialogs, sign-in and
     * sign-out).
     */
    public void resetState() {
        // The authentication handler posts this onto the UI thread, so it can run after onDestroy;
        // the guard stops it from touching the destroyed activity.
        if (_isDestroyed) {
            return;
        }
        applyState(false);
        updateTitle();
        // Asks the activity to create its options menu again, and setActionBarMenu then rebuilds
        // the items for the current sign-in state.
        _activity.supportInvalidateOptionsMenu();
    }

    public void onDestroy() {
        _isDestroyed = true;
        _authenticationModel.getChangedSignal().remove(_authenticationChangedHandler);
        _entitlementService.getEntitlementsChangedSignal().remove(_entitlementsChangedHandler);
        if (_appBarLayout != null) {
            // Cancelling stops a slide that is still running, and with it the end action that
            // would set the app bar's visibility.
            _appBarLayout.animate().cancel();
        }
        if (_pinView != null) {
            _pinView.setCollection(null, null);
        }
    }

    /**
     * Takes the items of the activity's menu (R.menu.activity_article) and adds the search item
     * and the pin button. Called each time the options menu is created.
     */
    public void setActionBarMenu(Menu menu) {
        // The old pin view is unbound before a new one replaces it, so it stops following the
        // focused collection.
        if (_pinView != null) {
            _pinView.setCollection(null, null);
        }

        _shareItem = menu.findItem(R.id.social_share_button);
        _refreshItem = menu.findItem(R.id.refresh_button);

        // Added in code rather than from the menu resource; COLLAPSE_ACTION_VIEW shows it as an
        // icon that expands into the search field and fires the listener below.
        _searchItem = menu.add(Menu.NONE, R.id.hud_search_item, Menu.NONE, R.string.hud_search);
        _searchItem.setIcon(android.R.drawable.ic_menu_search);
        _searchItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
        _searchItem.setActionView(createSearchView());
        _searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                onSearchOpened(item);
                // Returning true lets the expand go ahead; false would keep the field closed.
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Clearing the flag only allows hiding again; closing the search field does not
                // hide the HUD.
                _isSearchExpanded = false;
                return true;
            }
        });
        // The new search item starts collapsed, so a true flag left by the old item would
        // otherwise block hiding for good.
        _isSearchExpanded = false;

        _pinView = _viewFactory.createPinView(_activity, _toolbar);
        _pinItem = menu.add(Menu.NONE, R.id.hud_pin_item, Menu.NONE, R.string.pin_button_pin);
        _pinItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        _pinItem.setActionView(_pinView);

        ChromeStyleDescriptor navigationBarStyle = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        // Only the three icon items are tinted; the pin item shows its own view instead of an
        // icon.
        if (navigationBarStyle != null && navigationBarStyle.primaryColor != null) {
            tintIcon(_shareItem, navigationBarStyle.primaryColor);
            tintIcon(_refreshItem, navigationBarStyle.primaryColor);
            tintIcon(_searchItem, navigationBarStyle.primaryColor);
        }

        // Sets each item's visibility for the current focus straight away, since no other update
        // may come before the menu is drawn.
        updateMenuItems();
    }

    /**
     * The title and the action items follow the focused content. May be called off the UI thread.
     */
    public void setFocusContent(final CollectionElement element, final ContentElement<?> content) {
        // The arguments are final so the posted Runnable can capture them; all state changes
        // happen on the UI thread.
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (_isDestroyed) {
                    return;
                }
                _focusElement = element;
                _focusContent = content;
                updateTitle();
                updateMenuItems();
                // Arriving at a collection shows the HUD; articles keep whatever state it has.
                if (content instanceof Collection) {
                    show();
                }
            }
        });
    }

    /**
     * Opens the search field (goto://ApplicationViewState/search).
     */
    public void openSearchView() {
        // The item is missing before the first menu is built and hidden when the publication has
        // search disabled, so the request is logged and dropped.
        if (_searchItem == null || !_searchItem.isVisible()) {
            DpsLog.w(DpsLogCategory.HUD, "Search is not available");
            return;
        }
        // Shown first so the expanding field is visible; onSearchOpened calls show again, which
        // then changes nothing.
        show();
        _searchItem.expandActionView();
    }

    private boolean canHide() {
        // ALWAYS_OFF is refused as well because the HUD is already hidden there; for example,
        // DEFAULT, unlocked, search closed and TalkBack off gives true.
        ChromeCustomization.HudVisibility hudVisibility = _chromeCustomization.getHudVisibility();
        return hudVisibility != ChromeCustomization.HudVisibility.ALWAYS_ON
                && hudVisibility != ChromeCustomization.HudVisibility.ALWAYS_OFF
                && !_isLocked && !_isSearchExpanded && !_deviceUtils.isTalkbackEnabled();
    }

    private void show() {
        if (_isDestroyed || _chromeCustomization.getHudVisibility() == ChromeCustomization.HudVisibility.ALWAYS_OFF) {
            return;
        }
        // Only a real change calls applyState, so repeated calls do not restart the slide or reset
        // the system UI flags.
        if (!_isVisible) {
            _isVisible = true;
            applyState(true);
        }
    }

    /**
     * Shows or hides the status bar and the app bar as the visibility setting and _isVisible say.
     */
    private void applyState(boolean animate) {
        boolean showAppBar;
        boolean showStatusBar;
        // Example: STATUS_BAR_ONLY with _isVisible false gives both false, so the FULLSCREEN flag
        // is added and the app bar slides away.
        switch (_chromeCustomization.getHudVisibility()) {
            case ALWAYS_ON:
                showAppBar = true;
                showStatusBar = true;
                break;
            case ALWAYS_OFF:
                showAppBar = false;
                showStatusBar = false;
                break;
            case STATUS_BAR_ONLY:
                showAppBar = false;
                showStatusBar = _isVisible;
                break;
            case DEFAULT:
            default:
                showAppBar = _isVisible;
                showStatusBar = _isVisible;
                break;
        }

        // The content is laid out under the status bar (CollectionDrawerLayout puts the toolbar
        // below it), whether or not the status bar is shown.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        if (!showStatusBar) {
            flags |= View.SYSTEM_UI_FLAG_FULLSCREEN;
        }
        // setSystemUiVisibility replaces the whole flag set, so each call carries both layout
        // flags and, when hiding, the fullscreen flag.
        _activity.getWindow().getDecorView().setSystemUiVisibility(flags);

        setAppBarShown(showAppBar, animate);
    }

    private void setAppBarShown(final boolean show, boolean animate) {
        if (_appBarLayout == null) {
            return;
        }

        // Cancelling first stops a slide still running the other way; Android runs a withEndAction
        // only when the animation ends normally, so an earlier hide cannot make the bar invisible
        // after this show.
        _appBarLayout.animate().cancel();
        // The hidden position is one bar height above the top; for example, a bar 168 px tall is
        // moved to -168.
        float translationY = show ? 0.0f : -_appBarLayout.getHeight();
        if (show) {
            // Made visible before the slide down starts so it can be seen while it moves into
            // place.
            _appBarLayout.setVisibility(View.VISIBLE);
        }

        // Before layout the height is 0, so the slide is skipped and the position and visibility
        // are set at once.
        if (animate && _appBarLayout.getHeight() > 0) {
            _appBarLayout.animate().translationY(translationY).setDuration(ANIMATION_DURATION)
                    .withEndAction(new Runnable() {
                        @Override
                        public void run() {
                            if (!show) {
                                // Hidden from TalkBack and from touches once it is off screen.
                                _appBarLayout.setVisibility(View.INVISIBLE);
                            }
                        }
                    }).start();
        } else {
            _appBarLayout.setTranslationY(translationY);
            _appBarLayout.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }

    private void updateTitle() {
        if (_titleView == null) {
            return;
        }

        // With no focus content the title stays null and the text view is cleared.
        String title = null;
        if (_focusContent != null) {
            title = _focusContent.getTitle();
            // An empty or missing title falls back to a string chosen by content type: one for
            // articles, one for everything else.
            if (Strings.isNullOrEmpty(title)) {
                title = _activity.getString(_focusContent instanceof Article ? R.string.menu_article_fallback
                        : R.string.menu_collection_fallback);
            }
        }
        _titleView.setText(title);
    }

    /**
     * Share for articles when the publication allows social sharing, refresh for collections,
     * search when the publication has search enabled, and the pin button for a pinnable collection
     * that the user is entitled to.
     */
    private void updateMenuItems() {
        // Read afresh on each update; with no current publication, share and search are both
        // hidden.
        Publication publication = getPublication();

        if (_shareItem != null) {
            _shareItem.setVisible(publication != null && publication.isSocialSharingEnabled()
                    && _focusContent instanceof Article);
        }

        if (_refreshItem != null) {
            _refreshItem.setVisible(_focusContent instanceof Collection);
        }

        if (_searchItem != null) {
            _searchItem.setVisible(publication != null && publication.isSearchEnabled());
        }

        if (_pinItem != null && _pinView != null) {
            boolean showPin = false;
            if (_focusContent instanceof FilteredCollection && _focusElement != null) {
                FilteredCollection collection = (FilteredCollection) _focusContent;
                // The entitlement check is passed whether the device is offline, as read from
                // NetworkUtils at this moment.
                showPin = collection.isPinnable() && collection.isEntitled(!_networkUtils.isOnline());
            }
            if (showPin) {
                // The pin view is bound only while the button is shown and unbound otherwise, so a
                // hidden button follows no collection.
                _pinView.setCollection(_focusElement, (FilteredCollection) _focusContent);
            } else {
                _pinView.setCollection(null, null);
            }
            _pinItem.setVisible(showPin);
        }
    }

    private DpsSearchView createSearchView() {
        DpsSearchView searchView = new DpsSearchView(_activity);
        // Query text events go to the activity, which is passed as the listener.
        searchView.setOnQueryTextListener(_activity);

        SearchManager searchManager = (SearchManager) _activity.getSystemService(Context.SEARCH_SERVICE);
        if (searchManager != null) {
            // Without the search service the view is used with no searchable info.
            searchView.setSearchableInfo(searchManager.getSearchableInfo(_activity.getComponentName()));
        }

        ChromeStyleDescriptor searchStyle = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SEARCH);
        // The query field is looked up by id and null-checked before the search style's colour and
        // typeface are applied.
        TextView queryView = (TextView) searchView.findViewById(R.id.search_src_text);
        if (searchStyle != null && queryView != null) {
            if (searchStyle.fontColor != null) {
                queryView.setTextColor(searchStyle.fontColor);
            }
            if (searchStyle.fontFace != null) {
                queryView.setTypeface(_fontUtils.getFontFace(searchStyle.fontFace));
            }
        }
        return searchView;
    }

    private void onSearchOpened(MenuItem item) {
        _isSearchExpanded = true;
        show();
        // Records the search gesture against the focused element, which may be null if no content
        // has been focused yet.
        _referralMetrics.setMetrics(_focusElement, ReferralMetrics.GestureType.SEARCH);

        // On a search result page the field starts with the term searched for, to refine it.
        if (_focusElement != null && _focusElement.getContentElement() instanceof Collection
                && ((Collection) _focusElement.getContentElement()).isSearch()) {
            // setQuery with false only fills in the term; the search is not submitted again.
            View actionView = item.getActionView();
            String term = _searchEvents.getSearchTerm();
            if (actionView instanceof DpsSearchView && !Strings.isNullOrEmpty(term)) {
                ((DpsSearchView) actionView).setQuery(term, false);
            }
        }
    }

    private static void tintIcon(MenuItem item, int color) {
        if (item != null && item.getIcon() != null) {
            // mutate gives this item its own drawable state, so the colour filter does not change
            // other uses of the same icon resource.
            Drawable icon = item.getIcon().mutate();
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            item.setIcon(icon);
        }
    }

    private static Publication getPublication() {
        // A missing publication reference gives null, which updateMenuItems treats as sharing and
        // search being off.
        UnversionedReference<Publication> publicationRef = MainApplication.getPublication();
        return publicationRef == null ? null : publicationRef.getCurrent();
    }
}
