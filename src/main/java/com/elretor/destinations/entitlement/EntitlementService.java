/*
 * Talks to the entitlement server over OkHttp and keeps its answers in memory for the rest of the
 * app. Every request goes through get or post, whose URL is built by createUrl, and each answer is
 * read with Jackson by a parse method for that response type. Every path that changes the sign-in
 * ends in setAuthToken, which stores the token in the preferences, followed by
 * onAuthenticationChanged, which refreshes or drops the entitlements and dispatches on the changed
 * signal. Entitlements sit in two maps guarded by _entitlementLock and are loaded lazily from the
 * database. Project info and preview state are volatile references that are replaced whole.
 */
package com.elretor.destinations.entitlement;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.analytics.AnalyticsTracker;
import com.elretor.destinations.auth.AuthenticationProvider;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.model.enums.AccessState;
import com.elretor.destinations.model.factory.EntityFactory;
import com.elretor.destinations.purchasing.Receipt;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;
import com.elretor.destinations.utils.DeviceUtils;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.NameValuePair;
import com.elretor.destinations.utils.PreferencesService;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Client of the entitlement service, whose base URL is the "entitlement" endpoint of the
 * configuration service. It holds the project access ticket, the user's sign-in, the entitlements
 * of products, offers, and the article preview (metering) state. Every grant of access comes from
 * the server: entitlements are only stored as the server returns them, and receipts are only sent
 * to the server for checking.
 *
 * Calls that reach the network block, so they must not run on the UI thread. The getters answer
 * from what is held in memory.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {

    /**
     * Header names of the entitlement (or project) ticket sent with metadata requests.
     */
    public static final String TICKET_HEADER = "x-dps-access-ticket";
    public static final String SIGNING_KEY_ID_HEADER = "x-dps-signing-key-id";
    public static final String SIGNATURE_HEADER = "x-dps-signature";

    /**
     * Sent as the Accept header on every request and as the content type of every POST body.
     */
    private static final MediaType CONTENT_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * Preference key holding the token between launches; an empty stored value reads as signed
     * out.
     */
    private static final String AUTH_TOKEN_PREFERENCE = "EntitlementAuthToken";

    /**
     * Supplies the request builder, the HTTP client and the query encoding used by get, post and
     * createUrl.
     */
    @Inject
    HttpUtils _httpUtils;
    /**
     * Gives the configured project id and the entitlement endpoint; an empty endpoint makes every
     * request fail with IOException.
     */
    @Inject
    SettingsService _settingsService;
    /**
     * Gives the app id and marketing version added to every request URL.
     */
    @Inject
    DeviceUtils _deviceUtils;
    /**
     * Only the device id is used, sent as the uuid parameter.
     */
    @Inject
    AnalyticsTracker _analyticsTracker;
    /**
     * Stores the sign-in token under AUTH_TOKEN_PREFERENCE.
     */
    @Inject
    PreferencesService _preferencesService;
    /**
     * Creates the parsers and generators for every request and response body.
     */
    @Inject
    JsonFactory _jsonFactory;
    /**
     * Builds entitlements from server descriptors, and the non-entitlement objects for denied
     * products.
     */
    @Inject
    EntityFactory _entityFactory;
    /**
     * Used only when the project names a direct entitlement URL.
     */
    @Inject
    DirectEntitlementService _directEntitlementService;

    /**
     * Dispatches changes of isAuthenticated, isAuthenticationEnabled and the token itself.
     */
    private final SignalFactory.SignalImpl<PropertyChange<AuthenticationProvider>> _changedSignal;
    /**
     * Carries only the product ids that a refresh newly granted or turned from expired to valid.
     */
    private final SignalFactory.SignalImpl<List<String>> _entitlementsChangedSignal;
    /**
     * Dispatches true when a counted preview leaves none remaining.
     */
    private final SignalFactory.SignalImpl<Boolean> _previewsDepletedSignal;

    /**
     * What the server said about the project; null until the first successful refreshProjectInfo.
     */
    private volatile ProjectInfo _projectInfo = null;

    /**
     * Set only by preflight, which switches between projects. Null means the configured project.
     */
    private volatile String _projectId = null;

    /**
     * The signed-in user's token. It is read from the preferences on first use, so a sign-in
     * lasts across launches until the server rejects it or the user signs out.
     */
    private final Object _authLock = new Object();
    /**
     * _authTokenLoaded tells "not yet read" apart from "read and empty", so the preferences are
     * read only once; both fields are touched only under _authLock.
     */
    private String _authToken = null;
    private boolean _authTokenLoaded = false;

    /**
     * Entitlements by product id, as the server granted them, loaded from the database on first
     * use. Non-entitlements record products the server did not grant; they live only in memory.
     */
    private final Object _entitlementLock = new Object();
    private final Map<String, Entitlement> _entitlements = new HashMap<String, Entitlement>();
    /**
     * Kept only in memory, so after a restart every denied product counts as unknown until it is
     * refreshed.
     */
    private final Map<String, Entitlement> _nonEntitlements = new HashMap<String, Entitlement>();
    /**
     * Set before the query runs, so a failed database load is not retried.
     */
    private boolean _entitlementsLoaded = false;
    /**
     * Returned for an empty product list; created once and then shared.
     */
    private Entitlement _emptyNonEntitlement = null;

    /**
     * Offers by content element id, kept until they are refreshed.
     */
    private final Map<String, List<Offer>> _offers = new HashMap<String, List<Offer>>();

    /**
     * The article preview state the server last reported; null while unknown.
     */
    private volatile ArticlePreviewResponse _previewState = null;

    /**
     * The metering period in which the toast was last shown, so it shows once per period.
     */
    private Long _meteringToastPeriod = null;

    /**
     * The part of the project information that the app uses.
     */
    private static class ProjectInfo {
        /**
         * Set only when the response held the ticket, the signature and the signing key id.
         */
        ProjectAccessTicket accessTicket = null;
        boolean authenticationRequired = false;
        boolean authenticationEnabled = false;
        boolean authenticationUsingWebView = false;
        String webAuthenticationUrl = null;
        String directEntitlementUrl = null;
        String forgotPasswordUrl = null;
        String createAccountUrl = null;
        /**
         * Null means the server said nothing about the sign-in, and refreshProjectInfo then leaves
         * the token alone.
         */
        Boolean isAuthenticated = null;
        /**
         * Adopted only when isAuthenticated is true.
         */
        String authToken = null;
        /**
         * Replaces the held preview state when present; when absent, the previous state is kept.
         */
        ArticlePreviewResponse articlePreview = null;
    }

    /**
     * The signals are created here because the injected fields are set only after the constructor
     * returns.
     */
    @Inject
    public EntitlementService(SignalFactory signalFactory) {
        _changedSignal = signalFactory.createSignal();
        _entitlementsChangedSignal = signalFactory.createSignal();
        _previewsDepletedSignal = signalFactory.createSignal();
    }

    // ============================================================================================
    // AuthenticationProvider
    // --------------------------------------------------------------------------------------------

    /**
     * Signs in with a user name and password, or with a token when one is given. A direct
     * entitlement server named by the project is used when there is one. Bad credentials throw an
     * EntitlementException with INVALID_CREDENTIALS; failures that may pass are thrown as temporary
     * EntitlementExceptions.
     *
     * @return true once signed in
     */
    @Override
    public boolean authenticate(String id, String password, String token) throws Exception {
        // A token takes precedence; the id and password are then ignored.
        if (!Strings.isNullOrEmpty(token)) {
            authenticateWithToken(token);
            return isAuthenticated();
        }
        if (Strings.isNullOrEmpty(id) || Strings.isNullOrEmpty(password)) {
            // Missing credentials fail before any network call.
            throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Missing user name or password");
        }

        String newToken;
        try {
            // Project info is fetched first only when none is held, so that a direct entitlement
            // URL is known; an IOException from that fetch is reported like a sign-in network
            // failure.
            ProjectInfo info = _projectInfo;
            if (info == null) {
                refreshProjectInfo();
                info = _projectInfo;
            }
            if (info != null && !Strings.isNullOrEmpty(info.directEntitlementUrl)) {
                newToken = signInWithDirectEntitlement(info.directEntitlementUrl, id, password);
            } else {
                newToken = signInWithCredentials(id, password);
            }
        } catch (IOException e) {
            // The trailing true marks the exception as temporary; EntitlementExceptions from the
            // sign-in helpers pass through unchanged.
            EntitlementException entitlementException = new EntitlementException(ViewerExceptionCode.NETWORK_UNAVAILABLE, "Sign in failed: " + e.getMessage(), true);
            entitlementException.initCause(e);
            throw entitlementException;
        }

        // The old token is read before it is replaced, so onAuthenticationChanged can tell a new
        // sign-in from a token change.
        String oldToken = getAuthToken();
        setAuthToken(newToken);
        onAuthenticationChanged(oldToken, newToken);
        DpsLog.i(DpsLogCategory.AUTHENTICATION, "Signed in");
        return isAuthenticated();
    }

    /**
     * Signs out: the server is told (when it can be reached), and the token and every entitlement
     * held for the user are dropped.
     */
    @Override
    public void logout() {
        String oldToken = getAuthToken();
        // The server is told only while a token is held, because the token travels in the URL. A
        // failure is only logged and never prevents the local sign-out.
        if (oldToken != null) {
            try {
                Response response = post("/signOut", createJson(new LinkedHashMap<String, Object>()));
                try {
                    if (!response.isSuccessful()) {
                        DpsLog.w(DpsLogCategory.AUTHENTICATION, "Sign out answered with code %d", response.code());
                    }
                } finally {
                    response.close();
                }
            } catch (IOException e) {
                DpsLog.w(DpsLogCategory.AUTHENTICATION, e, "Sign out could not reach the entitlement server");
            }
        }
        // Local state is cleared even when the server call failed.
        setAuthToken(null);
        onAuthenticationChanged(oldToken, null);
        DpsLog.i(DpsLogCategory.AUTHENTICATION, "Signed out");
    }

    @Override
    public boolean isAuthenticated() {
        // Depends only on the held token; the server is not asked.
        return getAuthToken() != null;
    }

    @Override
    public boolean isAuthenticationEnabled() {
        // False until project info has been fetched.
        ProjectInfo info = _projectInfo;
        return info != null && info.authenticationEnabled;
    }

    @Override
    public boolean isAuthenticationUsingWebView() {
        ProjectInfo info = _projectInfo;
        return info != null && info.authenticationUsingWebView;
    }

    @Override
    public Signal<PropertyChange<AuthenticationProvider>> getChangedSignal() {
        return _changedSignal;
    }

    // ============================================================================================
    // Tokens
    // --------------------------------------------------------------------------------------------

    /**
     * Signs in with a token that the page scripts obtained. The server must accept it.
     *
     * @throws EntitlementException UNAUTHORIZED when the server rejects the token, BAD_RESPONSE
     *                              for any other failed answer
     */
    public void authenticateWithToken(String token) throws IOException, EntitlementException {
        // exchangeToken may answer with the same token; an unchanged token makes
        // onAuthenticationChanged do nothing.
        String newToken = exchangeToken(token);
        String oldToken = getAuthToken();
        setAuthToken(newToken);
        onAuthenticationChanged(oldToken, newToken);
    }

    /**
     * Asks the server for a fresh token for the signed-in user. A token the server rejects signs
     * the user out.
     */
    public void refreshAuthToken() throws IOException {
        String oldToken = getAuthToken();
        // Nothing to refresh when signed out; no request is made.
        if (oldToken == null) {
            return;
        }
        String newToken;
        try {
            newToken = exchangeToken(oldToken);
        } catch (EntitlementException e) {
            // Only UNAUTHORIZED signs out; BAD_RESPONSE leaves the token as it was and is rethrown
            // as IOException.
            if (e.getErrorCode() != ViewerExceptionCode.UNAUTHORIZED) {
                throw new IOException(e.getMessage(), e);
            }
            DpsLog.w(DpsLogCategory.AUTHENTICATION, "The server rejected the sign-in token");
            // A null token makes onAuthenticationChanged drop every entitlement and dispatch
            // isAuthenticated false.
            newToken = null;
        }
        setAuthToken(newToken);
        onAuthenticationChanged(oldToken, newToken);
    }

    public String getAssociatedToken() {
        return getAuthToken();
    }

    // ============================================================================================
    // Project
    // --------------------------------------------------------------------------------------------

    /**
     * Fetches the project information: access ticket, sign-in settings and preview state. A
     * server that reports a web sign-in for this device hands over its token here; one that
     * reports the sent token as no longer signed in ends the sign-in.
     */
    public void refreshProjectInfo() throws IOException {
        // The preflight id wins over the configured one.
        String projectId = getProjectId();
        if (Strings.isNullOrEmpty(projectId)) {
            throw new IOException("No project id");
        }
        ProjectInfo info;
        // The id is URL-encoded before it becomes a path segment.
        Response response = get("/projects/" + urlEncode(projectId), new ArrayList<NameValuePair>());
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Project info request failed with code " + response.code());
            }
            // A parse failure propagates as IOException after the finally block has closed the
            // response.
            info = parseProjectInfo(response.body().byteStream());
        } finally {
            response.close();
        }

        if (!projectId.equals(getProjectId())) {
            // The project was switched while this request ran; its answer no longer applies.
            return;
        }

        ProjectInfo oldInfo = _projectInfo;
        // Replaced as one object, so readers of the volatile reference see either all of the old
        // info or all of the new.
        _projectInfo = info;
        // A response without articlePreview keeps the preview state already held.
        if (info.articlePreview != null) {
            _previewState = info.articlePreview;
        }

        // Having no info before counts as disabled, so the first fetch dispatches only when
        // sign-in is enabled.
        boolean wasEnabled = oldInfo != null && oldInfo.authenticationEnabled;
        if (wasEnabled != info.authenticationEnabled) {
            _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticationEnabled", wasEnabled, info.authenticationEnabled, null));
        }

        String oldToken = getAuthToken();
        String newToken = oldToken;
        // Worked cases: isAuthenticated true with a token adopts that token; true with an empty
        // token keeps the old one; false signs out; absent or null leaves the token alone.
        if (info.isAuthenticated != null) {
            if (info.isAuthenticated && !Strings.isNullOrEmpty(info.authToken)) {
                newToken = info.authToken;
            } else if (!info.isAuthenticated) {
                newToken = null;
            }
        }
        // Objects.equal accepts null on either side; an unchanged token causes no write and no
        // signal.
        if (!Objects.equal(oldToken, newToken)) {
            setAuthToken(newToken);
            onAuthenticationChanged(oldToken, newToken);
        }
    }

    /**
     * @return the project ticket from the last project info, or null if none is held
     */
    public ProjectAccessTicket getProjectAccessTicket() {
        ProjectInfo info = _projectInfo;
        return info == null ? null : info.accessTicket;
    }

    public boolean isAuthenticationRequired() {
        ProjectInfo info = _projectInfo;
        return info != null && info.authenticationRequired;
    }

    /**
     * Switches to another project (preflight). What was known of the old project is dropped.
     */
    public void setProjectId(String projectId) {
        // Setting the same non-null id does nothing; setting null always resets, even when the id
        // is already null.
        if (projectId != null && projectId.equals(_projectId)) {
            return;
        }
        _projectId = projectId;
        // The ticket and sign-in settings are gone until refreshProjectInfo runs for the new
        // project.
        _projectInfo = null;
        _previewState = null;
        synchronized (_offers) {
            _offers.clear();
        }
        // The stored entitlements and the token are kept across projects; only the denied answers
        // are forgotten.
        clearNonEntitlements();
    }

    public String getBundleId() {
        return _deviceUtils.getApplicationId();
    }

    public String getWebAuthenticationBaseURL() {
        ProjectInfo info = _projectInfo;
        return info == null ? null : info.webAuthenticationUrl;
    }

    public String getCreateAccountUrl() {
        ProjectInfo info = _projectInfo;
        return info == null ? null : info.createAccountUrl;
    }

    public String getForgotPasswordUrl() {
        ProjectInfo info = _projectInfo;
        return info == null ? null : info.forgotPasswordUrl;
    }

    // ============================================================================================
    // Entitlements
    // --------------------------------------------------------------------------------------------

    public Signal<List<String>> getEntitlementsChangedSignal() {
        return _entitlementsChangedSignal;
    }

    public Entitlement getExistingEntitlement(List<String> productIds) {
        return getExistingEntitlement(productIds, false);
    }

    /**
     * Looks up the held answer for a set of products, without asking the server.
     *
     * @param productIds    the products, any one of which entitles
     * @param allowExpired  whether an expired entitlement still counts
     * @return an entitlement for one of the products; else a non-entitlement if the server denied
     *         every one of them (or there are none); else null, when the answer is not known
     */
    public Entitlement getExistingEntitlement(List<String> productIds, boolean allowExpired) {
        synchronized (_entitlementLock) {
            // Loading first means the stored entitlements can answer even before any refresh.
            ensureEntitlementsLoaded();
            if (productIds == null || productIds.isEmpty()) {
                if (_emptyNonEntitlement == null) {
                    _emptyNonEntitlement = _entityFactory.createNonEntitlement();
                }
                return _emptyNonEntitlement;
            }
            Entitlement nonEntitlement = null;
            boolean unknown = false;
            // For [a, b]: a denied and b granted gives b's entitlement; both denied gives b's
            // non-entitlement; a denied and b expired gives null, because an expired entitlement
            // that is not also denied counts as unknown.
            for (String productId : productIds) {
                Entitlement entitlement = _entitlements.get(productId);
                if (entitlement != null && (allowExpired || !entitlement.isExpired())) {
                    return entitlement;
                }
                Entitlement denied = _nonEntitlements.get(productId);
                if (denied != null) {
                    nonEntitlement = denied;
                } else {
                    unknown = true;
                }
            }
            return unknown ? null : nonEntitlement;
        }
    }

    /**
     * Asks the server which of the products the user is entitled to. Granted products are stored
     * (and announced on the entitlements changed signal if newly granted); every other requested
     * product loses any entitlement it had and is held as not entitled.
     */
    public void refreshEntitlements(List<String> productIds) throws IOException {
        // The LinkedHashSet drops nulls, empties and duplicates while keeping the order of the
        // query parameters.
        Set<String> requested = new LinkedHashSet<String>();
        if (productIds != null) {
            for (String productId : productIds) {
                if (!Strings.isNullOrEmpty(productId)) {
                    requested.add(productId);
                }
            }
        }
        if (requested.isEmpty()) {
            // No request is made when there is nothing valid to ask about.
            return;
        }

        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        for (String productId : requested) {
            // Each product becomes its own productId parameter, repeated in the query.
            parameters.add(new NameValuePair("productId", productId));
        }
        EntitlementDetailsResponse details;
        Response response = get("/entitlements", parameters);
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Entitlement request failed with code " + response.code());
            }
            details = parseEntitlements(response.body().byteStream());
        } finally {
            response.close();
        }

        List<String> granted = new ArrayList<String>();
        // The maps are updated after the response is closed and under the lock that
        // getExistingEntitlement also takes, so a reader never sees a half-applied answer.
        synchronized (_entitlementLock) {
            ensureEntitlementsLoaded();
            Set<String> entitled = new HashSet<String>();
            for (EntitlementDescriptor descriptor : details.entitlements) {
                // Descriptors without a product id or ticket are skipped, so a requested product
                // that has only such a descriptor is treated as denied below.
                if (descriptor.productId == null || descriptor.accessTicket == null) {
                    continue;
                }
                Entitlement entitlement = _entityFactory.createEntitlement(descriptor);
                Entitlement old = _entitlements.put(descriptor.productId, entitlement);
                _nonEntitlements.remove(descriptor.productId);
                // Each grant is written to the database, and ensureEntitlementsLoaded reads it
                // back after a restart.
                entitlement.persist();
                entitled.add(descriptor.productId);
                // Only new or previously expired products that are now valid count as granted;
                // renewing a valid entitlement updates it without a signal.
                if ((old == null || old.isExpired()) && !entitlement.isExpired()) {
                    granted.add(descriptor.productId);
                }
            }
            // A requested product that the answer left out loses its stored entitlement and
            // becomes denied; products not asked about are untouched.
            for (String productId : requested) {
                if (!entitled.contains(productId)) {
                    Entitlement old = _entitlements.remove(productId);
                    if (old != null) {
                        old.unpersist();
                    }
                    _nonEntitlements.put(productId, _entityFactory.createNonEntitlement());
                }
            }
        }
        DpsLog.d(DpsLogCategory.ENTITLEMENT, "Entitlements refreshed for %s, granted: %s", requested, granted);
        if (!granted.isEmpty()) {
            // Dispatched outside the lock, so listeners may call back into this service.
            _entitlementsChangedSignal.dispatch(granted);
        }
    }

    /**
     * Refreshes only the products whose answer is not known yet.
     */
    public void prefetchEntitlements(List<String> productIds) throws IOException {
        List<String> unknown = new ArrayList<String>();
        if (productIds != null) {
            for (String productId : productIds) {
                // Each product is checked on its own, so an expired or unknown product is
                // refreshed even when another product in the list is entitled.
                if (getExistingEntitlement(Collections.singletonList(productId)) == null) {
                    unknown.add(productId);
                }
            }
        }
        // A list where every answer is known reaches refreshEntitlements empty, and no request is
        // made.
        refreshEntitlements(unknown);
    }

    /**
     * Forgets every "not entitled" answer, so the next look-up asks the server again.
     */
    public void clearNonEntitlements() {
        synchronized (_entitlementLock) {
            _nonEntitlements.clear();
        }
    }

    /**
     * Sends a store receipt to the server, which checks it and grants the entitlement.
     *
     * @throws EntitlementException INVALID_PURCHASE when the server refuses the receipt,
     *                              PROJECT_CONFIGURATION when the server cannot check receipts of
     *                              this project, BAD_RESPONSE for any other failed answer
     */
    public void addReceipt(Receipt receipt) throws IOException, EntitlementException {
        // A missing receipt or product id fails before any request.
        if (receipt == null || Strings.isNullOrEmpty(receipt.productId)) {
            throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, "No receipt");
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("productId", receipt.productId);
        body.put("orderId", receipt.orderId);
        body.put("purchaseToken", receipt.purchaseToken);
        body.put("purchaseData", receipt.purchaseData);
        // Every field is sent as a string, and a null field is written as JSON null.
        body.put("signature", receipt.signature);
        // A success grants nothing locally; the entitlement appears only after the next
        // refreshEntitlements.
        Response response = post("/receipts", createJson(body));
        try {
            if (!response.isSuccessful()) {
                int code = response.code();
                DpsLog.e(DpsLogCategory.PURCHASING, "Receipt for %s refused with code %d", receipt.productId, code);
                // 400 and 422 map to INVALID_PURCHASE, 412 to PROJECT_CONFIGURATION, and any other
                // failure to BAD_RESPONSE.
                if (code == 400 || code == 422) {
                    throw new EntitlementException(ViewerExceptionCode.INVALID_PURCHASE, "Receipt refused (" + code + ")");
                } else if (code == 412) {
                    throw new EntitlementException(ViewerExceptionCode.PROJECT_CONFIGURATION, "Receipts can't be checked for this project");
                } else {
                    throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "Receipt request failed (" + code + ")");
                }
            }
        } finally {
            response.close();
        }
    }

    /**
     * @return the subscription state as JSON object text, or null if the server has none
     */
    public String getSubscriptionInfo() throws IOException, EntitlementException {
        Response response = get("/subscriptions", new ArrayList<NameValuePair>());
        try {
            // 401 and 403 become UNAUTHORIZED; any other non-2xx code becomes BAD_RESPONSE.
            if (response.code() == 401 || response.code() == 403) {
                throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, "Subscription request refused (" + response.code() + ")");
            } else if (!response.isSuccessful()) {
                throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "Subscription request failed (" + response.code() + ")");
            }
            // Null when the answer has no subscriptionState object.
            return parseSubscriptions(response.body().byteStream()).subscriptionState;
        } finally {
            response.close();
        }
    }

    /**
     * Asks which restricted content the user may see.
     *
     * @return the server's answer, or null when there is nothing restricted to ask about
     */
    public ContentVisibilityResponse getContentVisibility(HashMap<String, String> restrictedCollectionMap) throws IOException {
        // An empty map is still sent; only null skips the request.
        if (restrictedCollectionMap == null) {
            return null;
        }
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        // The map is written as a nested JSON object with string values by writeObject.
        body.put("restrictedContent", restrictedCollectionMap);
        Response response = post("/contentVisibility", createJson(body));
        try {
            if (!response.isSuccessful()) {
                throw new IOException("Content visibility request failed with code " + response.code());
            }
            return parseContentVisibility(response.body().byteStream());
        } finally {
            response.close();
        }
    }

    // ============================================================================================
    // Offers
    // --------------------------------------------------------------------------------------------

    /**
     * Fetches the offers for the products of a content element.
     */
    public void refreshOffers(ContentElement<?> element) throws IOException {
        // An element without products stores an empty list, so getExistingOffers then answers
        // empty rather than null.
        List<Offer> offers = new ArrayList<Offer>();
        List<String> productIds = element.getProductIds();
        if (productIds != null && !productIds.isEmpty()) {
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            for (String productId : productIds) {
                parameters.add(new NameValuePair("productId", productId));
            }
            Response response = get("/offers", parameters);
            try {
                if (!response.isSuccessful()) {
                    throw new IOException("Offers request failed with code " + response.code());
                }
                offers = parseOffers(response.body().byteStream());
            } finally {
                response.close();
            }
        }
        synchronized (_offers) {
            // Replaces any earlier list for the element; a failed request throws before this point
            // and leaves the old list in place.
            _offers.put(element.getId(), offers);
        }
    }

    /**
     * @return the offers last fetched for the element, or null if none were fetched
     */
    public List<Offer> getExistingOffers(ContentElement<?> element) {
        synchronized (_offers) {
            // A null element gives null rather than an exception.
            return element == null ? null : _offers.get(element.getId());
        }
    }

    // ============================================================================================
    // Metering
    // --------------------------------------------------------------------------------------------

    public Signal<Boolean> getPreviewsDepletedSignal() {
        return _previewsDepletedSignal;
    }

    public boolean isMeteringEnabled() {
        ArticlePreviewResponse state = _previewState;
        // False while the preview state is unknown.
        return state != null && state.enabled;
    }

    /**
     * Whether a metered article may be shown as a preview: it was already counted as previewed in
     * this period, or previews remain.
     */
    public boolean canPreviewArticle(Article article) {
        ArticlePreviewResponse state = _previewState;
        // Only METERED articles can be previewed, and an unknown state denies.
        if (article == null || state == null || !state.enabled || article.getAccessState() != AccessState.METERED) {
            return false;
        }
        // Example: with remainingPreviews 0, an article already in consumedPreviews may still be
        // shown, but a new one may not.
        return state.consumedPreviews.contains(article.getEntityId()) || state.remainingPreviews > 0;
    }

    /**
     * Counts an article as previewed. The server counts it once per period; when no previews are
     * left, the depleted signal fires.
     */
    public void registerArticleViewed(Article article) {
        ArticlePreviewResponse state = _previewState;
        if (article == null || state == null || !state.enabled) {
            return;
        }
        String entityId = article.getEntityId();
        // A preview already counted in this period is not sent again.
        if (state.consumedPreviews.contains(entityId)) {
            return;
        }
        // The network call runs on the caller's thread; any failure is logged and leaves the old
        // state.
        try {
            Map<String, Object> body = new LinkedHashMap<String, Object>();
            body.put("entityId", entityId);
            ArticlePreviewResponse newState;
            Response response = post("/articlePreview", createJson(body));
            try {
                if (!response.isSuccessful()) {
                    DpsLog.e(DpsLogCategory.METERING, "Article preview request failed with code %d", response.code());
                    return;
                }
                // The whole answer is the preview object, and createParser leaves the parser on
                // its START_OBJECT, as parseArticlePreview expects.
                newState = parseArticlePreview(createParser(response.body().byteStream()));
            } finally {
                response.close();
            }
            // The server's answer replaces the held state, including the list of consumed
            // previews.
            _previewState = newState;
            DpsLog.d(DpsLogCategory.METERING, "Article %s previewed, %d previews remaining", entityId, newState.remainingPreviews);
            // Example: remainingPreviews dropping from 1 to 0 dispatches true.
            if (newState.enabled && newState.remainingPreviews <= 0) {
                _previewsDepletedSignal.dispatch(true);
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.METERING, e, "Failed to register article preview of %s", entityId);
        }
    }

    /**
     * True the first time it is asked in each metering period while previews remain.
     */
    public boolean shouldShowMeteringToast() {
        ArticlePreviewResponse state = _previewState;
        // No toast when metering is off, unknown or already used up.
        if (state == null || !state.enabled || state.remainingPreviews <= 0) {
            return false;
        }
        // The check and the set share this object's monitor, so two callers in the same period
        // cannot both get true.
        synchronized (this) {
            // nextPeriodStart identifies the period. A first call with 1000 returns true, later
            // calls with 1000 return false, and a call once it becomes 2000 returns true again.
            if (_meteringToastPeriod != null && _meteringToastPeriod == state.nextPeriodStart) {
                return false;
            }
            _meteringToastPeriod = state.nextPeriodStart;
            return true;
        }
    }

    // ============================================================================================
    // Sign-in helpers
    // --------------------------------------------------------------------------------------------

    private String signInWithCredentials(String id, String password) throws IOException, EntitlementException {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("username", id);
        body.put("password", password);
        Response response = post("/signIn", createJson(body));
        try {
            // 401 and 403 mean refused credentials and are not temporary; other failures and a
            // missing token are marked temporary by the trailing true.
            if (response.code() == 401 || response.code() == 403) {
                throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Sign in refused (" + response.code() + ")");
            } else if (!response.isSuccessful()) {
                throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "Sign in failed (" + response.code() + ")", true);
            }
            String token = parseAuthToken(response.body().byteStream());
            if (Strings.isNullOrEmpty(token)) {
                throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "Sign in answered without a token", true);
            }
            return token;
        } finally {
            response.close();
        }
    }

    private String signInWithDirectEntitlement(String endpoint, String id, String password) throws IOException, EntitlementException {
        DirectEntitlementResponse result = _directEntitlementService.getToken(endpoint, id, password, getBundleId());
        // Success needs both a 2xx code and a token; a 2xx answer without a token falls through to
        // the refusal below.
        if (result.httpResponseCode >= 200 && result.httpResponseCode < 300 && !Strings.isNullOrEmpty(result.token)) {
            return result.token;
        }
        // Codes from 500 up are temporary; every other code, including redirects and client
        // errors, counts as refused credentials.
        if (result.httpResponseCode >= 500) {
            throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "Direct entitlement sign in failed (" + result.httpResponseCode + ")", true);
        }
        throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Direct entitlement sign in refused (" + result.httpResponseCode + ", " + result.errorCode + ")");
    }

    /**
     * Hands a token to the server and returns the token it answers with.
     */
    private String exchangeToken(String token) throws IOException, EntitlementException {
        Map<String, Object> body = new LinkedHashMap<String, Object>();
        body.put("authToken", token);
        // The token travels in the body; the held token, if there is one, also goes in the URL
        // through createUrl.
        Response response = post("/token/refresh", createJson(body));
        try {
            if (response.code() == 401 || response.code() == 403) {
                throw new EntitlementException(ViewerExceptionCode.UNAUTHORIZED, "Token refused (" + response.code() + ")");
            } else if (!response.isSuccessful()) {
                throw new EntitlementException(ViewerExceptionCode.BAD_RESPONSE, "Token request failed (" + response.code() + ")");
            }
            String newToken = parseAuthToken(response.body().byteStream());
            // An answer without a token keeps the token that was sent.
            return Strings.isNullOrEmpty(newToken) ? token : newToken;
        } finally {
            response.close();
        }
    }

    /**
     * Brings the held entitlements in line with a change of sign-in, then tells the listeners. A
     * new sign-in asks the server again for every known product; a sign-out drops them all.
     */
    private void onAuthenticationChanged(String oldToken, String newToken) {
        boolean wasAuthenticated = oldToken != null;
        boolean isAuthenticated = newToken != null;
        // Sign-out drops all entitlements; a new or changed token asks the server again about
        // every product known so far; an unchanged token does nothing.
        if (wasAuthenticated && !isAuthenticated) {
            dropAllEntitlements();
        } else if (isAuthenticated && !newToken.equals(oldToken)) {
            // The ids are gathered before the denied answers are cleared, so products that were
            // only denied are asked about again too.
            List<String> productIds = getKnownProductIds();
            clearNonEntitlements();
            try {
                // A failed refresh is only logged; the sign-in still counts and the old
                // entitlements stay held.
                refreshEntitlements(productIds);
            } catch (IOException e) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Failed to refresh entitlements after sign in");
            }
        }
        // Sign-in or sign-out dispatches isAuthenticated; a token swapped while signed in
        // dispatches authTokenChanged with both tokens.
        if (wasAuthenticated != isAuthenticated) {
            _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "isAuthenticated", wasAuthenticated, isAuthenticated, null));
        } else if (isAuthenticated && !newToken.equals(oldToken)) {
            _changedSignal.dispatch(new PropertyChange<AuthenticationProvider>(this, "authTokenChanged", oldToken, newToken, null));
        }
    }

    private List<String> getKnownProductIds() {
        synchronized (_entitlementLock) {
            ensureEntitlementsLoaded();
            // Granted products first, then denied ones, with no duplicates.
            Set<String> productIds = new LinkedHashSet<String>(_entitlements.keySet());
            productIds.addAll(_nonEntitlements.keySet());
            return new ArrayList<String>(productIds);
        }
    }

    private void dropAllEntitlements() {
        synchronized (_entitlementLock) {
            ensureEntitlementsLoaded();
            for (Entitlement entitlement : _entitlements.values()) {
                // The stored rows are removed too, so a restart does not bring them back.
                entitlement.unpersist();
            }
            _entitlements.clear();
            _nonEntitlements.clear();
        }
    }

    private void ensureEntitlementsLoaded() {
        if (!_entitlementsLoaded) {
            _entitlementsLoaded = true;
            try {
                for (Entitlement entitlement : Entitlement.getDao().queryForAll()) {
                    // Rows that are not entitlements are skipped, so denied answers never return
                    // from the database.
                    if (entitlement.isEntitlement()) {
                        _entitlements.put(entitlement.getProductId(), entitlement);
                    }
                }
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to load the stored entitlements");
            }
        }
    }

    private String getAuthToken() {
        synchronized (_authLock) {
            if (!_authTokenLoaded) {
                // An empty stored string counts as no token.
                _authToken = Strings.emptyToNull(_preferencesService.getString(AUTH_TOKEN_PREFERENCE));
                _authTokenLoaded = true;
            }
            return _authToken;
        }
    }

    private void setAuthToken(String token) {
        synchronized (_authLock) {
            _authToken = Strings.emptyToNull(token);
            _authTokenLoaded = true;
            // The preference is written on every change, including null on sign-out.
            _preferencesService.setString(AUTH_TOKEN_PREFERENCE, _authToken);
        }
    }

    private String getProjectId() {
        String projectId = _projectId;
        // Falls back to the configured project while no preflight id is set.
        return projectId != null ? projectId : _settingsService.getProjectId();
    }

    // ============================================================================================
    // HTTP
    // --------------------------------------------------------------------------------------------

    private Response get(String path, List<NameValuePair> parameters) throws IOException {
        // Runs synchronously on the calling thread; the caller must close the returned response.
        Request request = _httpUtils.createRequestBuilder()
                .url(createUrl(path, parameters))
                .addHeader("Accept", CONTENT_TYPE_JSON.toString())
                .build();
        return _httpUtils.getHttpClient().newCall(request).execute();
    }

    private Response post(String path, String json) throws IOException {
        Request request = _httpUtils.createRequestBuilder()
                .url(createUrl(path, new ArrayList<NameValuePair>()))
                .addHeader("Accept", CONTENT_TYPE_JSON.toString())
                .post(RequestBody.create(CONTENT_TYPE_JSON, json))
                .build();
        return _httpUtils.getHttpClient().newCall(request).execute();
    }

    /**
     * Every request names the device, the app and, when signed in, the user's token.
     */
    private String createUrl(String path, List<NameValuePair> parameters) throws IOException {
        // Read on every request, so a changed endpoint takes effect at once.
        String endpoint = _settingsService.getEntitlementEndpoint();
        if (Strings.isNullOrEmpty(endpoint)) {
            throw new IOException("No entitlement endpoint");
        }
        // Copied so the caller's list is left unchanged; for example, [productId=a] gains uuid,
        // appId, appVersion and, when signed in, authToken.
        List<NameValuePair> allParameters = new ArrayList<NameValuePair>(parameters);
        addParameter(allParameters, "uuid", _analyticsTracker.getDeviceId());
        addParameter(allParameters, "appId", getBundleId());
        addParameter(allParameters, "appVersion", _deviceUtils.getMarketingVersion());
        addParameter(allParameters, "authToken", getAuthToken());
        // The query separator is always appended, even when there are no parameters.
        return endpoint + path + "?" + _httpUtils.encodeUrlParameters(allParameters);
    }

    private static void addParameter(List<NameValuePair> parameters, String name, String value) {
        // Null values are left out rather than sent empty.
        if (value != null) {
            parameters.add(new NameValuePair(name, value));
        }
    }

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

    // ============================================================================================
    // JSON
    // --------------------------------------------------------------------------------------------

    private String createJson(Map<String, Object> fields) throws IOException {
        StringWriter writer = new StringWriter();
        JsonGenerator generator = _jsonFactory.createGenerator(writer);
        writeObject(generator, fields);
        generator.close();
        return writer.toString();
    }

    private void writeObject(JsonGenerator generator, Map<String, ?> fields) throws IOException {
        generator.writeStartObject();
        for (Map.Entry<String, ?> field : fields.entrySet()) {
            Object value = field.getValue();
            // Nested maps become nested objects. Any other value is written as its toString text,
            // so numbers and booleans go out as JSON strings.
            if (value instanceof Map) {
                generator.writeFieldName(field.getKey());
                writeObject(generator, (Map<String, ?>) value);
            } else {
                generator.writeStringField(field.getKey(), value == null ? null : value.toString());
            }
        }
        generator.writeEndObject();
    }

    private JsonParser createParser(InputStream in) throws IOException {
        JsonParser jp = _jsonFactory.createParser(in);
        // Every response must be a JSON object; an array or an empty body fails here with
        // IOException.
        if (jp.nextToken() != JsonToken.START_OBJECT) {
            throw new IOException("Entitlement response is not a JSON object");
        }
        return jp;
    }

    private static String readText(JsonParser jp) throws IOException {
        // A JSON null reads as Java null, not as the text "null".
        return jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getText();
    }

    private static void skipField(JsonParser jp, String fieldName) throws IOException {
        DpsLog.w(DpsLogCategory.PARSING, "Unrecognized entitlement response field '%s'.", fieldName);
        // skipChildren skips a whole object or array; for a scalar it does nothing, because the
        // value is already consumed.
        jp.skipChildren();
    }

    private ProjectInfo parseProjectInfo(InputStream in) throws IOException {
        ProjectInfo info = new ProjectInfo();
        ProjectAccessTicket ticket = new ProjectAccessTicket();
        JsonParser jp = createParser(in);
        // Each step reads a field name and then moves to its value, which every branch must
        // consume completely.
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if ("accessTicket".equals(fieldName)) {
                ticket.ticket = readText(jp);
            } else if ("signature".equals(fieldName)) {
                ticket.signature = readText(jp);
            } else if ("signingKeyId".equals(fieldName)) {
                ticket.signingKeyId = readText(jp);
            } else if ("authenticationRequired".equals(fieldName)) {
                info.authenticationRequired = jp.getValueAsBoolean();
            } else if ("authenticationEnabled".equals(fieldName)) {
                info.authenticationEnabled = jp.getValueAsBoolean();
            } else if ("authenticationUsingWebView".equals(fieldName)) {
                info.authenticationUsingWebView = jp.getValueAsBoolean();
            } else if ("webAuthenticationUrl".equals(fieldName)) {
                info.webAuthenticationUrl = readText(jp);
            } else if ("directEntitlementUrl".equals(fieldName)) {
                info.directEntitlementUrl = readText(jp);
            } else if ("forgotPasswordUrl".equals(fieldName)) {
                info.forgotPasswordUrl = readText(jp);
            } else if ("createAccountUrl".equals(fieldName)) {
                info.createAccountUrl = readText(jp);
            } else if ("isAuthenticated".equals(fieldName)) {
                // An explicit JSON null keeps isAuthenticated null, which refreshProjectInfo
                // treats like an absent field.
                info.isAuthenticated = jp.getCurrentToken() == JsonToken.VALUE_NULL ? null : jp.getValueAsBoolean();
            } else if ("authToken".equals(fieldName)) {
                info.authToken = readText(jp);
            } else if ("articlePreview".equals(fieldName)) {
                // Only an object value is parsed, because parseArticlePreview expects the parser
                // on START_OBJECT.
                if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                    info.articlePreview = parseArticlePreview(jp);
                }
            } else if ("projectId".equals(fieldName)) {
                // The project is already known from the request.
            } else {
                skipField(jp, fieldName);
            }
        }
        // Signing needs all three parts; a partial ticket would be refused anyway.
        if (ticket.ticket != null && ticket.signature != null && ticket.signingKeyId != null) {
            info.accessTicket = ticket;
        }
        return info;
    }

    private EntitlementDetailsResponse parseEntitlements(InputStream in) throws IOException {
        EntitlementDetailsResponse details = new EntitlementDetailsResponse();
        JsonParser jp = createParser(in);
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            // An entitlements value that is not an array is skipped as unrecognized.
            if ("entitlements".equals(fieldName) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    EntitlementDescriptor descriptor = new EntitlementDescriptor();
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        String name = jp.getCurrentName();
                        jp.nextToken();
                        if ("productId".equals(name)) {
                            descriptor.productId = readText(jp);
                        } else if ("sources".equals(name) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
                            descriptor.sources = new ArrayList<String>();
                            while (jp.nextToken() != JsonToken.END_ARRAY) {
                                descriptor.sources.add(readText(jp));
                            }
                        } else if ("subscriberId".equals(name)) {
                            descriptor.subscriberId = readText(jp);
                        } else if ("subscriberType".equals(name)) {
                            descriptor.subscriberType = readText(jp);
                        } else if ("duration".equals(name)) {
                            descriptor.duration = jp.getValueAsLong();
                        } else if ("timeStamp".equals(name)) {
                            descriptor.timeStamp = jp.getValueAsLong();
                        } else if ("accessTicket".equals(name)) {
                            descriptor.accessTicket = readText(jp);
                        } else if ("signature".equals(name)) {
                            descriptor.signature = readText(jp);
                        } else if ("signingKeyId".equals(name)) {
                            descriptor.signingKeyId = readText(jp);
                        } else {
                            skipField(jp, name);
                        }
                    }
                    // Incomplete descriptors are still added; refreshEntitlements skips those
                    // without a product id or ticket.
                    details.entitlements.add(descriptor);
                }
            } else {
                skipField(jp, fieldName);
            }
        }
        return details;
    }

    private List<Offer> parseOffers(InputStream in) throws IOException {
        List<Offer> offers = new ArrayList<Offer>();
        JsonParser jp = createParser(in);
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if ("offers".equals(fieldName) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    Offer offer = new Offer();
                    while (jp.nextToken() != JsonToken.END_OBJECT) {
                        String name = jp.getCurrentName();
                        jp.nextToken();
                        if ("productId".equals(name)) {
                            // The offer's id is taken from its productId.
                            offer.id = readText(jp);
                        } else if ("label".equals(name)) {
                            offer.label = readText(jp);
                        } else if ("description".equals(name)) {
                            offer.description = readText(jp);
                        } else if ("price".equals(name)) {
                            offer.price = readText(jp);
                        } else if ("type".equals(name)) {
                            offer.type = readText(jp);
                        } else if ("isFree".equals(name)) {
                            offer.isFree = jp.getValueAsBoolean();
                        } else {
                            skipField(jp, name);
                        }
                    }
                    offers.add(offer);
                }
            } else {
                skipField(jp, fieldName);
            }
        }
        return offers;
    }

    private ContentVisibilityResponse parseContentVisibility(InputStream in) throws IOException {
        ContentVisibilityResponse visibility = new ContentVisibilityResponse();
        JsonParser jp = createParser(in);
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if ("timestamp".equals(fieldName)) {
                visibility.timestamp = jp.getValueAsLong();
            } else if ("duration".equals(fieldName)) {
                visibility.duration = jp.getValueAsLong();
            } else if ("hash".equals(fieldName)) {
                visibility.hash = readText(jp);
            } else if ("contentVisibilityMap".equals(fieldName) && jp.getCurrentToken() == JsonToken.START_OBJECT) {
                visibility.contentVisibilityMap = new HashMap<String, Boolean>();
                while (jp.nextToken() != JsonToken.END_OBJECT) {
                    String key = jp.getCurrentName();
                    jp.nextToken();
                    // Every value is read as a boolean; Jackson coerces non-boolean values, with
                    // false as the default.
                    visibility.contentVisibilityMap.put(key, jp.getValueAsBoolean());
                }
            } else {
                skipField(jp, fieldName);
            }
        }
        return visibility;
    }

    /**
     * Reads an article preview object; the parser stands on its START_OBJECT.
     */
    private ArticlePreviewResponse parseArticlePreview(JsonParser jp) throws IOException {
        // Fields the object lacks keep the defaults of ArticlePreviewResponse.
        ArticlePreviewResponse preview = new ArticlePreviewResponse();
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if ("enabled".equals(fieldName)) {
                preview.enabled = jp.getValueAsBoolean();
            } else if ("period".equals(fieldName)) {
                preview.period = readText(jp);
            } else if ("threshold".equals(fieldName)) {
                preview.threshold = jp.getValueAsInt();
            } else if ("nextPeriodStart".equals(fieldName)) {
                preview.nextPeriodStart = jp.getValueAsLong();
            } else if ("remainingPreviews".equals(fieldName)) {
                preview.remainingPreviews = jp.getValueAsInt();
            } else if ("consumedPreviews".equals(fieldName) && jp.getCurrentToken() == JsonToken.START_ARRAY) {
                while (jp.nextToken() != JsonToken.END_ARRAY) {
                    // Entity ids are added to the list that canPreviewArticle and
                    // registerArticleViewed search.
                    preview.consumedPreviews.add(readText(jp));
                }
            } else {
                skipField(jp, fieldName);
            }
        }
        return preview;
    }

    private SubscriptionsResponse parseSubscriptions(InputStream in) throws IOException {
        SubscriptionsResponse subscriptions = new SubscriptionsResponse();
        JsonParser jp = createParser(in);
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if ("subscriptionState".equals(fieldName)) {
                if (jp.getCurrentToken() == JsonToken.START_OBJECT) {
                    // Handed on as JSON text, exactly as the server wrote the object.
                    StringWriter writer = new StringWriter();
                    JsonGenerator generator = _jsonFactory.createGenerator(writer);
                    // copyCurrentStructure writes the whole object and leaves the parser on its
                    // END_OBJECT, so the outer loop goes on with the next field.
                    generator.copyCurrentStructure(jp);
                    generator.close();
                    subscriptions.subscriptionState = writer.toString();
                } else {
                    // Any other value, including null, leaves subscriptionState null.
                    jp.skipChildren();
                }
            } else {
                skipField(jp, fieldName);
            }
        }
        return subscriptions;
    }

    private String parseAuthToken(InputStream in) throws IOException {
        // Stays null when the answer lacks authToken; sign-in treats that as a failure, and
        // exchangeToken keeps the token it sent.
        String token = null;
        JsonParser jp = createParser(in);
        while (jp.nextToken() != JsonToken.END_OBJECT) {
            String fieldName = jp.getCurrentName();
            jp.nextToken();
            if ("authToken".equals(fieldName)) {
                token = readText(jp);
            } else {
                // Other fields (such as the token's lifetime) are not used.
                jp.skipChildren();
            }
        }
        return token;
    }
}
