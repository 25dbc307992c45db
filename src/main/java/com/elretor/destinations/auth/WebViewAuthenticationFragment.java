package com.elretor.destinations.auth;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import com.google.common.base.Strings;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.chrome.ChromeAlertDialog;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeTextView;
import com.elretor.destinations.chrome.ChromeViewType;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.web.WebViewUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

/**
 * WebViewAuthenticationFragment
 * 
 * Manage authentication process in WebView
 * 
 */
public class WebViewAuthenticationFragment extends DialogFragment {
    /* DI */
    @Inject
    DeviceUtils _deviceUtils;
    @Inject
    EntitlementService _entitlementService;
    @Inject
    AnalyticsTracker _analyticsTracker;
    @Inject
    WebViewUtils _webViewUtils;
    @Inject
    BackgroundExecutor _executor;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    ChromeCustomization _chromeCustomization;
    @Inject
    FontUtils _fontUtils;

    /* Views */
    protected WebView _webViewAuth = null;
    private ChromeTextView _closeButton = null;
    private LinearLayout _view = null;

    /* Members */
    private ChromeStyleDescriptor _ccsd = null;

    /* CONSTRUCTION */

    public WebViewAuthenticationFragment() {
        // Injection has to come first, because the line that reads the style descriptor uses
        // _chromeCustomization and would fail on a null field.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        /* no title and selected style */
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WebAuthenticationDialog);

        /* *** styling *** */
        _ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {

        // With a non-null container, inflate attaches the layout and returns the container itself.
        // The cast therefore relies on whichever view comes back being a LinearLayout.
        _view = (LinearLayout) inflater.inflate(R.layout.view_authentication_web_view, container);

        /* no title and selected style */
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.WebAuthenticationDialog);

        /* *** dF base chrome customization */
        // background
        if (_ccsd != null) {
            // Each style field is optional and applied only when set. setAlpha fades the whole
            // view, children included.
            if (_ccsd.backgroundColor != null) {
                /* background color */
                _view.setBackgroundColor(_ccsd.backgroundColor);
            }
            if (_ccsd.backgroundOpacity != null) {
                /* background opacity */
                _view.setAlpha(_ccsd.backgroundOpacity);
            }
        }

        /* *** WebView init *** */
        _webViewAuth = (WebView) _view.findViewById(R.id.authentication_view);
        _webViewUtils.applyViewerConfig(_webViewAuth);
        _webViewAuth.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean policyCheck;
                if (url.contains("aemm://auth")) {
                    finishAuthentication(url);
                    policyCheck = false;
                } else {
                    view.loadUrl(url);
                    policyCheck = true;
                }
                return policyCheck;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // The error callbacks only delegate to the default behaviour. A failed load never
                // reaches finishAuthentication, so the dialog stays open until the user closes it.
                super.onReceivedError(view, request, error);
            }

            @Override
            @SuppressWarnings("deprecation")
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });
        // The client is set before loading, so redirects from the very first page are already
        // intercepted.
        _webViewAuth.loadUrl(buildAuthenticationUrl());

        /* *** close button *** */
        _closeButton = (ChromeTextView) _view.findViewById(R.id.auth_close);
        _closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Allowing state loss lets the close button dismiss the dialog even after the host
                // activity has saved its state.
                dismissAllowingStateLoss();
            }
        });
        _chromeCustomization.registerViews(ChromeViewType.NAVIGATION_BAR_STYLE, _closeButton);

        /* close button color */
        final ChromeStyleDescriptor nav_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.NAVIGATION_BAR_STYLE);
        if (nav_ccsd != null) {
            if (nav_ccsd.backgroundColor != null) {
                _closeButton.setBackgroundColor(nav_ccsd.backgroundColor);
            }
        }

        /* dialog window */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            final ChromeStyleDescriptor status_ccsd = _chromeCustomization.getStyleDescriptorFor(ChromeViewType.STATUS_BAR_STYLE);
            if (status_ccsd != null) {
                if (status_ccsd.backgroundColor != null) {
                    // setStatusBarColor exists only from Lollipop on, which is why the call is
                    // guarded by the SDK check.
                    getDialog().getWindow().setStatusBarColor(status_ccsd.backgroundColor);
                }
            }
        }

        return _view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        /* reset the HUD state */
        Activity activity = getActivity();
        // The HUD is reset only when the host is a CollectionActivity. Any other host needs no
        // reset.
        if (activity instanceof CollectionActivity) {
            ((CollectionActivity) activity).getHudViewController().resetState();
        }
    }

    private void finishAuthentication(String callbackURL) {
        // Hiding the WebView keeps the callback navigation out of sight while the result is
        // handled.
        _webViewAuth.setVisibility(View.INVISIBLE);

        /* callbackURL : aemm://auth{?errorCode,errorMessage,requestId} */
        Uri uri = Uri.parse(callbackURL);

        String errorCode = uri.getQueryParameter("errorCode");
        String requestId = uri.getQueryParameter("requestId");

        /* check for error */
        if (!Strings.isNullOrEmpty(errorCode)) {
            String errorMessage = uri.getQueryParameter("errorMessage");
            if ("user_cancelled".equals(errorCode)) {
                DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth cancelled by user. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
            } else {
                // The alert is built on the application's current activity rather than on this
                // dialog, which is dismissed right after, and it is styled with the navigation-bar
                // descriptor.
                new ChromeAlertDialog(MainApplication.getCurrentActivity(), _ccsd, _fontUtils).setMessage(R.string.authenticationWebError).setPositiveButton(R.string.alert_ok, null)
                        .show();
                if ("error".equals(errorCode)) {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, "Web auth error. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
                } else {
                    DpsLog.e(DpsLogCategory.AUTHENTICATION, "Unknown web auth error. %s: %s. RequestId: %s)", errorCode, errorMessage, requestId);
                }
            }
        } else {
            DpsLog.i(DpsLogCategory.AUTHENTICATION, "Web auth success. RequestId: %s)", requestId);
        }

        // Dismissal and the entitlement refresh below run for every outcome, including user cancel
        // and error.
        dismissAllowingStateLoss();

        /* *** Refresh entitlement info *** */
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // Non-entitlements are cleared before the refresh. An IOException is only logged,
                // with no retry and no message to the user.
                _entitlementService.clearNonEntitlements();
                try {
                    _entitlementService.refreshProjectInfo();
                } catch (IOException e) {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Integrators refresh failed");
                }
            }
        });
    }

    /**
     * The redirectUrl value is itself a URI template whose optional query names match the ones
     * finishAuthentication reads.
     */
    protected String buildAuthenticationUrl() {
        Map<String, String> vars = new HashMap<String, String>();
        /* uuid */
        vars.put("uuid", _analyticsTracker.getDeviceId());
        /* bundle version */
        vars.put("bundleVersion", _deviceUtils.getMarketingVersion());
        /* bundle id */
        vars.put("bundleId", _entitlementService.getBundleId());
        /* redirect URL */
        vars.put("redirectUrl", "aemm://auth{?errorCode,errorMessage,requestId}");
        /* build url */
        String authenticationBaseURL = _entitlementService.getWebAuthenticationBaseURL();
        // The base URL comes from the entitlement service, and HttpUtils fills in its template
        // variables from this map.
        return _httpUtils.expandTemplates(authenticationBaseURL, vars);
    }

    /* DISPLAY */
    public static void showAuthenticationDialog(Activity activity) {

        /* protect against null activity */
        final FragmentManager fM = activity == null ? null : activity.getFragmentManager();

        // A null activity or missing FragmentManager does nothing. executePendingTransactions
        // commits the show at once, so an immediate second call already finds the tag and does not
        // open a duplicate.
        if (fM != null && fM.findFragmentByTag("WebViewAuthenticationFragment") == null) {
            final WebViewAuthenticationFragment authF = new WebViewAuthenticationFragment();
            /* display */
            authF.show(fM, "WebViewAuthenticationFragment");
            /* execute immediately */
            fM.executePendingTransactions();
        }
    }
}
