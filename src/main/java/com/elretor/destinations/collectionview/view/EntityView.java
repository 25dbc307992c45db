package com.elretor.destinations.collectionview.view;

import android.content.Context;
import android.util.AttributeSet;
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
}
