/*
 * Serves the entitlement endpoints from a MockWebServer, routing each request on its path below
 * "/entitlement" to a canned JSON answer built from public sets and flags that tests change
 * between calls. Requests are handled on the server's threads, which is why the collections are
 * synchronized and the flags volatile. Every path is logged before it is routed, and count tallies
 * the log. A request counts as signed in only when its authToken query parameter equals TOKEN.
 * Malformed JSON bodies get 400 and unknown paths get 404.
 */
package com.elretor.destinations.entitlement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A small entitlement server on a MockWebServer, answering the requests of EntitlementService.
 * One user ("reader"/"secret", token "token-1") exists. Products in userGrants are granted only
 * with that token; products in deviceGrants (bought with an accepted receipt) to anyone.
 */
public class FakeEntitlementServer extends Dispatcher {
    /**
     * Returned by /signIn and /token/refresh, and compared with the authToken query parameter on
     * every request.
     */
    public static final String TOKEN = "token-1";

    /**
     * Started by the constructor, with this object as its dispatcher.
     */
    public final MockWebServer server = new MockWebServer();
    public final Set<String> userGrants = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> deviceGrants = Collections.synchronizedSet(new HashSet<String>());
    public final Set<String> expired = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Paths below "/entitlement", logged before routing, so rejected and unknown requests are
     * counted too.
     */
    public final List<String> paths = Collections.synchronizedList(new ArrayList<String>());
    /**
     * When false, /receipts answers 400 and grants nothing.
     */
    public volatile boolean acceptReceipts = true;
    public volatile boolean meteringEnabled = false;
    /**
     * Decremented only when a new entity id is consumed while metering is on; a repeat view costs
     * nothing.
     */
    public volatile int remainingPreviews = 0;
    /**
     * Insertion order is kept, so the preview JSON lists consumed ids in the order they were first
     * viewed.
     */
    public final Set<String> consumedPreviews = Collections.synchronizedSet(new LinkedHashSet<String>());

    public FakeEntitlementServer() throws Exception {
        // The dispatcher is set before start, so every request is routed through dispatch.
        server.setDispatcher(this);
        server.start();
    }

    public String endpoint() {
        String url = server.url("/entitlement").toString();
        // Strips a trailing slash, for example ".../entitlement/" becomes ".../entitlement", so
        // the service can append "/signIn" and similar paths.
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    public int count(String path) {
        // Copies the log first; the copy is taken under the list's lock, so a request arriving
        // meanwhile cannot disturb the count.
        return Collections.frequency(new ArrayList<String>(paths), path);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        // For example, "/entitlement/signIn" becomes "/signIn".
        String path = url.encodedPath().substring("/entitlement".length());
        paths.add(path);
        boolean signedIn = TOKEN.equals(url.queryParameter("authToken"));
        try {
            // Any project id matches; isAuthenticated reflects only the token on this request.
            if (path.startsWith("/projects/")) {
                JSONObject json = new JSONObject()
                        .put("accessTicket", "project-ticket").put("signature", "project-sig").put("signingKeyId", "k1")
                        .put("authenticationRequired", false).put("authenticationEnabled", true)
                        .put("authenticationUsingWebView", false).put("isAuthenticated", signedIn)
                        .put("articlePreview", preview());
                return json(200, json);
            } else if (path.equals("/signIn")) {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                // optString gives "" for a missing field, so a body without credentials gets 401.
                if ("reader".equals(body.optString("username")) && "secret".equals(body.optString("password"))) {
                    return json(200, new JSONObject().put("authToken", TOKEN).put("expiresIn", 3600));
                }
                return new MockResponse().setResponseCode(401);
            } else if (path.equals("/token/refresh")) {
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                // Token refresh reads the token from the body, not from the query.
                if (TOKEN.equals(body.optString("authToken"))) {
                    return json(200, new JSONObject().put("authToken", TOKEN));
                }
                return new MockResponse().setResponseCode(401);
            } else if (path.equals("/signOut")) {
                return new MockResponse().setResponseCode(204);
            } else if (path.equals("/entitlements")) {
                JSONArray entitlements = new JSONArray();
                for (String productId : url.queryParameterValues("productId")) {
                    // Granted if it is a device grant, or a user grant while signed in.
                    if (deviceGrants.contains(productId) || (signedIn && userGrants.contains(productId))) {
                        // One day is 86,400,000 ms. Expired products start two days back, so their
                        // window ended a day ago; the others start now and run a day.
                        long day = 24L * 3600 * 1000;
                        entitlements.put(new JSONObject().put("productId", productId)
                                .put("sources", new JSONArray().put("purchase"))
                                .put("timeStamp", System.currentTimeMillis() - (expired.contains(productId) ? 2 * day : 0))
                                .put("duration", day)
                                .put("accessTicket", "ticket-" + productId).put("signature", "sig-" + productId)
                                .put("signingKeyId", "k1"));
                    }
                }
                return json(200, new JSONObject().put("entitlements", entitlements));
            } else if (path.equals("/offers")) {
                JSONArray offers = new JSONArray();
                // Offers do not depend on the grant sets: each requested product id gets one.
                for (String productId : url.queryParameterValues("productId")) {
                    offers.put(new JSONObject().put("productId", productId).put("label", "Issue " + productId)
                            .put("description", "One issue").put("price", "$1.99").put("type", "single").put("isFree", false));
                }
                return json(200, new JSONObject().put("offers", offers));
            } else if (path.equals("/receipts")) {
                // The body is parsed before acceptReceipts is checked, so a body that is not JSON
                // or lacks productId gets 400 either way.
                JSONObject body = new JSONObject(request.getBody().readUtf8());
                if (!acceptReceipts) {
                    return new MockResponse().setResponseCode(400);
                }
                deviceGrants.add(body.getString("productId"));
                return new MockResponse().setResponseCode(200);
            } else if (path.equals("/articlePreview")) {
                String entityId = new JSONObject(request.getBody().readUtf8()).getString("entityId");
                // Uses the same lock as preview(), so the check, the add and the decrement are
                // atomic, and an answer never shows a half-applied view. With remainingPreviews at
                // 1, a first view of m1 drops it to 0 and a second view of m1 changes nothing.
                synchronized (this) {
                    if (meteringEnabled && remainingPreviews > 0 && consumedPreviews.add(entityId)) {
                        remainingPreviews--;
                    }
                }
                // Answers with the current preview state whether or not a preview was consumed.
                return json(200, preview());
            }
        } catch (JSONException e) {
            // Covers both unparsable bodies and missing required keys.
            return new MockResponse().setResponseCode(400);
        }
        return new MockResponse().setResponseCode(404);
    }

    /**
     * Synchronized with the /articlePreview update so that the count and the consumed list are
     * read together.
     */
    private synchronized JSONObject preview() throws JSONException {
        return new JSONObject().put("enabled", meteringEnabled).put("period", "month").put("threshold", 3)
                .put("nextPeriodStart", 4102444800000L).put("remainingPreviews", remainingPreviews)
                .put("consumedPreviews", new JSONArray(new ArrayList<String>(consumedPreviews)));
    }

    private static MockResponse json(int code, JSONObject json) {
        // Sets a JSON content type on every JSON answer.
        return new MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(json.toString());
    }
}
