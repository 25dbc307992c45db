/*
 * A list row that starts a purchase for one offer when tapped. The adapter calls init on every
 * bind to hand over the offer, the content element, the executor and the purchasing service. The
 * click listener set in the constructor checks that the offer and element are present and that the
 * current activity is a DpsActivity, then runs the purchase on the executor. When custom gestures
 * are enabled, onTouchEvent declines raw touches and the gesture listener turns a single tap into
 * performClick.
 */
package com.elretor.destinations.collectionview.paywall;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.Offer;
import com.elretor.destinations.model.ContentElement;
import com.elretor.destinations.purchasing.PurchasingService;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;

/**
 * Offer item view for use in OffersRecyclerView RecyclerView
 */
public class OfferItemView extends LinearLayout implements HasOnGestureListener {

    private Offer _offer = null;
    private ContentElement<?> _element = null;
    private boolean _customGesturesEnabled = true;
    private BackgroundExecutor _executor = null;
    private PurchasingService _purchasingService = null;

    public OfferItemView(Context context, AttributeSet attrs) {
        super(context, attrs);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The activity is looked up at click time rather than kept from construction, so
                // the check sees whichever activity is current when the user taps.
                final Activity activity = MainApplication.getCurrentActivity();
                if (_offer == null || _element == null || !(activity instanceof DpsActivity)) {
                    DpsLog.e(DpsLogCategory.PURCHASING, "Missing required data for purchase.");
                    return;
                }

                // Start the purchase in the background.
                _executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // _offer is read when the runnable runs, not when the click happened, so
                        // it uses whatever offer the last init stored.
                        _purchasingService.purchase((DpsActivity) activity, _offer.id);
                    }
                });
            }
        });
    }

    /**
     * init must run before the first click; until then the offer and element are null and a click
     * only logs an error.
     */
    public void init(ContentElement<?> element, Offer offer, boolean customGesturesEnabled,
                     BackgroundExecutor executor, PurchasingService purchasingService) {
        _element = element;
        _offer = offer;
        _customGesturesEnabled = customGesturesEnabled;
        _executor = executor;
        _purchasingService = purchasingService;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    // Simple custom gesture listener, only captures clicks
    private final OnGestureListener.SimpleOnGestureListener _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
        @Override
        public boolean onDown(MotionEvent e) {
            // Returning true claims the down event.
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // performClick fires the click listener set in the constructor, so a tap goes through
            // the same checks and purchase path as a normal click.
            return performClick();
        }
    };

    /**
     * With custom gestures enabled this returns false and leaves the tap to the gesture listener.
     * Otherwise LinearLayout's own handling delivers the click.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // If we are providing our own click handler, just return false instead of consuming the touch event.
        return _customGesturesEnabled ? false : super.onTouchEvent(event);
    }
}
