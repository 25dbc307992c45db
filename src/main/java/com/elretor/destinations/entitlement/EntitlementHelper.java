package com.elretor.destinations.entitlement;

import android.util.Base64;

import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.elretor.destinations.MainApplication;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Banner;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.Publication;
import com.elretor.destinations.model.SharedResource;
import com.elretor.destinations.model.enums.AccessState;
import com.elretor.destinations.operation.VersionedEntityMimeTypes;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.utils.EntityDeliveryServiceParser;
import com.elretor.destinations.utils.HttpUtils;
import com.elretor.destinations.utils.NetworkUtils;
import com.elretor.destinations.utils.PreferencesService;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Singleton so that every caller shares one _entityLocks map. Two instances would each hand out
 * their own lock per entity and would no longer serialize token refreshes.
 */
@Singleton
public class EntitlementHelper {
    @Inject
    EntitlementService _entitlementService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    HttpUtils _httpUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    EntityDeliveryServiceParser _entityParser;
    @Inject
    PreferencesService _preferencesService;
    @Inject
    VersionedEntityMimeTypes _versionedMimeTypes;

    /**
     * One lock object per entity, so token refreshes for different entities can run in parallel.
     * Weak keys let an entry drop once its entity is no longer referenced elsewhere. All access
     * holds the map's own monitor because WeakHashMap is not thread-safe.
     */
    private final Map<Entity, Object> _entityLocks = new WeakHashMap<Entity, Object>();

    /**
     * Carries the final URL, the response and the token that was actually sent. Callers can close
     * the body, and the retry logic can check whether that token was rejected.
     */
    public static class TokenResponse {
        public final String requestUrl;
        public final Response response;
        public final EdgeAuthToken token;

        public TokenResponse(String requestUrl, Response response, EdgeAuthToken token) {
            this.requestUrl = requestUrl;
            this.response = response;
            this.token = token;
        }
    }

    @Inject
    public EntitlementHelper() {
    }

    /**
     * Thumbnail lookups skip the contents-scope check, so an article token of any scope is
     * accepted.
     */
    public EdgeAuthToken fetchThumbnailEdgeAuthToken(Entity entity) {
        return fetchEdgeAuthToken(entity, null, true, false);
    }

    public EdgeAuthToken fetchContentEdgeAuthToken(Entity entity, Collection collection) {
        return fetchEdgeAuthToken(entity, collection, false, false);
    }

    /**
     * Same as the thumbnail flow, but no refresh is attempted while offline, so null is returned.
     */
    public EdgeAuthToken fetchGlideThumbnailEdgeAuthToken(Entity entity) {
        return fetchEdgeAuthToken(entity, null, true, true);
    }


    // Adds the headers that are necessary to get the entity in this list
    // If necessary, refresh the entitlements
    public void addGetEntityHeaders(Request.Builder requestBuilder, List<String> productIds)
            throws IOException, DistributionException {
        String signature = null;
        String signingKeyId = null;
        String accessTicket = null;
        if (_entitlementService.isAuthenticationRequired()) {
            throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR,
                    "Authentication required project but code path unimplemented", null, null, -1);
        }
        // The entitlement service is asked to refresh at most once. If there is still no
        // entitlement, the project access ticket is used instead, so the request is always signed
        // by one or the other.
        Entitlement entitlement = _entitlementService.getExistingEntitlement(productIds);
        if (entitlement == null || !entitlement.isEntitlement()) {
            _entitlementService.refreshEntitlements(productIds);
            entitlement = _entitlementService.getExistingEntitlement(productIds);
        }
        if (entitlement != null && entitlement.isEntitlement()) {

            signature = entitlement.getSignature();
            signingKeyId = entitlement.getSigningKeyId();
            accessTicket = entitlement.getAccessTicket();
        } else {
            ensureProjectAccessTicket();
            ProjectAccessTicket projectTicket = _entitlementService.getProjectAccessTicket();
            signature = projectTicket.signature;
            signingKeyId = projectTicket.signingKeyId;
            accessTicket = projectTicket.ticket;
        }
        requestBuilder.addHeader(EntitlementService.SIGNATURE_HEADER, signature);
        requestBuilder.addHeader(EntitlementService.SIGNING_KEY_ID_HEADER, signingKeyId);
        // NO_WRAP is needed because the default Base64 flags insert line breaks, which are not
        // allowed inside a header value.
        requestBuilder.addHeader(
                EntitlementService.TICKET_HEADER,
                Base64.encodeToString(accessTicket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
    }


    public List<String> getArticleProductIds(String articleName)
            throws IOException, DistributionException {
        DpsLog.d(DpsLogCategory.DELIVERY, "Fetching article product ids for %s", articleName);
        String url = _httpUtils.createGetArticleProductIdsHref(articleName);
        List<String> productIds;
        // No product-ids URL means no request is made and an empty list is returned.
        if (url == null) {
            productIds = new ArrayList<>();
        } else {
            url = _settingsService.createDeliveryUrl(url);
            Request.Builder requestBuilder = _httpUtils.createRequestBuilder().url(url);
            _httpUtils.addMimeType(requestBuilder, VersionedEntityMimeTypes.PRODUCT_IDS);
            Publication publication = (Publication) MainApplication.getPublication().getCurrent();
            EdgeAuthToken token = fetchMetadataEdgeAuthToken(requestBuilder, publication, null, false);
            Request request = requestBuilder.build();
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            ResponseBody responseBody = response.body();
            // A 401 or 403 with a still-valid token invalidates that token and closes the first
            // body. The request is then rebuilt from a fresh builder because addHeader
            // accumulates, and the old builder already carries the rejected auth headers. There is
            // only this one retry.
            if (shouldRetryWithNewAuthToken(url, response, token, publication)) {
                requestBuilder = _httpUtils.createRequestBuilder().url(url);
                _httpUtils.addMimeType(requestBuilder, VersionedEntityMimeTypes.PRODUCT_IDS);
                token = fetchMetadataEdgeAuthToken(requestBuilder, publication, null, false);
                request = requestBuilder.build();
                response = _httpUtils.getHttpClient().newCall(request).execute();
                responseBody = response.body();
                if (isResponseEdgeAuthTokenFailure(response, token)) {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT,
                            "Failed getArticleProductIds twice due to authentication. " +
                                    "Response code %d. url=\"%s\", publication=\"%s\", scope=%s",
                            response.code(), url, publication.getId(), token.scope);
                }
            }
            // The body is closed in finally on every path, including the error paths that read it
            // into the exception message.
            try {
                if (!response.isSuccessful()) {
                    // 404 maps to NOT_FOUND; every other unsuccessful code maps to BAD_RESPONSE.
                    if (response.code() == 404) {
                        throw new DistributionException(
                                ViewerExceptionCode.NOT_FOUND,
                                "Article product ids request failed",
                                new IOException(responseBody.string()),
                                request == null ? null : request.url().toString(),
                                response.code());
                    } else {
                        throw new DistributionException(
                                ViewerExceptionCode.BAD_RESPONSE,
                                "Article product ids request failed",
                                new IOException(responseBody.string()),
                                request == null ? null : request.url().toString(),
                                response.code());
                    }
                }
                productIds = _entityParser.parseProductIds(responseBody.byteStream());
            } finally {
                if (responseBody != null) responseBody.close();
            }
        }
        return productIds;
    }

    /**
     * Performs an http request, automatically adding the appropriate auth token headers.
     */
    public TokenResponse performBasicHttpRequest(String url, Entity entity, Collection collection)
            throws IOException, DistributionException {
        // Uses the content token flow with a GET request, retried once on an auth failure.
        return performHttpRequest(url, entity, collection, true, false, false, null, false, null, false);
    }

    public TokenResponse performBasicHttpRequest(String url, Entity entity, Collection collection, Map<String, String> additionalHeaders)
            throws IOException, DistributionException {
        return performHttpRequest(url, entity, collection, true, false, false, null, false, additionalHeaders, false);
    }

    public TokenResponse performGlideHttpRequest(String url, Entity entity, Map<String, String> additionalHeaders)
            throws IOException, DistributionException {
        return performHttpRequest(url, entity, null, true, false, false, null, false, additionalHeaders, true);
    }

    public TokenResponse performMetadataHttpRequest(String url, Entity entity, String mimeType)
            throws IOException, DistributionException {
        // Uses the metadata token flow with metadata scope, retried once on an auth failure.
        return performHttpRequest(url, entity, null, true, true, false, mimeType, false, null, false);
    }


    /**
     * Performs an http request, automatically adding the appropriate auth token headers.
     *
     * @param url                   The request URL
     * @param entity                The Entity that is being requested (needed to enforce tokens per entity type)
     * @param shouldRetryOnFailure  If true, the call will be retried if a 401 or 403 HTTP response is received
     * @param isMetadataRequest     If true, the call must use the metadata auth token flow
     * @param requireContentsScope  Only applicable for metadata auth token flow.  Set to true when the request is for content.
     * @param mimeType              Only applicable for metadata auth token flow.  Set to desired mime type.
     * @param isHeadRequest         If true, issues a HEAD request rather than a GET
     * @param additionalHeaders     Optional. If non-null, indicates additional headers to add to the request.
     * @return The token response, which includes the request URL, the http response and the token used
     * @throws IOException
     * @throws DistributionException
     */
    public TokenResponse performHttpRequest(String url, Entity entity, Collection collection, boolean shouldRetryOnFailure,
                                             boolean isMetadataRequest, boolean requireContentsScope, String mimeType,
                                             boolean isHeadRequest, Map<String, String> additionalHeaders, boolean isGlideRequest)
            throws IOException, DistributionException {
        EdgeAuthToken authToken;

        Request.Builder requestBuilder = _httpUtils.createRequestBuilder();
        if (isHeadRequest) {
            requestBuilder.head();
        }

        // fetchMetadataEdgeAuthToken adds its own auth headers. Content requests copy the token's
        // headers instead, and go out with no auth headers when no token could be obtained.
        if (isMetadataRequest) {
            authToken = fetchMetadataEdgeAuthToken(requestBuilder, entity, collection, requireContentsScope);
            _httpUtils.addMimeType(requestBuilder, mimeType);
        } else {
            if (isGlideRequest) {
                authToken = fetchGlideThumbnailEdgeAuthToken(entity);
            } else {
                authToken = fetchContentEdgeAuthToken(entity, collection);
            }
            if (authToken != null) {
                _httpUtils.setHeaders(requestBuilder, authToken.getHeaders());
            }
        }

        if (additionalHeaders != null) {
            for (Map.Entry<String, String> additionalHeader : additionalHeaders.entrySet()) {
                requestBuilder.addHeader(additionalHeader.getKey(), additionalHeader.getValue());
            }
        }

        Request request = requestBuilder.url(url).build();
        Response response = _httpUtils.getHttpClient().newCall(request).execute();

        //If necessary, invalidate the auth token and retry the request
        if (shouldRetryOnFailure && shouldRetryWithNewAuthToken(url, response, authToken, entity)) {
            // The nested call passes shouldRetryOnFailure false, so there is at most one retry.
            // The failed token was just invalidated, so the nested call fetches or refreshes a new
            // one. The returned TokenResponse holds the new response and token; the first body was
            // already closed.
            TokenResponse oldTokenResponse = performHttpRequest(url, entity, collection, false, isMetadataRequest,
                    requireContentsScope, mimeType, isHeadRequest, additionalHeaders, isGlideRequest);
            if (isResponseEdgeAuthTokenFailure(oldTokenResponse.response, oldTokenResponse.token)) {
                DpsLog.w(DpsLogCategory.ENTITLEMENT,
                        "Failed twice due to authentication. Response code %d. url=\"%s\", entity=\"%s\", scope=%s",
                        oldTokenResponse.response.code(), url, entity.getId(), oldTokenResponse.token.scope);
            }
            return oldTokenResponse;
        } else {
            return new TokenResponse(request.url().toString(), response, authToken);
        }
    }

    /**
     * Returns true if the response code indicates we should retry and invalidates the auth token as side effect
     *
     * @param url        Request URL
     * @param response   Http Response
     * @param authToken  Auth token that we tried to use in the request.  If we receive 401 or 403 we will invalidate.
     * @param entity     Entity that the auth token is associated with
     * @return true if the request should be retried, false otherwise
     */
    private boolean shouldRetryWithNewAuthToken(String url, Response response, EdgeAuthToken authToken,
                                                Entity entity) {
        // Invalidating the token makes getValidEdgeAuthToken reject it, so the next lookup
        // refreshes from the server. The body is closed here because the caller discards this
        // response.
        if (isResponseEdgeAuthTokenFailure(response, authToken)) {
            authToken.invalidate();
            DpsLog.w(DpsLogCategory.ENTITLEMENT, "Response code was %d. Invalidated the authentication token" +
                            " and retrying. url=\"%s\" entity=\"%s\", scope=%s", response.code(), url, entity.getId(),
                    authToken.scope);
            if (response.body() != null) {
                response.body().close();
            }
            return true;
        }
        return false;
    }

    /**
     * Returns true the response failed with an edge-auth error.  If the response failed for other
     * reasons, false is returned.
     *
     * @param response  Http Response to test for success
     * @param authToken Auth token used in the request
     * @return true if a 401 or 403 response code was returned and the auth token was not null and still valid
     */
    private boolean isResponseEdgeAuthTokenFailure(Response response, EdgeAuthToken authToken) {
        // A null token or one already invalidated yields false. Requests sent without an edge
        // token, or with one already marked bad, are therefore never retried. Codes other than 401
        // and 403 are not treated as auth failures.
        if (!response.isSuccessful() &&
                authToken != null && authToken.isValid() &&
                (response.code() == 401 || response.code() == 403)) {
            return true;
        }
        return false;
    }

    /**
     * Adds the auth headers for a metadata request: the entity's edge auth token if a valid one
     * exists, otherwise the entitlement or project access ticket headers.
     *
     * @param requestBuilder Http request builder where headers will be added by this method
     * @param entity         Entity that the request will retrieve
     * @param collection     The collection that the article belongs to.  Used to find entitlements.
     * @param contentsScope  For metadata, contentsScope is false, for content it is true.
     * @return an edge auth token if one could be retrieved and will be used; null otherwise
     * @throws IOException
     * @throws DistributionException
     */
    private EdgeAuthToken fetchMetadataEdgeAuthToken(Request.Builder requestBuilder,
                                                     Entity entity, Collection collection, boolean contentsScope)
            throws IOException, DistributionException {
        EdgeAuthToken token = null;
        String signature = null;
        String signingKeyId = null;
        String accessTicket = null;
        if (_entitlementService.isAuthenticationRequired()) {
            throw new DistributionException(ViewerExceptionCode.ENTITLEMENT_ERROR,
                    "Authentication required project but code path unimplemented", null, null, -1);
        }

        // A publication sends only its edge token. A collection sends its entitlement headers if
        // entitled. An article sends its token, with contents scope when requested. A protected
        // article, or a metered one while metering is off, instead needs the entitlement for the
        // combined collection and article product ids; this applies only to contents requests that
        // have a collection.
        if (entity instanceof Publication) {
            token = getValidEdgeAuthToken(entity);
        } else if (entity instanceof Collection) {
            Collection collectionEntity = (Collection) entity;
            if (collectionEntity.isEntitled()) {
                signature = collectionEntity.getEntitlement().getSignature();
                signingKeyId = collectionEntity.getEntitlement().getSigningKeyId();
                accessTicket = collectionEntity.getEntitlement().getAccessTicket();
            }
        } else if (entity instanceof Article){
            Article article = (Article) entity;
            token = getValidEdgeAuthToken(article, contentsScope);
            if (token == null && contentsScope && collection != null && (article.getAccessState() == AccessState.PROTECTED ||
                    (!_entitlementService.isMeteringEnabled() && article.getAccessState() == AccessState.METERED))) {
                // The protected or metered article needs an entitlement to be unlocked
                Entitlement entitlement = null;

                // Include the collection product ids when looking up the article's entitlement
                List<String> productIds = Lists.newArrayList(Iterables.concat(
                        collection.getProductIds(), article.getProductIds()));
                entitlement = _entitlementService.getExistingEntitlement(productIds);
                if (entitlement != null && entitlement.isEntitlement()) {
                    signature = entitlement.getSignature();
                    signingKeyId = entitlement.getSigningKeyId();
                    accessTicket = entitlement.getAccessTicket();
                } else {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "Couldn't get required headers for article: %s", entity.getName());
                }
            }
        }

        // Any path that left no signature falls back to the project access ticket, fetched on
        // demand. This throws if no ticket can be obtained, even when an edge token will be sent.
        if (signature == null) {
            ensureProjectAccessTicket();
            ProjectAccessTicket projectTicket = _entitlementService.getProjectAccessTicket();
            signature = projectTicket.signature;
            signingKeyId = projectTicket.signingKeyId;
            accessTicket = projectTicket.ticket;
        }

        // A valid edge token replaces the signature headers entirely; the two are never sent
        // together.
        if (token != null) {
            requestBuilder.addHeader("x-dps-edgeauth-token", token.token);
        } else {
            requestBuilder.addHeader(EntitlementService.SIGNATURE_HEADER, signature);
            requestBuilder.addHeader(EntitlementService.SIGNING_KEY_ID_HEADER, signingKeyId);
            requestBuilder.addHeader(
                    EntitlementService.TICKET_HEADER,
                    Base64.encodeToString(accessTicket.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        return token;
    }

    private void ensureProjectAccessTicket()
            throws IOException, DistributionException {
        // Project info is refreshed only when no ticket is cached. A second null after the refresh
        // is an error.
        if (_entitlementService.getProjectAccessTicket() == null) {
            _entitlementService.refreshProjectInfo();
            if (_entitlementService.getProjectAccessTicket() == null) {
                throw new DistributionException(
                        ViewerExceptionCode.ENTITLEMENT_ERROR,
                        "Couldn't fetch project access ticket", null, null, -1);
            }
        }
    }

    private EdgeAuthToken fetchEdgeAuthToken(Entity entity, Collection collection, boolean isThumbnail, boolean isGlide) {
        EdgeAuthToken authToken = null;
        if (entity != null) {
            Object lock = getEntityLock(entity);
            // Prevent a bunch of concurrent calls if it goes missing
            // by waiting till they finish one request. We call
            // getValidEdgeAuthToken again because it should be available
            // on subsequent calls.
            synchronized (lock) {
                // Only full-content article requests require a contents-scoped token; thumbnails
                // and other entity types accept any valid scope.
                boolean contentsScopeForValidTokenCheck = entity instanceof Article && !isThumbnail;
                authToken = getValidEdgeAuthToken(entity, contentsScopeForValidTokenCheck);
                if (authToken == null) {
                    // The recursive call takes the publication's lock while this entity's lock is
                    // held. Locks are therefore always acquired child first, then publication.
                    if (entity instanceof Banner || entity instanceof DynamicBanner || entity instanceof SharedResource) {
                        // These entities use the token of the current publication
                        authToken = fetchEdgeAuthToken(entity.getPublication().getCurrent(), null, isThumbnail, isGlide);
                    } else if (!isGlide || _networkUtils.isOnline()) {
                        try {
                            // The refresh issues a metadata HEAD request, which does not pass
                            // through this method. Any error is logged and swallowed: the caller
                            // gets null and sends the request without auth headers.
                            refreshEdgeAuthToken(entity, collection, (!isThumbnail && entity instanceof Article));
                            authToken = getValidEdgeAuthToken(entity);
                        }  catch(Exception error) {
                            DpsLog.e(DpsLogCategory.DELIVERY, error, "Failed to refresh edgeAuthToken");
                        }
                    }
                }
            }
        }
        return authToken;
    }

    /**
     * Looks for an edgeAuthToken that has been set on the specified entity.
     *
     * @param entity  The entity to get an edgeAuthToken from
     * @return an edgeAuthToken or null if the entity does not have one, the existing one is expired,
     *          or it is not valid because it was invalidated previously
     */
    private EdgeAuthToken getValidEdgeAuthToken(Entity entity) {
        return getValidEdgeAuthToken(entity, false);
    }

    /**
     * Looks for an edgeAuthToken of the right type that has been set on the specified entity.
     *
     * @param entity  The entity to get an edgeAuthToken from
     * @param contentsOfType  If true, we wont return token if the scope is not Contents.
     * @return an edgeAuthToken or null if the entity does not have one, the existing one is expired,
     *          or it is not valid because it was invalidated previously
     */
    private EdgeAuthToken getValidEdgeAuthToken(Entity entity, boolean contentsOfType) {
        EdgeAuthToken token = entity.getEdgeAuthToken();
        if (token == null) {
            token = null;
        } else {
            // Times are compared in whole epoch seconds. A token is usable while timestamp <= now
            // < timestamp + duration. Example: timestamp 1000 and duration 600 give validity from
            // 1000 through 1599, and rejection at 1600.
            long currentSystemTime = System.currentTimeMillis() / 1000;
            if (currentSystemTime >= (token.timestamp + token.duration)) {
                DpsLog.v(DpsLogCategory.ENTITLEMENT, "Edge auth token expired (%d >= %d + %d) for entity: \"%s\"",
                        currentSystemTime, token.timestamp, token.duration, entity.getName());
                token = null;
            } else if (token.timestamp > currentSystemTime) {
                // Token was created more recently than the current system time.
                // System time must have been changed, invalidate the authToken
                DpsLog.w(DpsLogCategory.ENTITLEMENT,
                        "Edge auth token is not valid because the current system time (%d) is less than the system time when the token was generated (%d). \"%s\"",
                        currentSystemTime, token.timestamp, entity.getName());
                token = null;
            } else if (contentsOfType && !"contents".equals(token.scope)) {
                //If we need contentsOfType, but the scope doesn't indicate contents, we're out.
                DpsLog.v(DpsLogCategory.ENTITLEMENT,
                        "Edge auth token's scope (%s) is not CONTENT. \"%s\"", token.scope, entity.getName());
                token = null;
            } else if (!token.isValid()) {
                DpsLog.v(DpsLogCategory.ENTITLEMENT,
                        "Edge auth token is not valid. We invalidated it somewhere. \"%s\"", entity.getName());
                token = null;
            }
        }
        return token;
    }

    /**
     * Gets an edgeAuthToken from the server and attaches it to the entity.
     *
     * @param entity  The entity to put an edgeAuthToken into
     */
    private void refreshEdgeAuthToken(Entity entity, Collection collection, boolean contentScope)
            throws IOException, DistributionException {
        // HEAD request on the entity's own href with its versioned mime type. Retry is off, so a
        // failure just leaves the entity without a new token.
        String url = _settingsService.createDeliveryUrl(entity.getSelfHref());
        String mimeType = _versionedMimeTypes.getMimeType(entity);
        TokenResponse tokenResponse = performHttpRequest(url, entity, collection, false, true, contentScope, mimeType, true, null, false);
        ResponseBody responseBody = tokenResponse.response.body();
        try {
            // A token is stored only from a successful response with the expected content type.
            if (tokenResponse.response.isSuccessful() && _httpUtils.isContentTypeValid(tokenResponse.response, mimeType)) {
                String edgeAuthToken = tokenResponse.response.header("x-dps-edgeauth-token");
                String expirationTime = tokenResponse.response.header("x-dps-edgeauth-expires-at");
                String scope = tokenResponse.response.header("x-dps-edgeauth-scope");
                if (edgeAuthToken == null || expirationTime == null) {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to set edgeAuthToken. Token and expiration must not be null. \"%s\"", entity.getName());
                    return;
                }

                // A non-numeric header makes parseLong throw NumberFormatException;
                // fetchEdgeAuthToken catches and logs it.
                long expirationSeconds = Long.parseLong(expirationTime);
                long serverDateMillis = _httpUtils.getMillisecondsFromDateHeader(tokenResponse.response);
                if (serverDateMillis <= 0) {
                    DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to process valid Date (%d) from response. \"%s\"", serverDateMillis, entity.getName());
                    return;
                }
                // The token's lifetime is the server expiration relative to the server date, counted from the local time
                EdgeAuthToken authToken = new EdgeAuthToken(edgeAuthToken, System.currentTimeMillis() / 1000, expirationSeconds - (serverDateMillis / 1000), scope);
                // Attached to the entity, where getValidEdgeAuthToken looks for it on later
                // requests.
                entity.setEdgeAuthToken(authToken);
                entity.backgroundPersist();
                DpsLog.v(DpsLogCategory.ENTITLEMENT, "Set new edgeAuthToken to entity: %s", entity.getName());
            } else {
                DpsLog.w(DpsLogCategory.ENTITLEMENT, "Failed to set new edgeAuthToken to entity: %s. Response code: %d", entity.getName(), tokenResponse.response.code());
            }
        } finally {
            if (responseBody != null) responseBody.close();
        }
    }

    /**
     * Fetches an object that can be used as an object lock for the given entity.
     *
     * @param entity  The entity that needs an object lock
     * @return a lock for the given entity, ensuring that there is one and only one dedicated lock
     * for an entity for all entitlement requests.
     */
    private Object getEntityLock(Entity entity) {
        Object entityLock;
        // Need to lock from accessing the _entityLocks until we can determine if we need to
        // create a new lock for this entity or not.
        synchronized (_entityLocks) {
            if (_entityLocks.containsKey(entity)) {
                entityLock = _entityLocks.get(entity);
            } else {
                entityLock = new Object();
                _entityLocks.put(entity, entityLock);
            }
        }
        return entityLock;
    }
}
