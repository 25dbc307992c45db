package com.elretor.destinations.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Message;
import android.provider.Settings;

import com.adobe.mobile.Analytics;
import com.adobe.mobile.Visitor;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.articlemodel.parser.OverlayType;
import com.elretor.destinations.chrome.ChromeAlertDialog;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.AlertUtils;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PreferencesService;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The analytics tracker to track the user actions in the app.
 * 
 */
@Singleton
public class AnalyticsTracker {
    
    @Inject
    AlertUtils _alertUtils;
    
    @Inject
    PreferencesService _preferencesService;
    
    @Inject
    SettingsService _settingsService;
    
    @Inject
    NetworkUtils _networkUtils;
    
    @Inject
    DeviceUtils _deviceUtils;
    
    private AlertDialog _alertDialog;
    private Activity _cachedActivity = null;
    private boolean _optInStatus = false;
    private AnalyticsEventHandler _analyticsHandler;
    private boolean _isHandlerInitialized = false;
    private final Object _handlerLock = new Object();
    
    @Inject
    public AnalyticsTracker() { }
    
    /**
     * Checks if the opt-in dialog is required and returns status based on configuration
     * @return true if opt-in need to be shown according to configuration, false otherwise
     */
    public boolean isOptInDialogRequired() {
        // A prompt is needed only when the setting is explicitly true, the app is not in preview,
        // and no answer has been saved yet. A null preference means the user has never answered.
        Boolean confStatus = _settingsService.getBoolean("Analytics/ShowOptInDialog");
        return (confStatus != null && confStatus && !_settingsService.isPreview()
                && _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS) == null);
    }
    
    /**
     * Sets the privacy status, falling back to the saved choice or the default when no choice is given
     * @param userHasOptedIn the user's choice, or null if the user has not chosen now
     */
    public void setPrivacyStatus(Boolean userHasOptedIn) {
        
        if (userHasOptedIn == null) {
            //No choice given by the user now
            //get the last updated privacy status
            Boolean savedOptInStatus = _preferencesService.getBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS);
            
            // With no saved answer, the default is opted out in preview and opted in otherwise.
            if (savedOptInStatus == null) {
                //The analytics is opted out by default in Preview
                if (_settingsService.isPreview()) {
                    _optInStatus = false;
                }
                else {
                    _optInStatus = true;
                }
            }
            else {
                //Taking last updated the privacy status
                _optInStatus = savedOptInStatus;
            }
        }
        else {
            //User has clicked on Opt-in / opt-out options
            if (userHasOptedIn) {
                //User has clicked on Allow button
                _optInStatus = true;
            }
            else {
                //User has clicked on Do Not Allow button
                _optInStatus = false;
            }
        }
        
        //Send the privacy status to the Adobe library
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PRIVACY);
        // The status goes to the library on every call, even when it has not changed.
        event.configValue = _optInStatus;
        sendMessageToLibrary(event);        
    }
    
    /**
     * Returns the privacy status of the app set by the user
     * @return true if the user has been opted in, false otherwise
     */
    public boolean isOptedIn() {
        return _optInStatus;
    }
    
    /**
     * Displays a prompt asking permission to use the analytics tracking on the app 
     * @param activity The activity content which the prompt should occur
     */
    public void showEnableUsageTrackerPrompt(final Activity activity) {
        // An existing dialog is reused only for the same activity. For any other activity it is
        // dismissed and a new one is built.
        if ((_alertDialog != null) && (activity == _cachedActivity)) {
            if (!_alertDialog.isShowing()) {
                _alertDialog.show();
            } 
        } else {
            dismissEnableUsageTrackerPrompt();
            ChromeAlertDialog builder = _alertUtils.createAlertBuilder();
            builder.setTitle(activity.getResources().getString(R.string.alert_enable_tracking_title));
            builder.setMessage(activity.getResources().getString(R.string.alert_enable_tracking));
            
            builder.setPositiveButton(R.string.alert_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Saving the answer makes isOptInDialogRequired return false from now on, so
                    // the prompt is not offered again.
                    _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, true);
                    setPrivacyStatus(true);
                }
            });

            builder.setNegativeButton(R.string.alert_do_not_allow, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _preferencesService.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, false);
                    setPrivacyStatus(false);
                }
            });
            // The user must pick Allow or Do Not Allow. Back or an outside tap cannot close the
            // prompt without an answer.
            builder.setCancelable(false);
            _alertDialog = builder.show();
            // _cachedActivity stays set after dismissal. Since _alertDialog becomes null, the next
            // call still builds a new dialog.
            _cachedActivity = activity;
        }
    }
    
    /**
     * Closes the tracking prompt after was asked the permission to the user
     */
    public void dismissEnableUsageTrackerPrompt() {
        if ((_alertDialog != null)) {
            _alertDialog.dismiss();
            // Clearing the reference makes the next showEnableUsageTrackerPrompt build a fresh
            // dialog instead of reusing a dismissed one.
            _alertDialog = null;
        }
    }
    
    @SuppressWarnings("deprecation")
    public static String getTrackingIdentifier(){
        // Falls back to the Visitor marketing cloud id. The result is null when both are null.
        String id = Analytics.getTrackingIdentifier();
        if(id == null)
        {
            id = Visitor.getMarketingCloudId();
        }
        return id;
    }
    
    public String getDeviceId()
    {
        String id;
        // Preflight always uses ANDROID_ID. Otherwise the tracking identifier is preferred, with
        // ANDROID_ID as the fallback.
        if (MainApplication.isPreflight())
        {
            id = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        else
        {
            id = getTrackingIdentifier();
            if (id == null)
            {
                id = Settings.Secure.getString(MainApplication.getAppContext().getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            }
        }
        return id;
    }
    
    /**
     * Sets the push notification identifier(device token) in analytics for the user. 
     * This is used to do push notification marketing.
     *
     * @param pushIdentifier the push notification device token
     */
    public void setPushIdentifier(String pushIdentifier) {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.SET_PUSH_IDENTIFIER);
        event.pushIdentifier = pushIdentifier;        
        sendMessageToLibrary(event);
    }
    
    /**
     * Tracks an action with the given name. 
     * This is used when we need to track particular events happening in the app.
     *
     * @param actionName String name for the action     
     * @param metrics the Map of metrics for additional information
     */
    public void trackAction(String actionName, Map<String, Object>... metrics) {
        
        // data is null only when the varargs array itself is null. With no maps passed it is an
        // empty map.
        Map<String, Object> data = combineMetrics(metrics);
        
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.ACTION, actionName, data);        
        sendMessageToLibrary(event);
    }
    
    /**
     * Tracks a state with the given name. 
     * This is used when we need to track current state happening in the app.
     *
     * @param stateName String name of the state
     * @param pageName String name of the page
     * @param metrics the Map of metrics for additional information
     */
    public void trackState(String stateName, String pageName, Map<String, Object>... metrics) {
        
        Map<String, Object> data = combineMetrics(metrics);
        // The state name is stored under both "dps.state" and "dps.event".
        data.put("dps.state", stateName);
        data.put("dps.event", stateName);
        
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.STATE, stateName, data, pageName);        
        sendMessageToLibrary(event);
    }
    
    /**
     * Tracks a media event with the given name. 
     * This is used when we need to track any of the media events happening in the app.
     *
     * @param eventName String name representing event-type    
     * @param metrics the Map of metrics for additional information
     */
    public void trackMedia(String eventName, Map<String, Object>... metrics) {
        
        Map<String, Object> data = combineMetrics(metrics);
        
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.MEDIA, eventName, data);        
        sendMessageToLibrary(event);
    }
    
    public void trackApplicationLaunched(Context context) {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_LAUNCH);
        event.context = context;
        
        sendMessageToLibrary(event);
    }
    
    public void onActivityResume(Activity activity) {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_RESUME);
        event.activity = activity;
        
        sendMessageToLibrary(event);
    }
    
    public void onActivityPause() {
        AnalyticsEvent event = new AnalyticsEvent(AnalyticsEvent.EventType.APP_PAUSE);        
        
        sendMessageToLibrary(event);
    }
    
    /**
     * Tracks a url-clicked action with the given action name. 
     * This is used to be called whenever a url-clicked happens
     *
     * @param url URL of the clicked-link
     * @param urlDestination destination for the view of the URL
     * @param metrics the Map of metrics for additional information
     */
    public void trackURLClick(String url, UrlDestination urlDestination, Map<String, Object>... metrics) {
        
        Map<String, Object> data = 
                combineMetrics(metrics);
        
        // The default "dps.rich.type" is set only in this branch. Otherwise the type must come
        // from the caller's maps.
        if(data == null) {
            data = new ConcurrentHashMap<String, Object>();
            data.put("dps.rich.type", OverlayType.APPLICATION);
        }
        
        // ConcurrentHashMap rejects null values, so url and urlDestination must not be null.
        data.put("dps.rich.url", url);
        data.put("dps.rich.destination", urlDestination);                
        trackAction("URLClick", data);
    }
    
    private void sendMessageToLibrary(AnalyticsEvent pEvent) {
        
        // The handler is created once, under the lock, so concurrent first sends cannot create two
        // handlers.
        synchronized(_handlerLock) {
            if(!_isHandlerInitialized) {
                _analyticsHandler = new AnalyticsEventHandler(this);
                _isHandlerInitialized = true;
            }
        }
        
        // Network state and orientation are stamped when the event is queued, not when the handler
        // processes it.
        pEvent.addNetwork(_networkUtils.isOnline());
        pEvent.addOrientation(_deviceUtils.getCurrentOrientation());
        
        if(pEvent.eventData!=null)
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s, data:%s",
                    pEvent.type, pEvent.eventName, pEvent.eventData.toString());
        else
            DpsLog.d(DpsLogCategory.ANALYTICS, "Sending event to the library: eventType:%s, eventName:%s with No Data",
                    pEvent.type, pEvent.eventName);
        
        Message msg = new Message();
        msg.what = 1;
        // The handler gets the event back from msg.obj.
        msg.obj = pEvent;
        _analyticsHandler.sendMessage(msg);
    }
    /**
     * Merges the maps in order, and later maps overwrite earlier keys: ({a:1},{a:2}) gives {a:2}.
     * A null array returns null. A null map, key or value throws NullPointerException.
     */
    public static Map<String, Object> combineMetrics(Map<String, Object>... metrics){
        Map<String, Object> metricsData = null;
        
        if(metrics != null) {
            
            metricsData = new ConcurrentHashMap<String, Object>();            
            for(Map<String, Object> metric : metrics) {
                metricsData.putAll(metric);
            }
        }
        
        return metricsData;
    }
    
    /**
     * The enum itself is stored in the event data. toString supplies the label, for example
     * IN_APP_VIEWER gives "InAppViewer".
     */
    public enum UrlDestination {
        IN_APP_VIEWER("InAppViewer"),
        IN_DEVICE_BROWSER("InDeviceBrowser"),
        IN_WEB_VIEWER("InWebViewer");
        
        private String _destination;
        UrlDestination(String destination){
            _destination = destination;
        }
        @Override
        public String toString() {
            return _destination;
        }
    }
}
