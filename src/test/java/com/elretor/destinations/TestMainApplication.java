package com.elretor.destinations;

import com.elretor.destinations.persistence.FreshDatabase;

/**
 * The app as it starts (robolectric.properties names it for every test), except that the database
 * statics left by an earlier test in the same Robolectric sandbox are reset first; otherwise the
 * new graph's database helper refuses to be created.
 */
public class TestMainApplication extends MainApplication {
    @Override
    public void onCreate() {
        try {
            FreshDatabase.reset();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
