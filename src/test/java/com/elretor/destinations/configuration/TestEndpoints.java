package com.elretor.destinations.configuration;

import dagger.ObjectGraph;

import java.io.File;
import java.io.IOException;

import stubs.server.StandInServer;

/**
 * Test-only access to the endpoints the configuration service holds, so a test can point one of
 * them at a local server. Endpoints held in memory are used as they are, without asking the
 * configuration service again.
 */
public final class TestEndpoints {
    private TestEndpoints() {
    }

    public static void set(ObjectGraph graph, String name, String url) {
        ConfigurationService configurationService = graph.get(ConfigurationService.class);
        // Same monitor as getEndpoints, so a fetch already running at start-up finishes first and
        // cannot replace the map after this entry is in.
        synchronized (configurationService) {
            configurationService.getCachedEndpoints().put(name, url);
        }
    }

    /**
     * Starts the stand-in server (stubs/server) on a free port over a copy of the sample content
     * in {@code folder}, and points the app at it through the app's own configuration fetch.
     */
    public static StandInServer startStandIn(ObjectGraph graph, File folder) throws IOException {
        StandInServer server = StandInServer.start(0, StandInContent.copy(folder));
        useStandIn(graph, server);
        return server;
    }

    public static void useStandIn(ObjectGraph graph, StandInServer server) throws IOException {
        graph.get(ConfigurationService.class).refreshEndpoints(server.getConfigurationUrl());
    }
}
