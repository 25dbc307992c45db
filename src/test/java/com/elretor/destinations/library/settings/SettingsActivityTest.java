/*
 * Drives SettingsActivity and its SettingsFragment under Robolectric, either launched from the
 * drawer or built directly. Checks which preference rows appear, what tapping them does, and how
 * the storage location dialog shows and stores StorageUtils state. Each test runs against a
 * fixture that setUp starts on a temporary folder and tearDown stops. Rows are tapped through the
 * fragment's ListView by clickRow, and idle runs the posted work before results are checked.
 * Fields such as _deviceUtils, _analyticsTracker and _storageUtils are read from the fragment, so
 * assertions use the same instances the screen uses.
 */
package com.elretor.destinations.library.settings;

import static com.elretor.destinations.collectionview.StandInApp.clickDrawerRow;
import static com.elretor.destinations.collectionview.StandInApp.first;
import static com.elretor.destinations.collectionview.StandInApp.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.configuration.StandInFixture;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.StorageLocation;
import com.elretor.destinations.utils.StorageUtils;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings screen and acknowledgements from the drawer of the launcher activity, and the
 * storage location dialog from the settings screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * TemporaryFolder gives each test a new root that JUnit deletes afterwards, so fixture files
     * do not carry over between tests.
     */
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInFixture _standIn;

    @Before
    public void setUp() throws Exception {
        _standIn = StandInFixture.start(_folder.getRoot().toPath());
    }

    @After
    public void tearDown() {
        _standIn.stop();
    }

    @Test
    public void settingsFromTheDrawerShowTheAppsPreferencesAndTheAcknowledgements() throws Exception {
        CollectionActivity launcher = StandInFixture.launch();
        clickDrawerRow(launcher, R.string.menu_settings);
        // getNextStartedActivity returns the intent fired by the drawer click; its component names
        // the screen to build next.
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());

        // The activity is built from that same intent, so it starts as it would from the drawer.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        DeviceUtils deviceUtils = fragment._deviceUtils;
        // The version summary is compared with a fixed string, while the build summary is compared
        // with whatever DeviceUtils reports.
        assertEquals("1.0.0", pref(fragment, R.string.pref_version).getSummary());
        assertEquals(deviceUtils.getClientVersion(), pref(fragment, R.string.pref_build).getSummary());
        // None of these keys may have a preference on the screen: findPreference returns null for
        // each. The message built from getString names the key that failed.
        for (int key : new int[] {R.string.pref_storage_location, R.string.pref_metered_download, R.string.pref_service_endpoint,
                R.string.pref_publication_id, R.string.pref_privacy_policy, R.string.pref_push_notification}) {
            assertNull(settings.getString(key) + " is not shown", pref(fragment, key));
        }

        // The usage-tracking checkbox turns analytics off and on.
        AnalyticsTracker tracker = fragment._analyticsTracker;
        // The current opt-in state is read first, so the test works whichever way the tracker
        // starts. Two taps flip it and flip it back, leaving it as found.
        boolean optedIn = tracker.isOptedIn();
        assertEquals(optedIn, ((android.preference.CheckBoxPreference) pref(fragment, R.string.pref_track_usage)).isChecked());
        clickRow(fragment, R.string.pref_track_usage);
        assertEquals(!optedIn, tracker.isOptedIn());
        clickRow(fragment, R.string.pref_track_usage);
        assertEquals(optedIn, tracker.isOptedIn());

        clickRow(fragment, R.string.pref_acknowledgement);
        Intent acknowledgements = shadowOf(settings).getNextStartedActivity();
        assertEquals(AcknowledgementActivity.class.getName(), acknowledgements.getComponent().getClassName());
        AcknowledgementActivity shown = Robolectric.buildActivity(AcknowledgementActivity.class, acknowledgements).setup().get();
        String text = ((TextView) shown.findViewById(R.id.text_view)).getText().toString();
        // The acknowledgements must be rendered from markup: names such as ORMLite appear, but no
        // literal heading tags.
        assertTrue(text, text.startsWith("Acknowledgements") && text.contains("ORMLite"));
        assertFalse("shown as text, not markup", text.contains("<h3>"));
    }

    @Test
    public void aPrivacyPolicyUrlInTheSettingsAddsARowThatOpensIt() throws Exception {
        // Reflection reaches the private _settings map of the SettingsService in the application
        // graph. The URL is put there before the activity below is built.
        Field field = SettingsService.class.getDeclaredField("_settings");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> values = (Map<String, Object>) field.get(MainApplication.getApplication().getApplicationGraph().get(SettingsService.class));
        values.put("PrivacyPolicyUrl", "https://example.com/privacy");
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);

        clickRow(fragment, R.string.pref_privacy_policy);

        Intent browser = shadowOf(settings).getNextStartedActivity();
        // The row opens the URL with ACTION_VIEW and the URL as the intent data.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://example.com/privacy"), browser.getData());
    }

    @Test
    public void storageDialogListsTheLocationsAndStoresTheChoice() throws Exception {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SettingsFragment fragment = (SettingsFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        StorageUtils storage = fragment._storageUtils;
        // A card is chosen, then taken out: the media broadcast rebuilds the list, which keeps the
        // chosen card.
        storage.setSelectedLocationVolumeId("card-1");
        // The long literal keeps the product out of int arithmetic: 64 * 1024^3 is 2^36 bytes,
        // which would overflow an int.
        storage.setSelectedLocationCapacity(64L * 1024 * 1024 * 1024);
        // A removal broadcast for the card's path makes the app rebuild the location list; idle
        // lets the receiver run.
        MainApplication.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_REMOVED, Uri.parse("file:///storage/card-1")));
        idle();

        Field field = SettingsFragment.class.getDeclaredField("_storageLocationPreference");
        field.setAccessible(true);
        Preference storagePreference = (Preference) field.get(fragment);
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), storagePreference);
        // Two clicks in a row on the same row. The dialog fragment must still be found under its
        // tag afterwards.
        fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), storagePreference);
        StorageSelectorFragment selector = (StorageSelectorFragment) settings.getFragmentManager().findFragmentByTag("storageSelectorFragmentTag");
        assertNotNull(selector);
        Dialog dialog = selector.getDialog();
        ListView list = first(dialog.getWindow().getDecorView(), ListView.class);
        // The adapter fills asynchronously, so idle runs up to 200 times until the list has two
        // rows; the count assertion below fails if it never does.
        for (int i = 0; i < 200 && list.getAdapter().getCount() < 2; i++) {
            idle();
        }
        // A ListView creates child views only after measure and layout, so getChildAt would return
        // null without these calls; 600 by 1000 px leaves room for both rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 600, 1000);

        assertEquals(2, list.getAdapter().getCount());
        View internal = list.getChildAt(0);
        View card = list.getChildAt(1);
        assertTrue(((StorageLocation) list.getAdapter().getItem(0)).isInternal());
        assertEquals(settings.getString(R.string.storage_location_internal), ((TextView) internal.findViewById(R.id.text1)).getText().toString());
        // The card row shows "64" with the gigabytes unit, derived from the 64 * 1024^3 bytes
        // stored above.
        assertEquals(String.format(settings.getString(R.string.storage_location_external), "64", settings.getString(R.string.units_gigabytes)),
                ((TextView) card.findViewById(R.id.text1)).getText().toString());
        assertEquals(settings.getString(R.string.storage_location_removed), ((TextView) card.findViewById(R.id.text2)).getText().toString());
        // The removed card's row is disabled, yet its radio stays checked because it is still the
        // selected location.
        assertFalse("a missing card cannot be chosen", list.getAdapter().isEnabled(1));
        assertTrue(((RadioButton) card.findViewById(R.id.radio)).isChecked());
        assertFalse(((RadioButton) internal.findViewById(R.id.radio)).isChecked());

        // Choosing the internal row stores volume id "internal" with capacity 0 and closes the
        // dialog.
        list.performItemClick(internal, 0, 0);
        idle();
        assertEquals("internal", storage.getSelectedLocationVolumeId());
        assertEquals(0L, storage.getSelectedLocationCapacity());
        assertNull("the dialog is closed", settings.getFragmentManager().findFragmentByTag("storageSelectorFragmentTag"));

        // The next media broadcast rebuilds the list without the card, no longer chosen.
        MainApplication.getAppContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///storage/card-2")));
        idle();
        // Now that internal storage is selected, the rebuilt list drops the removed card and keeps
        // only the internal location.
        assertEquals(1, storage.getLocations().size());
        assertTrue(storage.getLocations().get(0).isInternal());
    }

    // --------------------------------------------------------------------------------------------

    private static Preference pref(SettingsFragment fragment, int key) {
        // findPreference takes the key string, so the resource id is resolved first; the result is
        // null when the screen has no such row.
        return fragment.findPreference(fragment.getString(key));
    }

    /**
     * Taps the row of the preference in the settings list.
     */
    private static void clickRow(SettingsFragment fragment, int key) throws InterruptedException {
        Preference preference = pref(fragment, key);
        ListView list = (ListView) fragment.getView().findViewById(android.R.id.list);
        // Rows are matched by identity against the adapter's items, so the position does not have
        // to be known in advance; AssertionError is thrown if no row holds the preference.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) == preference) {
                // A null view is passed; performItemClick still hands the position and id to the
                // list's click listener, and idle then runs whatever the click posted.
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("No row for " + preference);
    }
}
