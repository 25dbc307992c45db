package com.elretor.destinations.configuration;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationState;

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
 * its state file) in a folder, the stand-in started on it, and reading the app's content from it.
 */
public final class StandInContent {
    private StandInContent() {
    }

    public static Path copy(File folder) throws IOException {
        Path to = folder.toPath().resolve("content");
        copyTree(new File("stubs/server/content").toPath(), to);
        return to;
    }

    /** Copies a folder of content, without the stand-in's state file. */
    public static void copyTree(Path from, Path to) throws IOException {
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
    }

    /** Starts the stand-in on the content and points the app's configuration service at it. */
    public static StandInServer start(Path content) throws IOException {
        StandInServer server = StandInServer.start(0, content);
        TestEndpoints.useStandIn(MainApplication.getApplication().getApplicationGraph(), server);
        return server;
    }

    /** Refreshes the current publication and its top-level view from the server. */
    public static Collection refreshTopLevelView() throws Exception {
        completed(MainApplication.getPublication().getCurrent().refresh());
        CollectionElement element = MainApplication.getPublication().getCurrent().getTopLevelContent();
        completed(((Collection) element.getContentElement()).refresh());
        return (Collection) element.getContentElement();
    }

    public static CollectionElement element(Collection collection, String name) {
        for (CollectionElement element : collection.getLeadingChunk().getElements()) {
            if (element.getContentElement().getName().equals(name)) {
                return element;
            }
        }
        throw new AssertionError("No element " + name);
    }

    /** Waits for the operation and fails unless it completed. */
    public static void completed(Operation<?> operation) throws Exception {
        operation.waitForCompletion();
        if (operation.getState() != OperationState.COMPLETED) {
            throw new AssertionError(operation + " ended " + operation.getState(), operation.getThrowable());
        }
    }

    public static String state(Path content) throws IOException {
        Path file = content.resolve("server-state.json");
        return Files.isRegularFile(file) ? new String(Files.readAllBytes(file), StandardCharsets.UTF_8) : "";
    }
}
