package com.elretor.destinations.configuration;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import stubs.server.StandInServer;

/**
 * Test-only: a fresh copy of the stand-in server's sample content (stubs/server/content, without
 * its state file) in a folder, and the stand-in started on it.
 */
public final class StandInContent {
    private StandInContent() {
    }

    public static Path copy(File folder) throws IOException {
        Path from = new File("stubs/server/content").toPath();
        Path to = folder.toPath().resolve("content");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else if (!file.getFileName().toString().equals("server-state.json")) {
                    Files.copy(file, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
        return to;
    }

    /** Starts the stand-in on the content and points the app's configuration service at it. */
    public static StandInServer start(Path content) throws IOException {
        StandInServer server = StandInServer.start(0, content);
        TestEndpoints.useStandIn(com.elretor.destinations.MainApplication.getApplication().getApplicationGraph(), server);
        return server;
    }

    public static String state(Path content) throws IOException {
        Path file = content.resolve("server-state.json");
        return Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }
}
