package com.elretor.destinations.collectionview.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The splash screen's progress wheel: it spins until the first progress arrives, then tells its
 * callback once that it draws determinate progress (SplashScreenView reveals its status text
 * then) and moves the arc toward each new value, also when values come every frame, except that
 * an immediate value is drawn at once.
 */
@RunWith(RobolectricTestRunner.class)
public class ProgressWheelTest {

    @Test
    public void determinateProgressIsAnnouncedOnceAndAnimatedUnlessImmediate() {
        ProgressWheel wheel = new ProgressWheel(RuntimeEnvironment.getApplication(), null);
        wheel.layout(0, 0, 48, 48);
        final List<String> calls = new ArrayList<>();
        final List<Float> drawn = new ArrayList<>();
        wheel.setCallback(new ProgressWheel.ProgressCallback() {
            @Override
            public void onStartedDrawingDeterminateProgress() {
                calls.add("started");
            }

            @Override
            public void onProgressUpdate(float progress) {
                drawn.add(progress);
            }
        });
        Canvas canvas = new Canvas(Bitmap.createBitmap(48, 48, Bitmap.Config.ARGB_8888));

        frame(wheel, canvas);
        assertFalse(wheel.isDeterminate());
        assertTrue(calls.isEmpty());

        wheel.setProgress(0.5f);
        frame(wheel, canvas);
        frame(wheel, canvas);
        assertTrue(wheel.isDeterminate());
        assertTrue("the arc moves toward the value", drawn.get(drawn.size() - 1) < 0.5f);
        for (int i = 0; i < 100; i++) {
            frame(wheel, canvas);
        }
        assertEquals(0.5f, drawn.get(drawn.size() - 1), 0.0f);

        // A value that arrives every frame, as during a download, still lets the arc move.
        for (int i = 0; i < 4; i++) {
            wheel.setProgress(1.0f);
            frame(wheel, canvas);
        }
        assertTrue(drawn.get(drawn.size() - 1) > 0.5f);

        wheel.setImmediateProgress(1.0f);
        frame(wheel, canvas);
        assertEquals(1.0f, drawn.get(drawn.size() - 1), 0.0f);
        assertEquals(List.of("started"), calls);
    }

    private static void frame(ProgressWheel wheel, Canvas canvas) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        wheel.draw(canvas);
    }
}
