/*
 * Settings screen built on the platform preference framework. onCreate inflates the preference XML
 * and finds each row by its resource-string key. It removes rows depending on SettingsService
 * flags, wires the analytics and push checkboxes to their services, and fills the version and
 * build summaries. onStart applies the style divider once. refreshUi sets the storage-location
 * summary and enabled state; onActivityCreated and the storage-changed handler both call it.
 * Injection runs in the constructor, so every service is present before onCreate.
 */
package com.elretor.destinations.library.settings;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.widget.ListView;

import com.google.common.base.Strings;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeViewType;
import com.elretor.destinations.chrome.prefs.ChromeCheckBoxPreference;
import com.elretor.destinations.chrome.prefs.ChromeListPreference;
import com.elretor.destinations.chrome.prefs.ChromePreference;
import com.elretor.destinations.chrome.prefs.ChromePreferenceCategory;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.push.PushService;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.AlertUtils;
import com.elretor.destinations.utils.BackdoorUtils;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.FontUtils;
import com.elretor.destinations.utils.StorageLocation;
import com.elretor.destinations.utils.StorageUtils;

import java.io.File;
import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

/*
 * Fragment that shows and manages the application settings.
 */
public class SettingsFragment extends PreferenceFragment {

    /* Global Services */

    @Inject SettingsService _settingsService;
    /**
     * These are package-private so the generated inject adapter in this package can assign them.
     */
    @Inject StorageUtils _storageUtils;
    @Inject FileUtils _fileUtils;
    @Inject BackdoorUtils _backdoorUtils;
    @Inject AnalyticsTracker _analyticsTracker;
    @Inject DeviceUtils _deviceUtils;
    @Inject PushService _pushService;
    @Inject AlertUtils _alertUtils;
    @Inject ChromeCustomization _chromeCustomization;
    @Inject FontUtils _fontUtils;

    /* Fields */

    private PreferenceScreen _mainPreferenceScreen = null;
    private ChromePreferenceCategory _generalPreferenceGroup = null;
    private ChromeCheckBoxPreference _analyticsEnabledPreference = null;
    private ChromeCheckBoxPreference _pushEnabledPreference = null;
    private ChromeCheckBoxPreference _meteredDownloadPreference = null;
    private Preference _storageLocationPreference = null;
    private ChromePreference _privacyPolicyPreference = null;
    private ChromePreferenceCategory _aboutPreferenceGroup = null;
    private ChromePreference _versionPreference = null;
    private ChromePreference _buildPreference = null;
    /**
     * Passed to ListView.setDividerHeight, which takes pixels.
     */
    private int DIVIDER_HEIGHT = 2;
    private ChromePreference _acknowledgementPreference = null;
    private ChromeListPreference _configServiceListPreference = null;
    private ChromeListPreference _publicationIdListPreference = null;

    private AlertDialog _clearDataDialog = null;
    /**
     * On dispatch it reruns refreshUi. That method checks isAdded first, so a dispatch while the
     * fragment is detached changes nothing.
     */
    private final Signal.Handler<Void> _storageChangedHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(Void data) {
            refreshUi();
        }
    };

    /**
     * onStart runs each time the fragment becomes visible again. This flag limits the chrome
     * registration and the divider styling to the first onStart of this instance.
     */
    private boolean _alreadyCustomized = false;

    /* Constructors */

    @SuppressWarnings("deprecation")
    public SettingsFragment() {
        // Setup dependency injection.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /* Fragment Overrides*/

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every findPreference call below depends on this inflated hierarchy. Without it they
        // return null, and the later calls on those preferences throw.
        addPreferencesFromResource(R.xml.preferences);

        // Backdoor configuration.
        _backdoorUtils.loadBackdoorFile();
        // Keys come from string resources and must equal the keys in the preferences XML. The
        // casts assume the XML declares these rows with the matching Chrome preference types;
        // otherwise a ClassCastException is thrown.
        _mainPreferenceScreen = (PreferenceScreen) findPreference(getResources().getString(R.string.pref_screen_main));

        //General section.
        _generalPreferenceGroup = (ChromePreferenceCategory)
            findPreference(getResources().getString(R.string.pref_category_general));
        _meteredDownloadPreference = (ChromeCheckBoxPreference) findPreference(getResources().getString(R.string.pref_metered_download));
        _analyticsEnabledPreference = (ChromeCheckBoxPreference)
            findPreference(getResources().getString(R.string.pref_track_usage));
        _pushEnabledPreference = (ChromeCheckBoxPreference)
            findPreference(getResources().getString(R.string.pref_push_notification));
        _storageLocationPreference = findPreference(getResources().getString(R.string.pref_storage_location));
        _privacyPolicyPreference = (ChromePreference)
            findPreference(getResources().getString(R.string.pref_privacy_policy));
        _acknowledgementPreference = (ChromePreference)
                findPreference(getResources().getString(R.string.pref_acknowledgement));

        //About section.
        _aboutPreferenceGroup =
            (ChromePreferenceCategory) findPreference(getResources().getString(R.string.pref_category_about));
        _versionPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_version));
        _buildPreference = (ChromePreference) findPreference(getResources().getString(R.string.pref_build));

        // Setup the privacy policy link.
        if (Strings.isNullOrEmpty(_settingsService.getString("PrivacyPolicyUrl"))) {
            // The privacy row is removed when the URL setting is null or empty; otherwise it gets
            // a click listener.
            _generalPreferenceGroup.removePreference(_privacyPolicyPreference);
        }
        else {
            _privacyPolicyPreference.setOnPreferenceClickListener(
                new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                    // The URL is read again at click time rather than kept from onCreate. The
                    // click is tracked as an in-device browser visit before the view intent
                    // starts. Returning true marks the click as handled.
                    Uri privacyPolicyUri = Uri.parse(
                            _settingsService.getString("PrivacyPolicyUrl"));
                    Intent intent = new Intent(Intent.ACTION_VIEW, privacyPolicyUri);
                    _analyticsTracker.trackURLClick(privacyPolicyUri.toString(),
                            AnalyticsTracker.UrlDestination.IN_DEVICE_BROWSER, null);
                    startActivity(intent);
                    return true;
                }
            });
        }

        _acknowledgementPreference.setOnPreferenceClickListener(
            new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent acknowledgementIntent = new Intent(getActivity(), AcknowledgementActivity.class);
                    startActivity(acknowledgementIntent);
                    return true;
                }
            });

        // Initialize analytics opt-in.
        if (_settingsService.isPreview()) {
            // In preview mode the analytics opt-in row is removed. Otherwise the checkbox starts
            // from the tracker's current opt-in state.
            _generalPreferenceGroup.removePreference(_analyticsEnabledPreference);
        }
        else {
            _analyticsEnabledPreference.setChecked(_analyticsTracker.isOptedIn());
            _analyticsEnabledPreference.setOnPreferenceChangeListener(
                new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object newValue) {
                        // Only Boolean values reach the tracker. Returning true lets the checkbox
                        // keep the new value either way.
                        if (newValue instanceof Boolean) {
                            _analyticsTracker.setPrivacyStatus(((Boolean)newValue).booleanValue());
                        }
                        return true;
                    }
                });
        }

        // Initialize push opt-in.
        if (_settingsService.isPreview() || !_settingsService.isPushEnabled()) {
            // The push row stays only when the app is not in preview mode and push is enabled. For
            // example, preview mode removes it even if push is enabled.
            _generalPreferenceGroup.removePreference(_pushEnabledPreference);
        }
        else {
            _pushEnabledPreference.setChecked(_pushService.isUserOptedIn());
            _pushEnabledPreference.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object newValue) {
                            if (newValue instanceof Boolean) {
                                _pushService.setUserPushOptIn(((Boolean) newValue).booleanValue());
                            }
                            return true;
                        }
                    });
        }

        // Storage Location.
        _generalPreferenceGroup.removePreference(_storageLocationPreference);

        // Metered download.
        _generalPreferenceGroup.removePreference(_meteredDownloadPreference);

        // Initialize about section.
        String publicationId = _deviceUtils.getMarketingVersion();
        // The marketing version becomes the Version row summary and the client version becomes the
        // Build row summary; the local named publicationId holds the marketing version.
        String applicationVersion = _deviceUtils.getClientVersion();
        _versionPreference.setSummary(publicationId);
        _buildPreference.setSummary(applicationVersion);

        // Setup config service endpoint and publication id lists.
        _configServiceListPreference = (ChromeListPreference) findPreference(
                getResources().getString(R.string.pref_service_endpoint));
        _publicationIdListPreference = (ChromeListPreference) findPreference(
                getResources().getString(R.string.pref_publication_id));

        // Remove these from the general section.
        _generalPreferenceGroup.removePreference(_configServiceListPreference);
        // Both lists are looked up and then taken out of the general group. They are still passed
        // to registerViews below.
        _generalPreferenceGroup.removePreference(_publicationIdListPreference);

        // Remove generalPreferenceGroup if it has no children.
        if (_generalPreferenceGroup.getPreferenceCount() == 0) {
            // If the removals above left the general category with no rows, the whole category is
            // removed, so no empty header is shown.
            _mainPreferenceScreen.removePreference(_generalPreferenceGroup);
        }

        // Both the kept and the removed preferences, along with both categories, are registered
        // under the SETTINGS view type.
        _chromeCustomization.registerViews(
                ChromeViewType.SETTINGS,
                _privacyPolicyPreference,
                _acknowledgementPreference,
                _versionPreference,
                _buildPreference,
                _meteredDownloadPreference,
                _analyticsEnabledPreference,
                _pushEnabledPreference,
                _configServiceListPreference,
                _publicationIdListPreference,
                _generalPreferenceGroup,
                _aboutPreferenceGroup
                );
    }

    @Override
    public void onStart() {
        super.onStart();

        if (!_alreadyCustomized) {
            // By onStart the fragment's view has been created, so getView returns the inflated
            // preference layout here.
            _chromeCustomization.registerGenericView(ChromeViewType.SETTINGS, getView());

            ChromeStyleDescriptor styleDescriptor =
                    _chromeCustomization.getStyleDescriptorFor(ChromeViewType.SETTINGS);
            // The divider is restyled only when a descriptor exists and it defines a primary
            // color.
            if (styleDescriptor != null && styleDescriptor.primaryColor != null) {
                ListView preferenceList = (ListView) getView().findViewById(android.R.id.list);
                preferenceList.setDivider(new ColorDrawable(styleDescriptor.primaryColor));
                // This must come after setDivider, because setDivider resets the list's divider
                // height from the new drawable.
                preferenceList.setDividerHeight(DIVIDER_HEIGHT);
                preferenceList.setFooterDividersEnabled(true);
            }

            // The flag is set even when no style was applied, so the descriptor lookup also
            // happens only once.
            _alreadyCustomized = true;
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Called here because the fragment is attached by now, so the isAdded guard in refreshUi
        // passes and resources are available.
        refreshUi();
    }

    /* PreferenceFragment Overrides */

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
        boolean handled = false;

        // Handle storage location preference case.
        if (preference == _storageLocationPreference) {
            // The tag lookup stops repeated taps from stacking several selector dialogs.
            // executePendingTransactions commits the show at once, so a quick second tap already
            // finds the tag.
            if (getFragmentManager().findFragmentByTag("storageSelectorFragmentTag") == null) {
                StorageSelectorFragment fragment = new StorageSelectorFragment();
                fragment.show(getFragmentManager(), "storageSelectorFragmentTag");
                getFragmentManager().executePendingTransactions();
            }
            // The method returns false in every case, so the framework carries on with its default
            // handling of the click.
            handled  = false;
        }

        return handled;
    }

    /* Misc Methods */

    private void refreshUi() { // Update the UI to reflect the current storage location.
        // The guard skips the update when the fragment is not attached, for example when a
        // storage-change dispatch arrives after it was removed, since getResources needs an
        // attached fragment.
        if (isAdded()) {
            StorageLocation selectedLocation = _storageUtils.getLocation(_storageUtils.getSelectedLocationVolumeId());
            // If the selected volume id resolves to no location, the summary and the enabled state
            // are left unchanged.
            if (selectedLocation != null) {
                if (selectedLocation.isInternal()) {
                    _storageLocationPreference.setSummary(R.string.storage_location_description_internal);
                } else if (selectedLocation.canWrite()) {
                    // getReadableFileSize returns a pair. Its first and second parts fill the two
                    // placeholders of the external-storage format string, and it is called twice
                    // with the same total.
                    _storageLocationPreference.setSummary(
                            String.format(
                            getResources().getString(R.string.storage_location_external),
                                    _fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).first,
                                    _fileUtils.getReadableFileSize(selectedLocation.getTotalBytes()).second));
                }
                else {
                    _storageLocationPreference.setSummary(R.string.storage_location_description_removed);
                }

                // Null entries are removed before counting. For example, with the internal
                // location selected and every returned directory null, the list ends up empty and
                // the row is disabled. With a non-internal location selected the row stays enabled
                // even if the list is empty. removeAll needs the returned list to be mutable.
                List<File> viableDirs = _storageUtils.getExternalStorageDirs(null);
                viableDirs.removeAll(Collections.singleton(null));
                _storageLocationPreference.setEnabled(viableDirs.size() > 0 || !selectedLocation.isInternal());
            }
        }
    }

}
