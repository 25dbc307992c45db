package com.elretor.destinations.configuration;

import dagger.ObjectGraph;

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
}
