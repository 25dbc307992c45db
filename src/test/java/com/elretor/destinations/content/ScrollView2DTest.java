package com.elretor.destinations.content;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.utils.factories.ViewFactory;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Paging through a horizontal article the way FixedLayoutArticleContentViewController sets up its
 * scroll view: three 300 px pages, one page per view, snapping per page.
 */
@RunWith(RobolectricTestRunner.class)
public class ScrollView2DTest {

    private ScrollView2D _scrollView;
    private final List<String> _events = new ArrayList<String>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        _scrollView = new ViewFactory().createScrollView(activity);
        _scrollView.addScrollListener(new ScrollView2D.ScrollListener() {
            @Override
            public void onScrollChanged(View v, int scrollX, int scrollY, int oldX, int oldY) {
                _events.add("scroll " + scrollX + "," + scrollY);
            }

            @Override
            public void onScrollEnd(ScrollView2D.Direction directionX, ScrollView2D.Direction directionY) {
                _events.add("end " + directionX + "," + directionY);
            }
        });
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, 300, 3f, 400, 1f, true);
        _scrollView.setScalingFactor(1f, 1f, null, true);
        _scrollView.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        _scrollView.layout(0, 0, 300, 400);
    }

    private static MotionEvent down() {
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 150, 200, 0);
    }

    /** One drag: down, a horizontal scroll of {@code dx}, up, then the snap run to its end. */
    private OnGestureListener.ScrollDescriptor drag(int dx) {
        _scrollView.onDown(down());
        OnGestureListener.ScrollDescriptor descriptor = _scrollView.canScroll(new OnGestureListener.Vector2D(dx, 0));
        _scrollView.doScroll(descriptor.consumed, new OnGestureListener.Vector2D(0, 0), descriptor);
        _scrollView.onUp(down());
        _scrollView.finishAnimation();
        return descriptor;
    }

    @Test
    public void dragsSnapToTheNearestPageAndHandTheRestOnAtTheEdge() {
        // Two thirds of a page snaps forward; the chunk under both edges is then page 1.
        drag(200);
        assertEquals(1, _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
        assertEquals(1, _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT));
        assertEquals("scroll 300,0", _events.get(_events.size() - 2));
        assertEquals("end RIGHT,NONE", _events.get(_events.size() - 1));

        // A third of a page back snaps back to page 1.
        drag(-100);
        assertEquals(1, _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT));

        // On the last page only what is left is consumed; the rest is for the collection pager.
        drag(300);
        assertEquals(2, _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT));
        OnGestureListener.ScrollDescriptor atEnd = drag(120);
        assertEquals(0, atEnd.consumed.x);
        assertEquals(2, _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT));

        // With horizontal navigation off the drag is kept here even at the edge.
        _scrollView.setHorizontalNavigationEnabled(false);
        assertEquals(120, drag(120).consumed.x);
    }

    @Test
    public void flingsMoveOnePageInTheirDirectionAndNotPastTheEnds() {
        _scrollView.onDown(down());
        OnGestureListener.ScrollDescriptor descriptor = _scrollView.canScroll(new OnGestureListener.Vector2D(30, 0));
        _scrollView.doScroll(descriptor.consumed, new OnGestureListener.Vector2D(0, 0), descriptor);
        // A fling to the left (negative velocity) goes to the next page even after a short drag.
        assertTrue(_scrollView.onFling(down(), down(), -2000f, 0f));
        _scrollView.onUp(down());
        _scrollView.finishAnimation();
        assertEquals(1, _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT));

        // Back at the first page a fling toward the start is left to the pager.
        _scrollView.scrollToScaledPosition(0, 0, false, true);
        _scrollView.onDown(down());
        assertEquals(false, _scrollView.onFling(down(), down(), 2000f, 0f));
    }
}
