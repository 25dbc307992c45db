package com.elretor.destinations.configuration;

import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.StandInApp;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import stubs.server.StandInServer;

/**
 * The stand-in server (stubs/server) on a copy of its sample content, with the app's endpoints
 * taken from its configuration service, and the launch of CollectionActivity against it.
 */
public final class StandInFixture {
    public final Path content;
    public final StandInServer server;

    private StandInFixture(Path content, StandInServer server) {
        this.content = content;
        this.server = server;
    }

    /**
     * @param edits pairs of (file in the content folder, old text, new text) applied to the copy
     */
    public static StandInFixture start(Path folder, String... edits) throws Exception {
        Path content = StandInContent.copy(folder.toFile());
        for (int i = 0; i < edits.length; i += 3) {
            Path file = content.resolve(edits[i]);
            String text = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
            if (!text.contains(edits[i + 1])) {
                throw new IOException(edits[i] + " has no " + edits[i + 1]);
            }
            Files.write(file, text.replace(edits[i + 1], edits[i + 2]).getBytes(StandardCharsets.UTF_8));
        }
        StandInServer server = StandInContent.start(content);
        return new StandInFixture(content, server);
    }

    public void stop() {
        server.stop();
    }

    /**
     * Starts the launcher activity and waits until it shows the top-level content.
     */
    public static CollectionActivity launch() throws InterruptedException {
        return StandInApp.launchActivity().get();
    }

    public static CollectionContext context(CollectionActivity activity) {
        return activity.getFocusCollectionFragment().getCollectionContext();
    }

}
