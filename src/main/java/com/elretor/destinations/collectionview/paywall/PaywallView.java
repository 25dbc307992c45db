package com.elretor.destinations.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.common.base.Strings;
import com.elretor.destinations.R;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.auth.NativeAuthenticationFragment;
import com.elretor.destinations.auth.WebViewAuthenticationFragment;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeTextView;
import com.elretor.destinations.chrome.ChromeViewType;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.enums.Marketplace;
import com.elretor.destinations.operation.RefreshOffersOperation;
import com.elretor.destinations.purchasing.PurchasingService;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

/**
 * The paywall shown over protected content (inside an EntityView) or as the content of
 * PaywallDialogFragment; the root of R.layout.view_paywall. It shows the title and author of the
 * content, the store offers for it (OffersRecyclerView / OffersAdapter, refreshed from the
 * entitlement service when shown) and, when the project uses sign-in and nobody is signed in, a
 * sign-in button. Buying an offer goes through OfferItemView and the PurchasingService; access
 * itself is only ever granted by the entitlement service.
 *
 * <p>Inside the activity window the view takes part in the custom gestures: it claims every touch
 * that lands on it, so the content under it is never scrolled, while swipes still reach the pager
 * around it. In a dialog window the offer rows use plain touch handling.</p>
 */
public class PaywallView extends FrameLayout implements HasOnGestureListener {

    private static final long HIDE_ANIMATION_DURATION = 300L;

    private Collection _collection = null;
    private ContentElement<?> _element = null;
    private EntitlementService _entitlementService = null;
    private AuthenticationModel _authenticationModel = null;
    private ThreadUtils _threadUtils = null;
    private BackgroundExecutor _executor = null;
    private PurchasingService _purchasingService = null;
    private ChromeCustomization _chromeCustomization = null;

    private ChromeTextView _titleView = null;
    private ChromeTextView _authorView = null;
    private ChromeTextView _descriptionView = null;
    private OffersRecyclerView _offersView = null;
    private ChromeTextView _signInView = null;
    private OffersAdapter _offersAdapter = null;
    /** Layout manager state restored before the adapter existed. */
    private Parcelable _pendingOffersState = null;

    // Claims each touch on the paywall; scrolls, flings and taps are left to the views around it.
    private final OnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }
    };

    public PaywallView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        inflate(getContext(), R.layout.view_paywall_content, this);
        if (getBackground() == null) {
            setBackgroundColor(Color.WHITE);
        }

        _titleView = (ChromeTextView) findViewById(R.id.paywall_title);
        _authorView = (ChromeTextView) findViewById(R.id.paywall_author);
        _descriptionView = (ChromeTextView) findViewById(R.id.paywall_description);
        _offersView = (OffersRecyclerView) findViewById(R.id.paywall_offers);
        _signInView = (ChromeTextView) findViewById(R.id.paywall_sign_in);

        _titleView.setTextType(ChromeTextView.TYPE_HIGHLIGHT);
        _signInView.setTextType(ChromeTextView.TYPE_HYPERLINK);
        _signInView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn();
            }
        });
    }

    /**
     * Called once by ViewFactory after inflation.
     *
     * @param collection the collection that holds the protected content
     * @param element the protected content whose offers are shown
     */
    public void postConstruct(Collection collection,
                              ContentElement element,
                              EntitlementService entitlementService,
                              AuthenticationModel authenticationModel,
                              ThreadUtils threadUtils,
                              BackgroundExecutor executor,
                              SettingsService settingsService,
                              PurchasingService purchasingService,
                              DeviceUtils deviceUtils,
                              ChromeCustomization chromeCustomization) {
        _collection = collection;
        _element = element;
        _entitlementService = entitlementService;
        _authenticationModel = authenticationModel;
        _threadUtils = threadUtils;
        _executor = executor;
        _purchasingService = purchasingService;
        _chromeCustomization = chromeCustomization;

        _chromeCustomization.registerGenericView(ChromeViewType.PAYWALL_STYLE, this);
        _chromeCustomization.registerViews(ChromeViewType.PAYWALL_STYLE, _titleView, _authorView,
                _descriptionView, _signInView);

        if (_collection != null && Strings.isNullOrEmpty(_titleView.getText().toString())) {
            setTitle(_collection.getTitle());
        }

        // Offers can only be bought through a store.
        _offersView.setVisibility(settingsService.getMarketplace() == Marketplace.NONE ? View.GONE : View.VISIBLE);
        refreshOffers();
    }

    public void setTitle(String title) {
        _titleView.setText(title);
    }

    public void setAuthor(String author) {
        _authorView.setText(author);
        _authorView.setVisibility(Strings.isNullOrEmpty(author) ? View.GONE : View.VISIBLE);
    }

    /**
     * Shows the offers of the given element instead of those of the element given to
     * postConstruct.
     */
    public void setContentElement(ContentElement element) {
        if (element != null && element != _element) {
            _element = element;
            if (_offersAdapter != null) {
                createOffersAdapter();
            }
            refreshOffers();
        }
    }

    /**
     * Shows the sign-in button only while the project uses sign-in and nobody is signed in.
     */
    public void updateAuthenticationState() {
        boolean showSignIn = _authenticationModel != null && _authenticationModel.hasAuthentication()
                && !_authenticationModel.isSignedIn();
        _signInView.setVisibility(showSignIn ? View.VISIBLE : View.GONE);
    }

    /**
     * Fades the paywall out; it ends GONE (with its alpha restored, ready to be shown again).
     */
    public void hidePaywall() {
        clearAnimation();
        animate().alpha(0.0f).setDuration(HIDE_ANIMATION_DURATION).withEndAction(new Runnable() {
            @Override
            public void run() {
                setVisibility(View.GONE);
                setAlpha(1.0f);
            }
        }).start();
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle state = new Bundle();
        state.putParcelable("superState", super.onSaveInstanceState());
        RecyclerView.LayoutManager layoutManager = _offersView.getLayoutManager();
        if (layoutManager != null && _offersAdapter != null) {
            state.putParcelable("offersState", layoutManager.onSaveInstanceState());
        }
        return state;
    }

    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (state instanceof Bundle) {
            Bundle bundle = (Bundle) state;
            super.onRestoreInstanceState(bundle.getParcelable("superState"));
            Parcelable offersState = bundle.getParcelable("offersState");
            RecyclerView.LayoutManager layoutManager = _offersView.getLayoutManager();
            if (offersState != null && layoutManager != null) {
                if (_offersAdapter != null) {
                    layoutManager.onRestoreInstanceState(offersState);
                } else {
                    _pendingOffersState = offersState;
                }
            }
        } else {
            super.onRestoreInstanceState(state);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (_offersAdapter == null && _element != null) {
            createOffersAdapter();
        }
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    /**
     * Custom gestures only reach views in the activity's own window, not a dialog's.
     */
    private boolean isInActivityWindow() {
        Activity activity = getActivity();
        return activity != null && activity.getWindow() != null
                && getRootView() == activity.getWindow().getDecorView();
    }

    private void createOffersAdapter() {
        boolean customGesturesEnabled = isInActivityWindow();
        _offersView.setCustomGesturesEnabled(customGesturesEnabled);
        _offersAdapter = new OffersAdapter(_element, customGesturesEnabled, _entitlementService, _executor,
                _chromeCustomization, _purchasingService);
        _offersView.setAdapter(_offersAdapter);
        if (_pendingOffersState != null) {
            _offersView.getLayoutManager().onRestoreInstanceState(_pendingOffersState);
            _pendingOffersState = null;
        }
    }

    /**
     * Asks the entitlement service for the element's current offers in the background and shows
     * them when they arrive.
     */
    private void refreshOffers() {
        final ContentElement<?> element = _element;
        if (element == null || _executor == null) {
            return;
        }

        _executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    RefreshOffersOperation operation = element.refreshOffers();
                    operation.waitForCompletion();
                } catch (Exception e) {
                    // The offers already known are still shown.
                    DpsLog.w(DpsLogCategory.OFFERS, e);
                }

                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (element == _element && _offersAdapter != null) {
                            _offersAdapter.setOffers(_entitlementService.getExistingOffers(element));
                        }
                    }
                });
            }
        });
    }

    /**
     * The same choice as the drawer's sign-in item.
     */
    private void signIn() {
        Activity activity = getActivity();
        if (activity == null || _authenticationModel == null) {
            return;
        }
        if (_authenticationModel.isAuthenticationUsingWebView()) {
            WebViewAuthenticationFragment.showAuthenticationDialog(activity);
        } else {
            NativeAuthenticationFragment.showAuthenticationDialog(activity);
        }
    }

    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}
