/*
 * FrameLayout that builds its accessibility child list from visible children only.
 */
package com.elretor.destinations.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import java.util.ArrayList;

/*
 * Only exposes visible children to the accessibility tree, so that content
 * hidden behind the drawer is not reported.
 */
public class CollectionDrawerLayoutContentView extends FrameLayout {
    public CollectionDrawerLayoutContentView(Context context) {
        super(context);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CollectionDrawerLayoutContentView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void addChildrenForAccessibility(ArrayList<View> childrenForAccessibility) {
        final int childCount = getChildCount();
        // Walks from the last child to the first, so the topmost child in drawing order comes
        // first. INVISIBLE and GONE children are skipped along with their descendants. super is
        // not called, so this loop alone builds the list.
        for (int i = childCount - 1; i >= 0; i--) {
            final View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE) {
                child.addChildrenForAccessibility(childrenForAccessibility);
            }
        }
    }
}
