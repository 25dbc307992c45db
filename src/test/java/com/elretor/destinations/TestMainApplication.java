package com.elretor.destinations;

import android.provider.Settings;

import com.elretor.destinations.persistence.FreshDatabase;

/**
 * The app as it starts (robolectric.properties names it for every test), except that the database
 * statics left by an earlier test in the same Robolectric sandbox are reset first; otherwise the
 * new graph's database helper refuses to be created. It also gives the device the ANDROID_ID that
 * every real device has and Robolectric leaves out.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        try {
            FreshDatabase.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        super.onCreate();
    }
}
