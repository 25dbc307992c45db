package com.elretor.destinations.configuration;

import java.io.IOException;

import dagger.ObjectGraph;

/**
 * Test-only: has the app's configuration service take its endpoints from the given configuration
 * service URL (for tests outside this package, where ConfigurationService is not visible).
 */
public final class StandInEndpoints {
    private StandInEndpoints() {
    }

    public static void use(ObjectGraph graph, String configurationUrl) throws IOException {
        graph.get(ConfigurationService.class).refreshEndpoints(configurationUrl);
    }
}
