package com.elretor.destinations.collectionview.gesture;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.elretor.destinations.collectionview.paywall.OffersRecyclerView;
import com.elretor.destinations.collectionview.view.DpsSwipeRefreshView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Touches reach the views under the finger through the app's DpsGestureDetector and
 * DpsGestureListener, as CollectionActivity.onTouchEvent hands them over.
 */
@RunWith(RobolectricTestRunner.class)
public class DpsGestureListenerTest {

    private Context _context;
    private DpsGestureListener _listener;
    private DpsGestureDetector _detector;
    private FrameLayout _root;
    private long _downTime;

    @Before
    public void setUp() {
        _context = RuntimeEnvironment.getApplication();
        _listener = new DpsGestureListener();
        _detector = new DpsGestureDetector(_context, _listener);
        _root = new FrameLayout(_context);
        _listener.setRoot(_root);
    }

    /**
     * A pull at the top of a list inside a pull-to-refresh view: the list cannot scroll up, so it
     * hands the drag to the refresh view around it, and lifting the finger reaches the refresh view
     * too although the list already answered the up.
     */
    @Test
    public void pullAtTopOfListPullsTheRefreshViewAndTheUpEndsIt() {
        DpsSwipeRefreshView refreshView = new DpsSwipeRefreshView(_context, null);
        refreshView.addView(new OffersRecyclerView(_context, null), new ViewGroup.LayoutParams(-1, -1));
        _root.addView(refreshView, new ViewGroup.LayoutParams(-1, -1));
        final List<String> refreshUi = new ArrayList<>();
        refreshView.setOnRefreshListener(new DpsSwipeRefreshView.OnDpsRefreshListener() {
            @Override
            public void refreshUiShown() {
                refreshUi.add("shown");
            }

            @Override
            public void refreshUiHidden() {
                refreshUi.add("hidden");
            }

            @Override
            public void onRefresh() {
                refreshUi.add("refresh");
            }
        });
        layout();

        touch(MotionEvent.ACTION_DOWN, 200, 100);
        touch(MotionEvent.ACTION_MOVE, 200, 110);
        touch(MotionEvent.ACTION_MOVE, 200, 130);
        touch(MotionEvent.ACTION_MOVE, 200, 160);
        assertEquals(List.of("shown"), refreshUi);

        touch(MotionEvent.ACTION_UP, 200, 160);
        assertEquals(List.of("shown", "hidden"), refreshUi);
    }

    /**
     * The views along the way to the finger, innermost first: an invisible view on top is passed
     * over, a view that declines the down gets nothing more, and the activity's listener gets the
     * confirmed single tap (the HUD toggle) only when no view under the finger took it.
     */
    @Test
    public void tapReachesClaimingViewsAndTheActivityOnlyWhenNoViewTookIt() {
        RecordingView outer = new RecordingView(true, false);
        RecordingView inner = new RecordingView(false, true);
        RecordingView hiddenCover = new RecordingView(true, true);
        hiddenCover.setVisibility(View.INVISIBLE);
        outer.addView(inner, new ViewGroup.LayoutParams(-1, -1));
        _root.addView(outer, new ViewGroup.LayoutParams(-1, -1));
        _root.addView(hiddenCover, new ViewGroup.LayoutParams(-1, -1));
        RecordingListener external = new RecordingListener();
        _listener.setExternalOnGestureListener(external);
        layout();

        tap(50, 50);

        assertEquals(List.of("down", "tapUp", "up", "tapConfirmed"), outer.events);
        assertEquals(List.of("down"), inner.events);
        assertEquals(List.of(), hiddenCover.events);
        assertEquals(List.of("down", "tapUp", "up", "tapConfirmed"), external.events);

        // A view that consumes the confirmed tap (a link, a video) keeps it from the activity.
        outer.consumeTapConfirmed = true;
        external.events.clear();
        tap(50, 50);
        assertEquals(List.of("down", "tapUp", "up"), external.events);
    }

    private void layout() {
        _root.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        _root.layout(0, 0, 400, 800);
    }

    private void tap(float x, float y) {
        touch(MotionEvent.ACTION_DOWN, x, y);
        touch(MotionEvent.ACTION_UP, x, y);
        // Past the double-tap timeout the tap is confirmed as a single tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            _downTime = now;
        }
        MotionEvent event = MotionEvent.obtain(_downTime, now, action, x, y, 0);
        _detector.onTouchEvent(event);
        event.recycle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** A gesture view that records its callbacks. */
    private class RecordingView extends FrameLayout implements HasOnGestureListener, HasOnDoubleTapListener {
        final List<String> events = new ArrayList<>();
        final boolean claimDown;
        boolean consumeTapConfirmed;
        private final RecordingListener _gestures = new RecordingListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                super.onDown(e);
                return claimDown;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                super.onSingleTapConfirmed(e);
                return consumeTapConfirmed;
            }
        };

        RecordingView(boolean claimDown, boolean consumeTapConfirmed) {
            super(_context);
            this.claimDown = claimDown;
            this.consumeTapConfirmed = consumeTapConfirmed;
            _gestures.events = events;
        }

        @Override
        public OnGestureListener getOnGestureListener() {
            return _gestures;
        }

        @Override
        public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
            return _gestures;
        }
    }

    private static class RecordingListener extends OnGestureListener.SimpleOnGestureListener {
        List<String> events = new ArrayList<>();

        @Override
        public boolean onDown(MotionEvent e) {
            events.add("down");
            return false;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            events.add("tapUp");
            return false;
        }

        @Override
        public boolean onUp(MotionEvent ev) {
            events.add("up");
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            events.add("tapConfirmed");
            return false;
        }
    }
}
