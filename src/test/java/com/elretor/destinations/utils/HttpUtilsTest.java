/*
 * Exercises the HttpUtils from the application's object graph against a MockWebServer that is
 * started fresh for each test. Requests are built with its helpers and sent through its own HTTP
 * client, then checked twice: as the server recorded them, and through HttpUtils's response
 * readers. The sign-in service from the same graph posts through that client, and the template
 * helpers need no server at all.
 */
package com.elretor.destinations.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.entitlement.DirectEntitlementResponse;
import com.elretor.destinations.entitlement.DirectEntitlementService;
import com.elretor.destinations.operation.VersionedEntityMimeTypes;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import dagger.ObjectGraph;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.http.HttpDate;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * HttpUtils from the app's graph, against a local server.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {

    /**
     * Started in setUp and shut down in tearDown, so each test gets its own port and its own queue
     * of canned responses, which are served in the order they were enqueued.
     */
    private MockWebServer _server;
    private ObjectGraph _graph;
    private HttpUtils _httpUtils;

    @Before
    public void setUp() throws Exception {
        _server = new MockWebServer();
        _server.start();
        _graph = MainApplication.getApplication().getApplicationGraph();
        _httpUtils = _graph.get(HttpUtils.class);
    }

    @After
    public void tearDown() throws Exception {
        _server.shutdown();
    }

    @Test
    public void getSendsParametersAndHeadersAndReadsResponseHeaders() throws Exception {
        // This is a whole number of seconds. HTTP dates carry no milliseconds, so only such a
        // value survives the format and parse round trip and can be compared exactly at the end.
        Date serverDate = new Date(1700000000000L);
        _server.enqueue(new MockResponse().setBody("{}")
                .setHeader("Content-Type", "Application/VND.adobe.article+json;version=\"2\"")
                .setHeader("Date", HttpDate.format(serverDate)));

        // Spaces go out as plus and reserved characters as percent escapes, so "a b&c" becomes
        // "a+b%26c". The é becomes its two UTF-8 bytes, %C3%A9.
        Request.Builder builder = _httpUtils.createRequestBuilder().url(_server.url("/entity") + "?"
                + _httpUtils.encodeUrlParameters(Arrays.asList(new NameValuePair("q", "a b&c"), new NameValuePair("u", "\u00e9"))));
        _httpUtils.addMimeType(builder, VersionedEntityMimeTypes.ARTICLE);
        _httpUtils.setHeaders(builder, Arrays.asList(new NameValuePair("x-dps-edgeauth-token", "tok")));
        Response response = _httpUtils.getHttpClient().newCall(builder.build()).execute();
        // Closing frees the connection. The checks below still work because they read only the
        // response headers, not the body.
        response.close();

        RecordedRequest request = _server.takeRequest();
        assertEquals("GET", request.getMethod());
        assertEquals("/entity?q=a+b%26c&u=%C3%A9", request.getPath());
        assertEquals(VersionedEntityMimeTypes.ARTICLE, request.getHeader("Accept"));
        assertEquals("tok", request.getHeader("x-dps-edgeauth-token"));
        // The served type differs in case and quotes its version, yet it must be accepted; the
        // last test shows version 1 and another type being rejected.
        assertTrue(_httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.ARTICLE));
        assertEquals(serverDate.getTime(), _httpUtils.getMillisecondsFromDateHeader(response));
    }

    @Test
    public void directSignInPostsXmlAndReportsAFailedStatus() throws Exception {
        // The two responses are used in order: the first by the successful sign-in, the second by
        // the rejected one.
        _server.enqueue(new MockResponse().setResponseCode(200)
                .setBody("<result httpResponseCode=\"200\"><authToken>t1</authToken></result>"));
        _server.enqueue(new MockResponse().setResponseCode(401).setBody("denied"));
        DirectEntitlementService service = _graph.get(DirectEntitlementService.class);
        String endpoint = _server.url("/ent").toString();

        DirectEntitlementResponse ok = service.getToken(endpoint, "a@b.c", "pw", "app.id");
        RecordedRequest post = _server.takeRequest();
        assertEquals("POST", post.getMethod());
        // Only the prefix is checked, because the appVersion value comes from the running app.
        assertTrue(post.getPath(), post.getPath().startsWith("/ent/SignInWithCredentials?appId=app.id&appVersion"));
        assertTrue(post.getHeader("Content-Type").startsWith("application/xml"));
        assertEquals("<credentials><emailAddress>a@b.c</emailAddress><password>pw</password></credentials>", post.getBody().readUtf8());
        assertEquals("t1", ok.token);

        DirectEntitlementResponse denied = service.getToken(endpoint, "a@b.c", "bad", "app.id");
        assertEquals(401, denied.httpResponseCode);
        assertNull(denied.token);
    }

    @Test
    public void contentTypeMustMatchTypeAndVersionAndMissingDateIsZero() throws Exception {
        _server.enqueue(new MockResponse().setHeader("Content-Type", "application/vnd.adobe.article+json; version=1"));
        _server.enqueue(new MockResponse().setHeader("Content-Type", "application/vnd.adobe.view+json; version=2"));
        _server.enqueue(new MockResponse().removeHeader("Content-Type"));
        // One immutable request is sent three times, and each call uses the next queued response:
        // a wrong version, a wrong type, then no Content-Type.
        Request request = _httpUtils.createRequestBuilder().url(_server.url("/")).build();
        for (int i = 0; i < 3; i++) {
            Response response = _httpUtils.getHttpClient().newCall(request).execute();
            response.close();
            assertFalse("response " + i, _httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.ARTICLE));
            if (i == 2) {
                // Date is stripped from a copy of the response, so the zero result does not depend
                // on whether the server added one.
                assertEquals(0, _httpUtils.getMillisecondsFromDateHeader(response.newBuilder().removeHeader("Date").build()));
            }
        }
    }

    @Test
    public void templatesExpandEncodedValuesAndDropMissingOnes() {
        Map<String, String> vars = new HashMap<>();
        vars.put("entityType", "article");
        vars.put("entityName", "a b/c");
        vars.put("base", "https://h/x?y=1");
        vars.put("redirectUrl", "aemm://auth{?errorCode}");

        // A plain variable is percent-encoded, slash included, and here a space becomes %20, not
        // the plus used for query parameters. The undefined deviceSegment drops its whole {?...}
        // part.
        assertEquals("/p/article/a%20b%2Fc", _httpUtils.expandTemplates("/p/{entityType}/{entityName}{?deviceSegment}", vars));
        assertEquals("/find?entityType=article&entityName=a%20b%2Fc",
                _httpUtils.expandTemplates("/find{?entityType,entityName}", vars));
        // The + form inserts base unchanged. The plain form encodes every reserved character of
        // redirectUrl, braces included, so the template inside that value is not expanded.
        assertEquals("https://h/x?y=1&r=aemm%3A%2F%2Fauth%7B%3FerrorCode%7D",
                _httpUtils.expandTemplates("{+base}&r={redirectUrl}", vars));
        // When a query is already present, the parameter is appended after an ampersand.
        assertEquals("/v?deviceSegment=phone&embed=all", _httpUtils.includeEmbedAllParam("/v?deviceSegment=phone"));
    }
}
