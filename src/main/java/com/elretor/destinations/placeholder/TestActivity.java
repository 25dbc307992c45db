/*
 * Lays out the developer test screen and puts the test settings list above the download tester.
 * The vertical root holds two FrameLayout containers with fixed ids. The fragments are added into
 * them only on first creation, so each appears once.
 */
package com.elretor.destinations.placeholder;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.elretor.destinations.R;
import com.elretor.destinations.utils.DpsActivity;

/**
 * Developer test screen: the test settings list above the download task tester.
 */
public class TestActivity extends DpsActivity {

    private static final String SETTINGS_TAG = "test_settings_fragment";
    private static final String DOWNLOAD_TAG = "test_download_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        FrameLayout settingsContainer = new FrameLayout(this);
        settingsContainer.setId(R.id.test_settings_container);
        // A height of 0 with weight 1 lets the settings container take whatever height the
        // download container leaves below it.
        root.addView(settingsContainer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));

        FrameLayout downloadContainer = new FrameLayout(this);
        // The fragment transaction and its restore find this container by this id, so it must
        // differ from the settings container's.
        downloadContainer.setId(R.id.test_download_container);
        root.addView(downloadContainer, new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        setContentView(root);

        // After re-creation the fragment manager restores both fragments into the same ids.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction()
                    .add(R.id.test_settings_container, new TestSettingsFragment(), SETTINGS_TAG)
                    .add(R.id.test_download_container, new TestDpsDownloadTaskFragment(), DOWNLOAD_TAG)
                    .commit();
        }
    }
}
