package com.elretor.destinations.extensibility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.StandInApp;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.webview.DpsSystemWebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CordovaBridge;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

/**
 * An HTML article's page reaches the app's plugins (named in res/xml/config.xml) through
 * Cordova's bridge, as cordova.js does: it asks for the bridge secret with a "gap_init:" prompt,
 * then calls exec on the "_cordovaNative" interface and collects later results with
 * retrieveJsMessages. Only trusted content (or the EnableExtensibility preference) gets them.
 */
@RunWith(RobolectricTestRunner.class)
public class CordovaPluginsTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInApp _app;

    @Before
    public void setUp() throws Exception {
        _app = new StandInApp(_folder.getRoot());
        // The publication opens on its first article, "welcome" (trusted).
        _app.edit("views/top.json", "\"openTo\": \"browsePage\"", "\"openTo\": \"contentView\"");
    }

    @After
    public void tearDown() {
        _app.stop();
    }

    @Test
    public void aTrustedArticlesPageCallsTheAppsPlugins() throws Exception {
        Page page = new Page(_app.launch(), "welcome");

        JSONObject info = new JSONObject(page.exec("CQMContext", "getInfo", "[]", "S"));
        assertEquals("article", info.getString("type"));
        assertEquals("urn:localpub:article:welcome", info.getJSONObject("entity").getString("id"));
        assertEquals("Welcome", info.getJSONObject("entity").getJSONObject("metadata").getString("title"));

        JSONObject device = new JSONObject(page.exec("CQMDevice", "getDeviceInfo", "[]", "S"));
        assertEquals("Phone", device.getString("class"));

        // An action the plugin lacks is refused (invalid action, status 7).
        page.exec("CQMDevice", "getBatteryInfo", "[]", "F07");

        JSONObject application = new JSONObject(page.exec("CQMApplication", "getApplicationInfo", "[]", "S"));
        assertEquals("com.elretor.destinations", application.getString("id"));
        assertTrue(application.getBoolean("isAppSearchEnabled"));

        // An action answered later from the background executor arrives through the queue (or
        // with the call, when the executor is quicker than the bridge).
        String encoded = page.call("CQMContext", "getEntity", "[\"city-guide\",\"Article\",false]");
        JSONObject entity = new JSONObject(encoded == null || encoded.isEmpty()
                ? page.retrieve("S") : page.payload(encoded, "CQMContext" + page._calls, "S"));
        assertEquals("City guide", entity.getJSONObject("metadata").getString("title"));
    }

    @Test
    public void anUntrustedArticlesPageIsRefusedTheBridge() throws Exception {
        _app.edit("articles/welcome/article.json", "\"isTrustedContent\": true", "\"isTrustedContent\": false");
        Page page = new Page(_app.launch(), "welcome");

        assertEquals("", page._secretText);
        assertNull(page.call("CQMDevice", "getDeviceInfo", "[]"));
    }

    @Test
    @Config(shadows = CordovaPluginsTest.ScriptsKept.class)
    public void aPagesLoadGetsTheBridgeScriptsAndItsCordovaJsFromTheAssets() throws Exception {
        Page page = new Page(_app.launch(), "welcome");
        ScriptsKept shadow = Shadow.extract(page._webView);
        WebViewClient client = shadow.getWebViewClient();

        // The event bridge, the DOM walker and the new-windows script are injected when the page has loaded.
        shadow._scripts.clear();
        client.onPageFinished(page._webView, shadow.getLastLoadedUrl());
        assertTrue(shadow._scripts.toString(), shadow._scripts.size() >= 3);
        assertTrue(shadow._scripts.get(0).contains("_adobedps_native_overlay.jsEvent"));
        assertTrue(shadow._scripts.get(1).contains("_adobedps_native_overlay.api15CanScroll"));
        assertTrue(shadow._scripts.get(2).contains("_adobedps_native_overlay.openInNewWindow"));

        // The page's cordova.js (beside index.html) is Cordova's script for the framework's version.
        WebResourceResponse cordova = client.shouldInterceptRequest(page._webView, page._origin.replace("index.html", "cordova.js"));
        assertNotNull(cordova);
        String script = new String(cordova.getData().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(script.contains("PLATFORM_VERSION_BUILD_LABEL = '10.1.1'"));
    }

    /** Keeps every script that a web view is given to run (Robolectric's shadow keeps only the last). */
    @Implements(WebView.class)
    public static class ScriptsKept extends ShadowWebView {
        final List<String> _scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            _scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }

    @Test
    public void aTrustedArticlesLinksGoToAnArticleAndOpenTheBrowser() throws Exception {
        CollectionActivity activity = _app.launch();
        Page page = new Page(activity, "welcome");
        // A tap on a link of the page asks the web view's client whether to load it.
        WebViewClient client = shadowOf(page._webView).getWebViewClient();

        assertTrue(client.shouldOverrideUrlLoading(page._webView, "https://example.org/"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no activity started for the web link", browser);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.org/", browser.getDataString());

        assertTrue(client.shouldOverrideUrlLoading(page._webView, "navto://city-guide"));
        StandInApp.waitFor("city-guide in focus", () -> "city-guide".equals(activity.getFocusCollectionFragment()
                .getCollectionContext().getCollectionElementInFocus().getContentElement().getName()) ? true : null);
    }

    /** The page of an article's web view, talking to the app as cordova.js does. */
    private static class Page {
        private final DpsSystemWebView _webView;
        private final Object _api;
        private final int _secret;
        final String _secretText;
        final String _origin;
        private int _calls;

        Page(CollectionActivity activity, String articleName) throws InterruptedException {
            _webView = StandInApp.waitFor(articleName + " web view", () -> {
                for (DpsSystemWebView view : StandInApp.find(activity.getWindow().getDecorView(), DpsSystemWebView.class)) {
                    if (view.getDpsWebViewContext() != null && view.getDpsWebViewContext().getContentElement() != null
                            && articleName.equals(view.getDpsWebViewContext().getContentElement().getName())) {
                        return view;
                    }
                }
                return null;
            });
            Article article = (Article) _webView.getDpsWebViewContext().getContentElement();
            _origin = "file://" + new File(article.getRoot(), "index.html").getAbsolutePath();
            Object engine = ReflectionHelpers.getField(_webView, "parentEngine");
            CordovaBridge bridge = ReflectionHelpers.getField(engine, "bridge");
            // Bridge mode 0: the page polls for results.
            _secretText = bridge.promptOnJsPrompt(_origin, "", "gap_init:0");
            _secret = _secretText.isEmpty() ? -1 : Integer.parseInt(_secretText);
            _api = shadowOf(_webView).getJavascriptInterface("_cordovaNative");
            assertNotNull(_api);
        }

        /**
         * Calls a plugin action; returns the payload of its immediate result, which must have the
         * given start ("S" success, "F" failure, "F07" invalid action), or "" when expected is null
         * and there is none.
         */
        String exec(String service, String action, String args, String expected) throws Exception {
            // Cordova 10 lets a file:// page (as articles are) init the bridge only when config.xml
            // sets AndroidInsecureFileModeEnabled.
            assertTrue("no bridge secret for the page", _secret >= 0);
            String callbackId = service + (_calls + 1);
            String encoded = call(service, action, args);
            if (expected == null) {
                assertTrue(encoded, encoded == null || encoded.isEmpty());
                return "";
            }
            return payload(encoded, callbackId, expected);
        }

        /** exec as the page calls it; returns the encoded immediate results. */
        String call(String service, String action, String args) {
            String callbackId = service + (++_calls);
            return ReflectionHelpers.callInstanceMethod(_api, "exec",
                    ReflectionHelpers.ClassParameter.from(int.class, _secret),
                    ReflectionHelpers.ClassParameter.from(String.class, service),
                    ReflectionHelpers.ClassParameter.from(String.class, action),
                    ReflectionHelpers.ClassParameter.from(String.class, callbackId),
                    ReflectionHelpers.ClassParameter.from(String.class, args));
        }

        /** Waits for the result of the last call. */
        String retrieve(String expected) throws Exception {
            String callbackId = "CQMContext" + _calls;
            String encoded = null;
            for (int i = 0; i < 500 && encoded == null; i++) {
                StandInApp.idle();
                encoded = ReflectionHelpers.callInstanceMethod(_api, "retrieveJsMessages",
                        ReflectionHelpers.ClassParameter.from(int.class, _secret),
                        ReflectionHelpers.ClassParameter.from(boolean.class, false));
            }
            return payload(encoded, callbackId, expected);
        }

        /** One message: "LENGTH KIND KEEP STATUS CALLBACKID PAYLOAD". */
        private String payload(String encoded, String callbackId, String expected) {
            assertNotNull("result of " + callbackId, encoded);
            String message = encoded.substring(encoded.indexOf(' ') + 1);
            assertTrue(message, message.startsWith(expected));
            String afterId = message.substring(message.indexOf(' ' + callbackId + ' ') + callbackId.length() + 2);
            return afterId.isEmpty() ? afterId : afterId.substring(afterId.charAt(0) == '{' || afterId.charAt(0) == '[' ? 0 : 1);
        }
    }
}
