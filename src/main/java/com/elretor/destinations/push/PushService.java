/*
 * Decides whether push is usable and wanted, and drives device registration. It checks Google Play
 * services once, keeps the user's opt-in choice, and starts RegistrationIntentService, which
 * stores the FCM token here via setFcmToken and posts the device via registerAppWithRps. The
 * shared flag _isInitialized blocks repeated starts. Opt-out, missing Play services and a failed
 * send reported by the completion broadcast clear it, so a later network-up event or opt-in call
 * can retry. The receiver and network retry are wired only when settings allow push and the app is
 * not in preview.
 */
package com.elretor.destinations.push;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PreferencesService;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.FormBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@Singleton
public class PushService
{
    @Inject
    SettingsService _settingsService;

    @Inject
    AnalyticsTracker _analyticsTracker;

    @Inject
    PreferencesService _preferencesService;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    HttpUtils _httpUtils;

    private boolean _isReceiverRegistered = false;

    /**
     * Set by the compareAndSet in registerAppWithFcm, so the registration service starts at most
     * once until the flag is cleared.
     */
    private final AtomicBoolean _isInitialized = new AtomicBoolean(false);

    private String _pushToken = null;

    /**
     * Null until the first check. After that the result is kept, except that a false result is
     * cleared when registration is skipped, so a later attempt checks again.
     */
    AtomicBoolean _isPlayServiceAvailable = null;

    /**
     * Null means not yet loaded; isUserOptedIn fills it from preferences on first use.
     */
    private Boolean _isUserOptedIn = null;

    @Inject
    public PushService()
    {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // When this fails, opt-in can still start registration through setUserPushOptIn, but
        // nothing here listens for the completion broadcast or for network changes.
        if(!_settingsService.isPreview() && _settingsService.isPushEnabled())
        {
            registerReceiver();
            // Listen for network changes to retry FCM registration once back online.
            _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);
        }
    }

    private void registerAppWithFcm()
    {
        // Example: with two concurrent callers, only the one that flips false to true proceeds;
        // the other returns without starting the service.
        if (_isInitialized.compareAndSet(false, true))
        {
            if (isPlayServicesAvailable())
            {
                Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
                MainApplication.getAppContext().startService(intent);
            }
            else
            {
                // Resetting both values makes the next attempt re-run the Play services check
                // instead of reusing the cached false.
                _isInitialized.set(false);
                _isPlayServiceAvailable = null;
            }
        }
    }

    private void registerReceiver()
    {
        // Guards against registering the same receiver twice; nothing in this class unregisters
        // it.
        if (!_isReceiverRegistered)
        {
            LocalBroadcastManager.getInstance(MainApplication.getAppContext()).registerReceiver(_registrationBroadcastReceiver, new IntentFilter("PushRegistrationComplete"));
            _isReceiverRegistered = true;
        }
    }

    /**
     * Caches the result in _isPlayServiceAvailable. Any code other than SUCCESS counts as
     * unavailable, even when the user is offered a dialog to resolve it.
     */
    public boolean isPlayServicesAvailable()
    {
        if (_isPlayServiceAvailable == null)
        {
            GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
            int resultCode = apiAvailability.isGooglePlayServicesAvailable(MainApplication.getAppContext());
            if (resultCode != ConnectionResult.SUCCESS)
            {
                if (apiAvailability.isUserResolvableError(resultCode))
                {
                    Activity currentActivity = MainApplication.getCurrentActivity();
                    if (currentActivity != null)
                    {
                        // The dialog appears only when MainApplication reports a current activity;
                        // otherwise the resolvable error just yields false.
                        apiAvailability.getErrorDialog(currentActivity, resultCode, 9000).show();
                    }
                }
                else
                {
                    DpsLog.e(DpsLogCategory.PUSH, "This device is not supported.");
                }
                _isPlayServiceAvailable = new AtomicBoolean(false);
            }
            else
            {
                _isPlayServiceAvailable = new AtomicBoolean(true);
            }
        }
        return _isPlayServiceAvailable.get();
    }

    /**
     * Synchronized together with setUserPushOptIn, so the lazy load and a concurrent change cannot
     * interleave.
     */
    public synchronized boolean isUserOptedIn()
    {
        if (_isUserOptedIn == null)
        {
            // Goes through setUserPushOptIn rather than assigning directly, so the first read also
            // triggers registration or opt-out handling.
            setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
        }
        return _isUserOptedIn;
    }

    public synchronized void setUserPushOptIn(Boolean userOptIn)
    {
        // A null preference falls back to the settings. Example: no stored value, not preview and
        // push enabled gives true.
        boolean newValue = userOptIn == null ? (!_settingsService.isPreview() && _settingsService.isPushEnabled()) : userOptIn;

        // The Boolean is unboxed, so this compares values; it acts on the first set or on a real
        // change.
        if(_isUserOptedIn == null || _isUserOptedIn != newValue)
        {
            _isUserOptedIn = newValue;
            if(!_isUserOptedIn)
            {
                userOptedOut();
            }
            else
            {
                registerAppWithFcm();
            }
        }
        else
        {
            // The value is unchanged but registration is not running (for example after a failed
            // send), so registration is retried.
            if(_isUserOptedIn && !_isInitialized.get())
            {
                registerAppWithFcm();
            }
        }
    }

    public void setFcmToken(String token)
    {
        _pushToken = token;
        // Passing null on opt-out also clears the analytics identifier.
        _analyticsTracker.setPushIdentifier(token);
    }

    public String getFcmToken()
    {
        return _pushToken;
    }

    /**
     * Stops any pending registration service, drops the token and clears the flag, so opting back
     * in registers again.
     */
    private void userOptedOut()
    {
        Intent intent = new Intent(MainApplication.getAppContext(), RegistrationIntentService.class);
        MainApplication.getAppContext().stopService(intent);
        setFcmToken(null);
        _isInitialized.set(false);
    }

    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler = new Signal.Handler<PropertyChange<NetworkUtils>>()
    {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data)
        {
            NetworkInfo oldValue = (NetworkInfo) data.getOldValue();
            NetworkInfo newValue = (NetworkInfo) data.getNewValue();
            // Fires only on a transition from disconnected or unknown to connected, not on every
            // connected update.
            if ((oldValue == null || !oldValue.isConnected()) && newValue != null && newValue.isConnected())
            {
                // Connectivity is back, retry registering with FCM.
                DpsLog.d(DpsLogCategory.PUSH, "We're back online. Attempt to register with FCM.");
                // Re-applies the stored preference. When it is unchanged, this reaches the retry
                // branch in setUserPushOptIn.
                setUserPushOptIn(_preferencesService.getBoolean(PreferencesService.PUSH_ENABLED_STATUS));
            }
        }
    };

    private final BroadcastReceiver _registrationBroadcastReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
            // Reads the flag that RegistrationIntentService writes just before it broadcasts.
            boolean sentToken = sharedPreferences.getBoolean("pushTokenSentToServer", false);
            if (sentToken)
            {
                DpsLog.d(DpsLogCategory.PUSH, "Token retrieved and sent to server! You can now use fcm...");
                // Once the token is sent, no more retries are needed, so the network listener is
                // detached.
                _networkUtils.getNetworkChangedSignal().remove(_networkChangedHandler);
            }
            else
            {
                // Clearing the flag lets the next connectivity change or opt-in call retry.
                _isInitialized.set(false);
                DpsLog.w(DpsLogCategory.PUSH, "An error occurred while either fetching the InstanceID token, sending the fetched token to the server or subscribing to the PubSub topic.");
            }
        }
    };

    public synchronized boolean registerAppWithRps(String token, String senderId)
    {
        boolean status = true;
        // The endpoint comes from the current publication; a missing or empty value returns false
        // before any request is made.
        String rpsEndpoint = ((Publication) MainApplication.getPublication().getCurrent()).getPushEndpointHref();

        if (rpsEndpoint == null || rpsEndpoint.isEmpty())
        {
            DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: Missing RPS endpoint!");
            return false;
        }

        ResponseBody responseBody = null;

        try
        {
            // Create form with registration parameter
            FormBody.Builder formBuilder = new FormBody.Builder();
            formBuilder.add("deviceToken", token);
            formBuilder.add("deviceSegment", _settingsService.getSegmentName());
            formBuilder.add("deviceDimension", getScreenDimension());
            // A new random value is generated on every call.
            formBuilder.add("userEntitlementId", UUID.randomUUID().toString());
            formBuilder.add("applicationVersion", MainApplication.getViewerVersion());
            formBuilder.add("osVersion", Build.VERSION.RELEASE);
            formBuilder.add("androidProjectNumber", senderId);
            formBuilder.add("androidModelNumber", Build.MODEL);

            // The Android id is added only when the platform returns one.
            String aid = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);
            if (aid != null)
            {
                formBuilder.add("androidId", aid);
            }

            // Create RPS request
            Request.Builder requestBuilder = _httpUtils.createRequestBuilder().url(rpsEndpoint).post(formBuilder.build());

            // Add tenant and notification client headers
            Request request = requestBuilder.build();
            String projectId = _settingsService.getProjectId();
            // Headers are added by rebuilding the request; the tenant id is the settings project
            // id.
            request = request.newBuilder().addHeader("x-tenant-id", projectId).addHeader("x-notification-client-id", "pb").build();

            // This is a blocking call; the shown caller runs it on IntentService's worker thread.
            Response response = _httpUtils.getHttpClient().newCall(request).execute();

            responseBody = response.body();
            if (!response.isSuccessful())
            {
                // The response body is read only for logging on failure.
                DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: " + responseBody.string());
                status = false;
            }
        }
        catch (Exception e)
        {
            DpsLog.e(DpsLogCategory.PUSH, "RPS createDevice error: ", e);
            status = false;
        }
        finally
        {
            // The body is closed on every path that obtained one, which releases the connection.
            if (responseBody != null)
                responseBody.close();
        }

        // Returns false on a missing endpoint, an HTTP error status or any exception.
        return status;
    }

    private String getScreenDimension()
    {
        String dimension;
        Point point = new Point();
        Display display = ((WindowManager) MainApplication.getAppContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        display.getSize(point);
        // Puts the longer side first whatever the orientation: 1080 wide by 1920 tall gives
        // "1920x1080", and rotating gives the same string.
        if (point.x > point.y)
            dimension = Integer.toString(point.x) + "x" + Integer.toString(point.y);
        else
            dimension = Integer.toString(point.y) + "x" + Integer.toString(point.x);
        return dimension;
    }
}
