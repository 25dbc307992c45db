package com.elretor.destinations.collectionview.paywall;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.util.AttributeSet;

import com.elretor.destinations.collectionview.view.DpsRecyclerView;

/**
 * View extension class for a RecyclerView that shows available offers
 */
public class OffersRecyclerView extends DpsRecyclerView {
    public OffersRecyclerView(Context context, AttributeSet attrs) {
        // Offers are stacked in a single vertical list; the layout manager is set here, so XML
        // inflation needs none.
        super(context, attrs);
        // Use a linear layout manager
        setLayoutManager(new LinearLayoutManager(context));
    }
}
