package com.elretor.destinations.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Root view of one entity (article or browse page) in the collection pager. It is a FrameLayout,
 * so children are placed with FrameLayout.LayoutParams and the view itself takes the
 * FrameLayout.LayoutParams given by AbstractEntityViewController.setMaxDimensions.
 */
public class EntityView extends FrameLayout {

    public EntityView(Context context) {
        super(context);
    }

    /**
     * Used by layout inflation (root of view_browse_view_container).
     */
    public EntityView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * HtmlArticleContentViewController.setMaxDimensions gives its attached view plain
     * ViewGroup.LayoutParams; they are turned into FrameLayout.LayoutParams (same size) before
     * FrameLayout measures and places the children with them.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (!checkLayoutParams(child.getLayoutParams())) {
                child.setLayoutParams(generateLayoutParams(child.getLayoutParams()));
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
