/*
 * Keeps the endpoint map from the configuration service in memory and mirrors it into the
 * ConfigurationPrefs SharedPreferences file. getEndpoints serves the in-memory map and fills it on
 * first use through refreshEndpoints, which requests the viewer role, parses the reply with
 * ConfigurationParser and stores the result through setEndpoints. When the network fails,
 * getCachedEndpoints reloads the last saved map from preferences. The public fetching methods and
 * setEndpoints synchronize on the instance.
 */
package com.elretor.destinations.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.NameValuePair;
import com.elretor.destinations.utils.PerformanceLogger;
import com.elretor.destinations.utils.SharedPreferencesFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Downloads the endpoints from the configuration service and caches them.
 */
@Singleton
class ConfigurationService {
    
    /**
     * Volatile so that getCachedEndpoints, which is not synchronized, sees the reference most
     * recently stored by setEndpoints.
     */
    private volatile Map<String,String> _endpoints;
    
    @Inject
    ConfigurationParser _configParser;

    @Inject
    SharedPreferencesFactory _sharedPreferencesFactory;

    @Inject
    HttpUtils _httpUtils;
    
    @Inject
    public ConfigurationService() {
        _endpoints = new ConcurrentHashMap<String, String>();
    }
    
    /**
     * Gets the endpoints from the configuration service and caches them to the disk.
     * @param configServiceBaseUrl The configuration service url.
     * @return The endpoints.
     * @throws IOException 
     */
    public synchronized Map<String,String> getEndpoints(String configServiceBaseUrl) throws IOException {
        // The network is used only while nothing is in memory; later calls return the same map
        // until refreshEndpoints is called.
        if (_endpoints.isEmpty()) {
            try {
                refreshEndpoints(configServiceBaseUrl);
            } catch (IOException ex) {
                // A failed fetch is tolerated when the preference cache can fill the map; the
                // exception reaches the caller only if both sources are empty.
                if (getCachedEndpoints().isEmpty()) {
                    throw ex;
                }
            }
        }
        return _endpoints;
    }
    
    /**
     * Gets the cached endpoints.
     * @return The endpoints from the cache.
     */
    public Map<String, String> getCachedEndpoints() {
        // The map is filled in place rather than replaced, so the _endpoints reference stays the
        // same.
        Map<String, String> current = _endpoints;
        if (current.isEmpty()) {
            SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                    "ConfigurationPrefs", Context.MODE_PRIVATE);
        
            // Put the data from the preferences to the endpoints array.
            @SuppressWarnings("unchecked")
            Map<String, String> endpoints = (Map<String, String>) settings.getAll();
            // If the preferences are empty, nothing is added and the empty map is returned.
            if (endpoints != null && !endpoints.isEmpty()) {
                current.putAll(endpoints);
            }
        }
        return _endpoints;
    }
    
    /**
     * Refresh the cached endpoints.
     * @param configServiceBaseUrl The configuration service url.
     * @throws IOException
     */
    public synchronized void refreshEndpoints(String configServiceBaseUrl) throws IOException {
        ResponseBody responseBody = null;
        
        //Log External Request for Performance
        DpsLog.i(DpsLogCategory.PERFORMANCE,"Config Service Request");
        
        //if performance mode is turned on?
        if (MainApplication.isPerformance()) {
            PerformanceLogger.startTimeStamp("CONFIG_REQUEST", "Configuration request"+ PerformanceLogger.URL + configServiceBaseUrl);
        }
        
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        parameters.add(new NameValuePair("role", "viewer"));
        Request.Builder builder =  _httpUtils.createRequestBuilder().url(configServiceBaseUrl + "/" + 1 + "?" 
                + _httpUtils.encodeUrlParameters(parameters)).get();
        Request request = builder.build();
        // Blocking call, so this must run off the main thread.
        Response response =  _httpUtils.getHttpClient().newCall(request).execute();
       
        responseBody = response.body();
        
        //Log External Response for Performance
        DpsLog.i(DpsLogCategory.PERFORMANCE,"Config Service Response"); 
        
        //if performance mode is turned on?
        if (MainApplication.isPerformance()) {
            PerformanceLogger.endTimeStamp("CONFIG_REQUEST", "Configuration request"+ PerformanceLogger.URL + configServiceBaseUrl);
        }

        try {
            // For a non-2xx status, the body text becomes the IOException message, and the stored
            // endpoints stay as they were.
            if (!response.isSuccessful()) {
                throw new IOException(responseBody.string());
            }

            // The body is closed in finally whether parsing succeeds or throws.
            setEndpoints(_configParser.parseViewerRoles(responseBody.byteStream()));
        } finally {
            if (responseBody != null) {
                responseBody.close();
            }
        }
    }

    private synchronized void setEndpoints(final Map<String, String> endpoints) {        
        // An unchanged map returns early, so the preferences are not rewritten.
        if (endpoints != null && endpoints.equals(_endpoints)) {
            return;
        }
        
        // An empty parse result throws IllegalArgumentException, which is unchecked and is not
        // caught by the IOException handler in getEndpoints.
        if (endpoints == null || endpoints.isEmpty()) {
            throw new IllegalArgumentException("Endpoints shouldn't be null");
        }

        _endpoints = endpoints;

        SharedPreferences settings = _sharedPreferencesFactory.getSharedPreferences(
                "ConfigurationPrefs", Context.MODE_PRIVATE);
        // cache the endpoint
        SharedPreferences.Editor editor = settings.edit();        
        // Clearing first drops keys that the new response no longer contains.
        editor.clear();
        for (Map.Entry<String, String> entry : _endpoints.entrySet()) {
            editor.putString(entry.getKey(), entry.getValue());
        }
        // apply writes to disk asynchronously, while the in-memory map is already updated.
        editor.apply();
    }
}
