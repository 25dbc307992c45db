package com.elretor.destinations.configuration;

import android.content.Context;

import com.google.common.base.Strings;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.model.enums.Marketplace;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.BackdoorUtils;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PreferencesService;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

import java.io.IOException;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * High level access to various configuration and external service specifications.
 */
@Singleton
public class SettingsService {
    private Map<String, Object> _settings;
    private LocalSettingsReader _localSettingsReader;
    private ConfigurationService _configurationService;
    private NetworkUtils _networkUtils;
    private BackgroundExecutor _backgroundExecutor;
    private HttpUtils _httpUtils;
    private PreferencesService _preferencesService;

    // Cached, nullable, values to avoid repeating the settings lookups
    private Boolean _isPreview = null, _isPushEnabled = null;

    /**
     * Runs on the background executor. It does nothing while offline, and it unregisters the
     * network handler only after a successful fetch. An IOException leaves the handler registered,
     * so the next network change retries.
     */
    private final Runnable _refreshEndpointsRunnable = new Runnable() {
        @Override
        public void run() {
            // as an initially non-blocking operation, its likely the network is not online yet.
            // as such, we check to see if we can connect, and if so, we attempt to retrieve
            // endpoint data. Once its been successfully retrieved, we no longer need to listen
            // for network status change.
            if (_networkUtils.isOnline()) {
                try {
                    _configurationService.getEndpoints(getConfigurationServiceUrl());
                    // no need to keep observing if we've already pulled endpoints.
                    _networkUtils.getNetworkChangedSignal().remove(_networkChangeHandler);
                } catch (IOException ioex) {
                    // if we fail to connect/retrieve data, we should try again next time the
                    // network status changes. Do nothing here.
                }

            }
        }
    };

    private Signal.Handler<PropertyChange<NetworkUtils>> _networkChangeHandler = new Signal.Handler<PropertyChange<NetworkUtils>>() {
        @Override
        public void onDispatch(PropertyChange<NetworkUtils> data) {
            // when the network status changes, we reattempt running the refresh operation
            _backgroundExecutor.execute(_refreshEndpointsRunnable);
        }
    };

    @Inject
    public SettingsService(LocalSettingsReader localSettingsReader,
                           BackgroundExecutor backgroundExecutor,
                           NetworkUtils networkUtils,
                           BackdoorUtils backdoorUtils,
                           ConfigurationService configurationService,
                           HttpUtils httpUtils,
                           PreferencesService preferencesService) {
        _localSettingsReader = localSettingsReader;
        _configurationService = configurationService;
        _networkUtils = networkUtils;
        _backgroundExecutor = backgroundExecutor;
        _httpUtils = httpUtils;
        _preferencesService = preferencesService;

        // Settings are read once here and never reread. This must come before the isPreview() call
        // below, which reads them.
        _settings = _localSettingsReader.getSettings();

        // attempt to update endpoints some time in the future once the network is online.
        // this should be a non-blocking operation, but if the network is online immediately,
        // that may not be the case.
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        // Runs once right away in case the network is already online. The handler is added first,
        // so a network change that arrives meanwhile also triggers a fetch.
        _backgroundExecutor.execute(_refreshEndpointsRunnable);

        // set the value of HTTPUtils just after reading the settings for use later
        _httpUtils.setIsPreview(isPreview());
    }

    /**
     * Retrieves a String with the given key from Settings
     */
    public String getString(String path) {
        // A missing key gives null. A value that is not a String throws ClassCastException.
        return (String) _settings.get(path);
    }


    public Integer getInteger(String path) {
        final String string = getString(path);
        // tryParse returns null for non-numeric or out-of-range text, e.g. "12x" or "99999999999".
        // Callers cannot tell a malformed value from a missing one.
        return string != null ? Ints.tryParse(string) : null;
    }

    public Long getLong(String path) {
        final String value = getString(path);
        return value != null ? Longs.tryParse(value) : null;
    }

    /**
     * Only "true" or "false" in any case are accepted. Values such as "yes" or "1" give null, not
     * false.
     */
    public Boolean getBoolean(String path) {
        final String value = getString(path);
        Boolean boolValue = null;
        if (value != null) {
            if ("true".equalsIgnoreCase(value)) {
                boolValue = true;
            }
            else if ("false".equalsIgnoreCase(value)) {
                boolValue = false;
            }
        }
        return boolValue;
    }

    /**
     * This may return null if there is no projectId defined in Settings. The caller should handle this case.
     * @return the projectId parsed from Settings or the preferences, if we are in preflight mode, or null, if none exists.
     */
    public String getProjectId() {
        return MainApplication.isPreflight() ? _preferencesService.getString("PreflightPublication") : getString("ProjectId");
    }

    /**
     * Retrieves the configuration service endpoint from Settings
     */
    public String getConfigurationServiceUrl() {
        return getString("Endpoints/ConfigurationService");
    }

    public String getDeliveryEndpoint() throws IOException {
        // Calls the configuration service, so it may block on the network and can throw
        // IOException. Preview mode reads "preview_edge" instead of "edge".
        return isPreview() ? (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("preview_edge") : (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("edge");
    }

    /**
     * Requires a previously warmed cache (e.g. instance of ConfigurationService)
     * @return the last retrieved delivery endpoint from the configuration service
     */
    public String getCachedDeliveryEndpoint() {
        // Reads only the cached endpoints and makes no network call, which is why
        // createDeliveryUrlOnUiThread uses it.
        return isPreview() ? (String) _configurationService.getCachedEndpoints().get("preview_edge") : (String) _configurationService.getCachedEndpoints().get("edge");
    }
    public String getEntitlementEndpoint() throws IOException {
        return (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("entitlement");
    }

    public String getLoggingEndpoint() throws IOException {
        return (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("logging");
    }

    public String getAuthEndpoint() throws IOException {
        return (String) _configurationService.getEndpoints(getConfigurationServiceUrl()).get("amas");
    }

    public boolean isProduction() {
        // A missing ConfigurationService URL throws NullPointerException here. Any URL without
        // "stage" or "jupiter" counts as production.
        final String lowercaseConfigUrl = getConfigurationServiceUrl().toLowerCase();
        return !(lowercaseConfigUrl.contains("stage") || lowercaseConfigUrl.contains("jupiter"));
    }

    public String getPublicationHref() {
        // For example: "/publication/abc?deviceSegment=tablet_android".
        return "/publication/" + getProjectId() + "?deviceSegment=" + getSegmentName();
    }

    public String createDeliveryUrl(String relativePath) throws IOException {
        if (relativePath==null || relativePath.isEmpty())
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        String deliveryEndpoint = getDeliveryEndpoint();
        if (deliveryEndpoint==null) throw new IllegalStateException("The app doesn't appear to have a delivery endpoint!");
        return deliveryEndpoint + relativePath;
    }

    public String createDeliveryUrlOnUiThread(String relativePath) {
        if (relativePath==null || relativePath.isEmpty())
            throw new IllegalArgumentException("Provided relative paths must be non-null and non-empty");
        String cachedDeliveryEndpoint = getCachedDeliveryEndpoint();
        if (cachedDeliveryEndpoint == null) {
            // no endpoint has been cached yet by the configuration service
            return null;
        }
        return cachedDeliveryEndpoint + relativePath;
    }

    /**
     * Handles new paths that are either:
     * A) Relative to the current path
     * B) Absolute to the delivery endpoint
     * C) Full Urls
     */
    public String createDeliveryUrl(String currentPath, String relativePath) throws IOException {
        if (!relativePath.contains(":")) {
            if (relativePath.startsWith("/")) {
                relativePath = createDeliveryUrl(relativePath);
            } else {
                final String prefix = currentPath.substring(0, currentPath.lastIndexOf("/") + 1);
                relativePath = prefix + relativePath;
            }
        }
        return relativePath;
    }

    public Marketplace getMarketplace() {
        Marketplace mp;
        try {
            // A missing value throws NullPointerException, which is caught and gives NONE. The
            // match is case-sensitive.
            if (getString("Marketplace").equals("GooglePlay")) {
                mp = Marketplace.GOOGLE;
            } else {
                mp = Marketplace.NONE;
            }
        } catch (Throwable t) {
            mp = Marketplace.NONE;
        }
        return mp;
    }

    public boolean isPreview() {
        // Computed once and then cached, since _isPreview is assigned only here. Preflight forces
        // true, and a missing or unparseable setting means false.
        if (_isPreview==null) {
            if (MainApplication.isPreflight()) {
                _isPreview = true;
            } else {
                _isPreview = getBoolean("ShowUnpublishedContent");
                if (_isPreview == null) {
                    _isPreview = false;
                }
            }
        }
        return _isPreview;
    }

    public boolean isPushEnabled() {
        if (_isPushEnabled==null) {
            Context appContext = MainApplication.getAppContext();

            Boolean isPushEnabledInDevSettings = getBoolean("PushEnabled");
            String senderId = appContext.getString(R.string.fcm_defaultSenderId);
            String googleAppID = appContext.getString(R.string.google_app_id);

            // Push needs PushEnabled to be explicitly true, plus a sender id and app id that are
            // neither empty nor the placeholder text. The result is cached after the first call.
            _isPushEnabled = isPushEnabledInDevSettings != null && isPushEnabledInDevSettings &&
                    !Strings.isNullOrEmpty(senderId) && !senderId.equals("PUT_FCM_SENDER_ID_HERE") &&
                    !Strings.isNullOrEmpty(googleAppID) && !googleAppID.equals("PUT_GOOGLE_APP_ID_HERE");
        }
        return _isPushEnabled;
    }

    public String getSegmentName() {
        // TODO hardcodedValue
        return MainApplication.isTablet() ? "tablet_android" : "phone_android";
    }
}
