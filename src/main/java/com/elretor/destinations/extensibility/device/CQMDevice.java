/*
 * Cordova plugin whose only action, getDeviceInfo, replies with a JSON object whose class field is
 * Tablet or Phone according to MainApplication.isTablet(); any other action returns false without
 * invoking the callback.
 */
package com.elretor.destinations.extensibility.device;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.extensibility.CQMCordovaPlugin;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CQMDevice extends CQMCordovaPlugin {
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext)
                            throws JSONException {
        if("getDeviceInfo".equals(action)) {
            JSONObject json = new JSONObject();
            json.put("class", MainApplication.isTablet() ? "Tablet" : "Phone");
            callbackContext.success(json);
            return true;
        }

        return false;
    }
}
