/*
 * Cordova plugin that reports application details to web content. initialize first lets the base
 * class resolve the web view context and then injects _pushService from the application graph.
 * When a context exists, it also caches the current publication and this app's PackageInfo.
 * execute answers getApplicationInfo from those cached values, parks watchApplicationInfo
 * callbacks with a kept-alive empty result, and rejects every other action.
 */
package com.elretor.destinations.extensibility.application;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.extensibility.CQMCordovaPlugin;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.push.PushService;

import javax.inject.Inject;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMApplication extends CQMCordovaPlugin {
    /**
     * Assigned directly by CQMApplication$$InjectAdapter, so it must stay visible within the
     * package.
     */
    @Inject PushService _pushService;

    private PackageInfo _packageInfo = null;
    private Publication _publication = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView cordovaWebView) {
        super.initialize(cordova, cordovaWebView);

        MainApplication.getApplication()
                .getApplicationGraph().inject(this);

        // Without a context both cached fields stay null, which later makes getApplicationInfo
        // fall through to the unsupported branch.
        if(_dpsWebViewContext != null) {
            CollectionContext collectionContext = _dpsWebViewContext.getCollectionContext();
            Activity activity = collectionContext.getActivity();

            _publication = (Publication)collectionContext.getPublication().getCurrent();
            try {
                _packageInfo = activity.getPackageManager().getPackageInfo(
                        activity.getPackageName(), 0);
            } catch(PackageManager.NameNotFoundException e) {
                DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION,
                        "Failed to get package info.");
            }
        } else {
            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION, "_dpsWebViewContext is NULL.");
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // If package info failed to load, this branch is skipped and the call is logged and
        // rejected as an unsupported method, returning false.
        if("getApplicationInfo".equals(action) && (_packageInfo != null)) {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION,
                "getApplicationInfo is called");
            JSONObject json = new JSONObject();
            json.put("id", _packageInfo.applicationInfo.packageName);
            json.put("version", _packageInfo.versionName);
            json.put("runtimeVersion", MainApplication.getViewerVersion());
            // A missing publication reports both feature flags as false rather than failing.
            json.put("isSocialSharingEnabled", 
                    (_publication != null) && _publication.isSocialSharingEnabled());
            json.put("isAppSearchEnabled", 
                    (_publication != null) && _publication.isSearchEnabled());
            json.put("pushNotificationToken", _pushService.getFcmToken());
            callbackContext.success(json);
            return true;
        }else if("watchApplicationInfo".equals(action)) {
            DpsLog.v(DpsLogCategory.PLUGIN_APPLICATION,
                    "watchApplicationInfo is called");
            // NO_RESULT with keepCallback leaves the JavaScript callback registered, so later
            // results can still be sent on it; nothing is returned to the caller now.
            PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
            callbackContext.sendPluginResult(result);

        } else {
            DpsLog.e(DpsLogCategory.PLUGIN_APPLICATION,
                    "Unsupported method: %s", action);
            return false;
        }

        return true;
    }
}
