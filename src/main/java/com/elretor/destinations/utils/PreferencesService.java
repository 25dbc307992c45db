/*
 * Wraps the app's default SharedPreferences, which it fetches lazily through the injected factory
 * on first use and then caches. Keys are passed either as strings or as string resource IDs
 * resolved through the application context; the three constants are such IDs. The boxed getters
 * return null for absent keys, so callers can tell an unset key from false.
 */
package com.elretor.destinations.utils;

import android.content.SharedPreferences;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PreferencesService
{
    public static final int ANALYTICS_USAGE_TRACKING_STATUS = R.string.pref_track_usage;
    public static final int PUSH_ENABLED_STATUS             = R.string.pref_push_notification;
    public static final int METERED_DOWNLOAD_STATUS         = R.string.pref_metered_download;

    private SharedPreferences        _sharedPreferences        = null;
    private SharedPreferencesFactory _sharedPreferencesFactory = null;

    @Inject
    public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory)
    {
        _sharedPreferencesFactory = sharedPreferencesFactory;
    }

    public SharedPreferences getSharedPreferences() 
    {
        // The first call asks the factory, and later calls reuse the same instance.
        if (_sharedPreferences == null)
        {
            _sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
        }
        return _sharedPreferences;
    }

    public void setString(String preferenceName, String preferenceValue)
    {
        // apply updates the in-memory values at once and persists them asynchronously, so an
        // immediate read sees the new value.
        getSharedPreferences().edit().putString(preferenceName, preferenceValue).apply();
    }

    public void setBoolean(int intPreferenceValue, boolean preferenceValue)
    {
        String preferenceName = MainApplication.getAppContext().getString(intPreferenceValue);
        setBoolean(preferenceName, preferenceValue);
    }

    public void setBoolean(String preferenceName, boolean preferenceValue)
    {
        getSharedPreferences().edit().putBoolean(preferenceName, preferenceValue).apply();
    }

    public String getString(String preferenceName)
    {
        // The contains check makes an absent key return null.
        if (getSharedPreferences().contains(preferenceName))
        {
            return getSharedPreferences().getString(preferenceName, null);
        }
        return null;
    }

    public Boolean getBoolean(int intPreferenceValue)
    {
        String preferenceName = MainApplication.getAppContext().getString(intPreferenceValue);
        return getBoolean(preferenceName);
    }

    public Boolean getBoolean(String preferenceName)
    {
        if (getSharedPreferences().contains(preferenceName))
        {
            // Reached only for present keys, so the false default is never returned for a missing
            // key.
            return getSharedPreferences().getBoolean(preferenceName, false);
        }
        return null;
    }

    /**
     * Does no presence check: a missing key yields defaultValue instead of null.
     */
    public boolean getBoolean(String preferenceName, boolean defaultValue)
    {
        return getSharedPreferences().getBoolean(preferenceName, defaultValue);
    }
}
