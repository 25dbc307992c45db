package com.elretor.destinations.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.auth.AuthenticationProvider;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.entitlement.EntitlementService;

import dagger.ObjectGraph;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The graph that MainApplication builds from ApplicationModule.
 */
@RunWith(RobolectricTestRunner.class)
public class ApplicationGraphTest {

    @Test
    public void graphSharesSingletonsWithInjectedObjectsAndStatics() {
        ObjectGraph graph = MainApplication.getApplication().getApplicationGraph();

        // ExternalIntentHandler injects itself through the graph; UriUtils got its statics at start.
        ExternalIntentHandler handler = new ExternalIntentHandler();
        assertNotNull(handler._fileUtils);
        assertSame(UriUtils._externalIntentHandler._fileUtils, handler._fileUtils);

        assertSame(graph.get(SettingsService.class), graph.get(SettingsService.class));
        // The module's provider hands out the entitlement service singleton as the sign-in provider.
        assertSame(graph.get(EntitlementService.class), graph.get(AuthenticationProvider.class));
    }
}
