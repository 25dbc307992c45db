package com.elretor.destinations.collectionview.controller;

import static com.elretor.destinations.collectionview.StandInApp.idle;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.elretor.destinations.collectionview.CollectionActivity;
import com.elretor.destinations.collectionview.CollectionContext;
import com.elretor.destinations.collectionview.CollectionFragment;
import com.elretor.destinations.collectionview.StandInApp;
import com.elretor.destinations.configuration.StandInContent;

import java.io.IOException;
import java.time.Duration;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.server.StandInServer;

/**
 * Test support: the stand-in server on a copy of the sample publication whose top-level view
 * opens to its content view with the given elements, and the launcher activity started on it.
 */
public final class StandInReader {
    public final Path content;
    public final StandInServer server;

    public StandInReader(Path folder, String... articles) throws IOException {
        content = StandInContent.copy(folder.toFile());
        StringBuilder elements = new StringBuilder();
        for (String element : elements(articles)) {
            elements.append(elements.length() == 0 ? "" : ",").append(element);
        }
        Files.write(content.resolve("views/top.json"), ("{\"title\": \"Home\", \"layout\": \"grid\", \"openTo\": \"contentView\","
                + " \"readingPosition\": \"retain\", \"allowDownload\": true, \"horizontalNavigation\": true,"
                + " \"elements\": [" + elements + "]}").getBytes(StandardCharsets.UTF_8));
        server = StandInContent.start(content);
    }

    /** "NAME" is an article, "view:NAME" a view. */
    private static List<String> elements(String[] names) {
        List<String> elements = new ArrayList<>();
        for (String name : names) {
            String type = name.startsWith("view:") ? "view" : "article";
            elements.add("{\"type\": \"" + type + "\", \"name\": \"" + name.substring(name.indexOf(':') + 1)
                    + "\", \"cardTemplate\": \"tile\"}");
        }
        return elements;
    }

    /** Adds an article "name" holding the files of article "from", with one metadata value changed. */
    public void addArticle(String name, String from, String key, String value) throws IOException {
        StandInContent.copyTree(content.resolve("articles/" + from), content.resolve("articles/" + name));
        Path metadata = content.resolve("articles/" + name + "/article.json");
        String json = new String(Files.readAllBytes(metadata), StandardCharsets.UTF_8);
        json = json.replaceFirst("\"" + key + "\": [^,\\n]+", "\"" + key + "\": " + value);
        Files.write(metadata, json.getBytes(StandardCharsets.UTF_8));
    }

    public CollectionFragment launch() throws InterruptedException {
        return StandInApp.launchActivity().get().getFocusCollectionFragment();
    }

    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        StandInApp.waitFor(what, () -> condition.getAsBoolean() ? true : null);
        idle();
    }


    public static String focusName(CollectionContext context) {
        return context.getCollectionElementInFocus().getContentElement().getName();
    }

    /** A tap at a point of the screen, through the activity's touch handling, confirmed as a single tap. */
    public static void tap(CollectionActivity activity, float x, float y) {
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent event = MotionEvent.obtain(down, down + 50 * action, action, x, y, 0);
            activity.dispatchTouchEvent(event);
            event.recycle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        // Past the double-tap timeout the tap is confirmed as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /** A finger swipe from right to left across the view, through the activity's gesture handling. */
    public static void swipeLeft(CollectionActivity activity, View view) throws InterruptedException {
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        float y = location[1] + view.getHeight() / 2f;
        float startX = location[0] + view.getWidth() * 0.9f;
        long downTime = SystemClock.uptimeMillis();
        activity.onTouchEvent(MotionEvent.obtain(downTime, downTime, MotionEvent.ACTION_DOWN, startX, y, 0));
        for (int step = 1; step <= 10; step++) {
            activity.onTouchEvent(MotionEvent.obtain(downTime, downTime + step * 30, MotionEvent.ACTION_MOVE,
                    startX - step * view.getWidth() * 0.08f, y, 0));
        }
        activity.onTouchEvent(MotionEvent.obtain(downTime, downTime + 330, MotionEvent.ACTION_UP,
                startX - view.getWidth() * 0.8f, y, 0));
        for (int i = 0; i < 20; i++) {
            idle();
        }
    }


    public void stop() {
        server.stop();
    }
}
