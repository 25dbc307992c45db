/*
 * Exposes the current user's sign-in state to Cordova JavaScript and lets scripts start sign-in,
 * sign out, refresh the sign-in or set an auth token. execute dispatches on the action name and
 * answers most calls at once, either with success or with one of the numeric error codes below.
 * Two calls stay open: watchUserInfo keeps its callback so later state changes can be pushed to
 * it, and signOut keeps its callback until the sign-out is seen. Both are completed by the handler
 * that initialize subscribes to the entitlement service's change signal and that onDestroy
 * unsubscribes.
 */
package com.elretor.destinations.extensibility.user;

import android.app.Activity;

import com.google.common.base.Strings;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.auth.AuthenticationProvider;
import com.elretor.destinations.auth.NativeAuthenticationFragment;
import com.elretor.destinations.auth.WebViewAuthenticationFragment;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementException;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.extensibility.CQMCordovaPlugin;
import com.elretor.destinations.extensibility.RateLimiter;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.NetworkUtils;

import java.io.IOException;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cordova Plugin implementation for reading current user information such as sign-in status.
 */
public class CQMUser extends CQMCordovaPlugin {

    /**
     * Numeric codes passed to callbackContext.error, which is how JavaScript callers tell failures
     * apart; setAuthToken maps entitlement failures onto them.
     */
    private static final int UNKNOWN_ERROR = 0;
    private static final int AUTHENTICATION_SUPPORT_ERROR = 11;
    private static final int INVALID_ARGUMENT_ERROR = 10;
    private static final int INVALID_AUTHENTICATION_STATE = 12;
    private static final int NETWORK_ERROR = 41;
    private static final int QUOTA_EXCEEDED_ERROR = 42;
    private static final int UNAUTHORIZED = 43;

    @Inject
    EntitlementService _entitlementService;

    @Inject
    AuthenticationModel _authenticationModel;

    @Inject
    NetworkUtils _networkUtils;

    /**
     * setAuthToken and refreshSignIn each have their own limiter, so calls to one action are
     * checked only against that action's limiter.
     */
    private RateLimiter _setAuthTokenLimiter = new RateLimiter(10, 60);
    private RateLimiter _refreshSignInLimiter = new RateLimiter(10, 60);
    /**
     * Only the most recent watchUserInfo callback is kept; a later call replaces it, and the
     * earlier callback gets no further updates.
     */
    private CallbackContext _watchCallbackContext;
    /**
     * Non-null while a signOut call is waiting for the change handler to see isAuthenticated turn
     * false; while it is set, a second signOut is refused.
     */
    private CallbackContext _signOutCallbackContext = null;

    public CQMUser() {
        // Fields are injected in the constructor, so the services are ready before initialize
        // subscribes to them and before execute runs.
        MainApplication.getApplication()
                       .getApplicationGraph()
                       .inject(this);
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView cordovaWebView) {
        super.initialize(cordova, cordovaWebView);
        // This subscription, paired with the removal in onDestroy, is what drives watchUserInfo
        // updates and completes pending signOut calls.
        _entitlementService.getChangedSignal()
                           .add(_authenticationChangedHandler);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
            throws JSONException {
        boolean handled = true;
        if ("getUserInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "getUserInfo is called");
            JSONObject r = new JSONObject();
            if (_entitlementService.isAuthenticated()) {
                r.put("isAuthenticated", true);
                r.put("authToken", _entitlementService.getAssociatedToken());
            } else {
                r.put("isAuthenticated", false);
            }
            callbackContext.success(r);
        } else if ("watchUserInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "watchUserInfo is called");
            _watchCallbackContext = callbackContext;
            // NO_RESULT with keepCallback leaves the JavaScript callback open without answering
            // it, so the change handler can send results to it later.
            PluginResult r = new PluginResult(PluginResult.Status.NO_RESULT);
            r.setKeepCallback(true);
            callbackContext.sendPluginResult(r);
        } else if ("launchSignInUX".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "launchSignInUX is called");
            // Offline gives NETWORK_ERROR and already signed in gives
            // INVALID_AUTHENTICATION_STATE. Otherwise the dialog type depends on whether the
            // entitlement service authenticates through a web view. Success means only that the
            // dialog was shown, not that sign-in finished.
            if (_networkUtils.isOnline()) {
                if (!_authenticationModel.isSignedIn()) {
                    Activity activity = MainApplication.getCurrentActivity();
                    if (_entitlementService.isAuthenticationUsingWebView()) {
                        WebViewAuthenticationFragment
                                .showAuthenticationDialog(activity);
                    } else {
                        NativeAuthenticationFragment
                                .showAuthenticationDialog(activity);
                    }
                    callbackContext.success();
                } else {
                    callbackContext.error(INVALID_AUTHENTICATION_STATE);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }
        } else if ("signOut".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "signOut is called");
            // The callback is not answered here; the change handler succeeds it once
            // isAuthenticated becomes false. If the user is already signed out, or a sign-out is
            // already pending, the result is INVALID_AUTHENTICATION_STATE.
            if (_authenticationModel.isSignedIn() && _signOutCallbackContext == null) {
                _signOutCallbackContext = callbackContext;
                _authenticationModel.signOut();
            } else {
                callbackContext.error(INVALID_AUTHENTICATION_STATE);
            }
        } else if ("refreshSignIn".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "refreshSignIn is called");
            if (_networkUtils.isOnline()) {
                try {
                    // Offline, rate-limited and an IOException from the refresh all reach the
                    // caller as error codes; only a refresh that returns normally gives success.
                    if (!_refreshSignInLimiter.isLimited()) {
                        _entitlementService.refreshAuthToken();
                        callbackContext.success();
                    } else {
                        callbackContext.error(QUOTA_EXCEEDED_ERROR);
                    }
                } catch (IOException e) {
                    callbackContext.error(NETWORK_ERROR);
                }
            } else {
                callbackContext.error(NETWORK_ERROR);
            }
        } else if ("setAuthToken".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_USER, "setAuthToken is called");
            // getString throws JSONException when the argument is missing, and that exception
            // propagates out of execute instead of becoming an error code.
            String token = args.getString(0);
            // Validation runs before the network and quota checks, so an empty token yields
            // INVALID_ARGUMENT_ERROR even while offline.
            if (Strings.isNullOrEmpty(token)) {
                callbackContext.error(INVALID_ARGUMENT_ERROR);
            } else if (!_networkUtils.isOnline()) {
                callbackContext.error(NETWORK_ERROR);
            } else if (_setAuthTokenLimiter.isLimited()) {
                callbackContext.error(QUOTA_EXCEEDED_ERROR);
            } else {
                try {
                    _entitlementService.authenticateWithToken(token);
                    callbackContext.success();
                } catch (IOException e) {
                    callbackContext.error(NETWORK_ERROR);
                } catch (EntitlementException entEx) {
                    // Maps entitlement error codes to plugin codes, for example UNAUTHORIZED to 43
                    // and BAD_RESPONSE to 11; any code not listed falls back to UNKNOWN_ERROR.
                    if (entEx.getErrorCode() == ViewerExceptionCode.UNAUTHORIZED) {
                        callbackContext.error(UNAUTHORIZED);
                    } else if (entEx.getErrorCode() == ViewerExceptionCode.BAD_RESPONSE) {
                        callbackContext.error(AUTHENTICATION_SUPPORT_ERROR);
                    } else if (entEx.getErrorCode() == ViewerExceptionCode.UNKNOWN_ERROR) {
                        callbackContext.error(UNKNOWN_ERROR);
                    } else if (entEx.getErrorCode() == ViewerExceptionCode
                            .NETWORK_UNAVAILABLE) {
                        callbackContext.error(NETWORK_ERROR);
                    } else {
                        callbackContext.error(UNKNOWN_ERROR);
                    }
                }
            }
        } else {
            DpsLog.e(DpsLogCategory.PLUGIN_USER, "Unsupported method: %s", action);
            // Returning false tells Cordova that the action was not handled.
            handled = false;
        }
        return handled;
    }

    @Override
    public void onDestroy() {
        _entitlementService.getChangedSignal()
                           .remove(_authenticationChangedHandler);
    }

    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler
            = new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
        @Override
        public void onDispatch(PropertyChange<AuthenticationProvider> change) {
            try {
                JSONObject r = new JSONObject();
                boolean hasUpdate = false;
                // Only the isAuthenticated and authTokenChanged properties produce an update; any
                // other property leaves hasUpdate false, and nothing is sent.
                if (change.getPropertyName()
                          .equals("isAuthenticated")) {
                    // The new value is cast to Boolean, so this branch requires the signal to
                    // carry a Boolean for this property.
                    if ((Boolean) change.getNewValue()) {
                        // Here isAuthenticated is sent as a boolean, as getUserInfo and the
                        // authTokenChanged branch also do.
                        r.put("isAuthenticated", true);
                        r.put("authToken", _entitlementService.getAssociatedToken());
                    } else {
                        r.put("isAuthenticated", false);
                        // A signed-out update carries an empty token. Any pending signOut callback
                        // is completed and cleared here, so a later signOut can proceed.
                        r.put("authToken", "");
                        if (_signOutCallbackContext != null) {
                            _signOutCallbackContext.success();
                            _signOutCallbackContext = null;
                        }
                    }
                    hasUpdate = true;
                } else if (change.getPropertyName()
                                 .equals("authTokenChanged")) {
                    r.put("isAuthenticated", _entitlementService.isAuthenticated());
                    r.put("authToken", change.getNewValue());
                    hasUpdate = true;
                }

                if (hasUpdate) {
                    PluginResult result = new PluginResult(PluginResult.Status.OK, r);
                    // keepCallback keeps the watch callback open for further updates; if no
                    // watcher has registered, the update is dropped.
                    result.setKeepCallback(true);
                    if (_watchCallbackContext != null) {
                        _watchCallbackContext.sendPluginResult(result);
                    }
                }
            } catch (JSONException e) {
                DpsLog.w(DpsLogCategory.PLUGIN_USER, "JSONObject.put failed");
            }
        }
    };
}
