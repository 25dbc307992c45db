/*
 * Tests how SettingsService and ConfigurationService get their endpoints from a configuration
 * service, here a StandInServer serving only publication.json and server.json. The first test
 * redirects the settings' configuration URL by reflection, clears all known endpoints and sends a
 * connectivity broadcast. It then checks that the endpoints are fetched, saved under
 * "ConfigurationPrefs" and not fetched again by a later broadcast. The second test calls
 * refreshEndpoints and getEndpoints with failing URLs to check that the in-memory copy is kept,
 * that the saved copy is used when memory is empty, and that the failure reaches the caller when
 * neither exists.
 */
package com.elretor.destinations.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.elretor.destinations.MainApplication;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import dagger.ObjectGraph;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/**
 * At start the app reads its settings, asks the configuration service they name for the
 * endpoints (again when the network changes, until it has them) and keeps a copy of them.
 */
@RunWith(RobolectricTestRunner.class)
public class AppBootstrapTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private StandInServer _server;
    private ObjectGraph _graph;
    private SettingsService _settings;
    private ConfigurationService _configuration;
    private SharedPreferences _saved;

    @Before
    public void setUp() throws Exception {
        Path content = _folder.getRoot().toPath().resolve("content");
        // createDirectories is repeated on each pass, which does no harm because it accepts a
        // folder that already exists.
        for (String file : new String[] {"publication.json", "server.json"}) {
            Files.createDirectories(content);
            Files.copy(new File("stubs/server/content", file).toPath(), content.resolve(file));
        }
        // Port 0 lets the server choose a free port, which getPort later reports.
        _server = StandInServer.start(0, content);
        _graph = MainApplication.getApplication().getApplicationGraph();
        _settings = _graph.get(SettingsService.class);
        _configuration = _graph.get(ConfigurationService.class);
        // These are the preferences where the service saves its fetched endpoints; the tests read
        // them and clear them.
        _saved = MainApplication.getAppContext().getSharedPreferences("ConfigurationPrefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        _server.stop();
    }

    private String edge() {
        return "http://localhost:" + _server.getPort() + "/edge";
    }

    /** Forgets the endpoints held in memory and on disk (after a fetch already running ends). */
    private void forgetEndpoints() {
        // Holding the service's monitor makes the clearing wait for any code that is synchronized
        // on the service to finish.
        synchronized (_configuration) {
            _configuration.getCachedEndpoints().clear();
            // commit writes synchronously, so the saved copy is gone before the next step runs.
            _saved.edit().clear().commit();
        }
    }

    @Test
    public void endpointsComeFromTheConfiguredServiceWhenTheNetworkChanges() throws Exception {
        assertEquals("localpub", _settings.getProjectId());

        // The settings' configuration service is not running here; it is now the stand-in's.
        Field settingsField = SettingsService.class.getDeclaredField("_settings");
        settingsField.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, Object> settings = (Map<String, Object>) settingsField.get(_settings);
        settings.put("Endpoints/ConfigurationService", _server.getConfigurationUrl());
        forgetEndpoints();

        MainApplication.getAppContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to the app's receivers; the fetch itself
        // completes off that thread, hence the polling below.
        shadowOf(Looper.getMainLooper()).idle();
        // Waits at most 250 × 20 ms, about five seconds, for the delivery endpoint to arrive.
        for (int i = 0; i < 250 && _settings.getCachedDeliveryEndpoint() == null; i++) {
            Thread.sleep(20);
        }
        assertEquals(edge(), _settings.getCachedDeliveryEndpoint());
        assertEquals(edge(), _saved.getString("edge", null));
        // The logging endpoint comes from the same response as the edge endpoint.
        assertEquals("http://localhost:" + _server.getPort() + "/logging", _settings.getLoggingEndpoint());

        // Once fetched, a network change asks no more.
        forgetEndpoints();
        MainApplication.getAppContext().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        // A fixed wait is given to any fetch the broadcast might start, so a null endpoint
        // afterwards shows that none ran.
        Thread.sleep(500);
        assertNull(_settings.getCachedDeliveryEndpoint());
    }

    @Test
    public void aFailingServiceLeavesTheEndpointsAsTheyWereOrAsSaved() throws Exception {
        forgetEndpoints();
        // This successful refresh fills the in-memory copy and the saved copy that the later steps
        // rely on.
        _configuration.refreshEndpoints(_server.getConfigurationUrl());
        String unknownPath = "http://localhost:" + _server.getPort() + "/nothing";

        try {
            // A 404 response has to raise IOException; the test fails if it is read as endpoints.
            _configuration.refreshEndpoints(unknownPath);
            fail("404 taken as endpoints");
        } catch (IOException expected) {
        }
        // The failed refresh has left the delivery endpoint from the earlier successful fetch in
        // place.
        assertEquals(edge(), _settings.getDeliveryEndpoint());

        // Nothing in memory and the service unreachable: the saved copy is used.
        String unreachable = "http://localhost:1/config";
        synchronized (_configuration) {
            // Only memory is cleared here; the saved preferences stay, so getEndpoints can fall
            // back to them.
            _configuration.getCachedEndpoints().clear();
        }
        assertEquals(edge(), _configuration.getEndpoints(unreachable).get("edge"));

        // Nothing saved either: the failure reaches the caller.
        forgetEndpoints();
        try {
            _configuration.getEndpoints(unreachable);
            fail("no endpoints and no failure");
        } catch (IOException expected) {
        }
        // The failed fetch has not filled the in-memory endpoints.
        assertTrue(_configuration.getCachedEndpoints().isEmpty());
    }
}
