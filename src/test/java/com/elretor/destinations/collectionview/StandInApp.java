package com.elretor.destinations.collectionview;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.auth.AuthenticationModel;
import com.elretor.destinations.configuration.TestEndpoints;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import stubs.server.StandInServer;

/**
 * The app started from its launcher against the stand-in server (stubs/server) serving a copy of
 * the sample publication, which a test may change before the launch.
 */
public final class StandInApp {
    public final StandInServer server;
    public final Path content;
    public ActivityController<CollectionActivity> controller;

    public StandInApp(File folder) throws IOException {
        server = TestEndpoints.startStandIn(MainApplication.getApplication().getApplicationGraph(), folder);
        content = folder.toPath().resolve("content");
    }

    /** Replaces text in a file of the served content. */
    public void edit(String file, String from, String to) throws IOException {
        Path path = content.resolve(file);
        String text = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        if (!text.contains(from)) {
            throw new AssertionError(file + " holds no " + from);
        }
        Files.write(path, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
    }

    /** Launches CollectionActivity and waits until its fragment has its collection context. */
    public CollectionActivity launch() throws InterruptedException {
        controller = launchActivity();
        return controller.get();
    }

    /**
     * Starts the launcher activity from its launcher intent and waits until it shows the top-level
     * content and has the project's settings, which add the drawer's sign-in row (the stand-in's
     * sample has readers, so sign-in is on).
     */
    public static ActivityController<CollectionActivity> launchActivity() throws InterruptedException {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<CollectionActivity> controller = Robolectric.buildActivity(CollectionActivity.class, intent).setup();
        final CollectionActivity activity = controller.get();
        waitFor("collection context", () -> activity.getFocusCollectionFragment() != null
                && activity.getFocusCollectionFragment().getCollectionContext() != null ? true : null);
        final AuthenticationModel authentication = MainApplication.getApplication().getApplicationGraph().get(AuthenticationModel.class);
        waitFor("the project's settings", () -> authentication.hasAuthentication() ? true : null);
        idle();
        return controller;
    }

    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        server.stop();
    }

    public static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(20);
    }

    /** Runs the main looper until the supplier gives non-null (at most about a minute). */
    public static <T> T waitFor(String what, Supplier<T> supplier) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            idle();
            T value = supplier.get();
            if (value != null) {
                return value;
            }
        }
        T value = supplier.get();
        assertNotNull(what, value);
        return value;
    }

    /** The first view of the type, in the order find lists them, or null. */
    public static <T> T first(View view, Class<T> type) {
        List<T> found = find(view, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Taps the row of the launcher activity's drawer that shows the given text. */
    public static void clickDrawerRow(CollectionActivity activity, int textId) throws InterruptedException {
        String label = activity.getString(textId);
        ViewGroup list = (ViewGroup) activity.findViewById(R.id.drawer_list);
        list.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 400, 2000);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (row instanceof TextView && label.contentEquals(((TextView) row).getText())) {
                row.performClick();
                idle();
                idle();
                return;
            }
        }
        throw new AssertionError("No drawer row " + label);
    }

    public static <T> List<T> find(View view, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(view)) {
            found.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                found.addAll(find(((ViewGroup) view).getChildAt(i), type));
            }
        }
        return found;
    }
}
