/*
 * An injectable singleton that fetches SharedPreferences through MainApplication.getAppContext(),
 * either by name and mode or as the default preferences; PreferencesService uses the default form.
 * That context must exist before either method is called.
 */
package com.elretor.destinations.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elretor.destinations.MainApplication;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class SharedPreferencesFactory
{
    @Inject
    public SharedPreferencesFactory()
    {
    }
    
    /* returns the named SharedPreferences of the application */
    public SharedPreferences getSharedPreferences(String name, int mode)
    {
        return MainApplication.getAppContext().getSharedPreferences(name, mode);
    }
    
    /* for retrieving default shared preferences */
    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager()
    {
        // Returns the app-wide default preferences file that PreferenceManager manages.
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }
    
}
