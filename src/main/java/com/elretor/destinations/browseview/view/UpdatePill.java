/*
 * Pill-shaped layout that passes taps to the view controller set on it and restyles its label,
 * refresh icon and background from a chrome style descriptor. Taps can arrive through the app's
 * gesture listener, where a single tap-up calls performClick. They can also arrive as ordinary
 * clicks. Both paths end in the click listener installed by the constructor. That listener does
 * nothing until setViewController has given it a non-null controller. setCustomStyle expects child
 * views with the ids refresh_icon and pill_text. When a font size is given, it also expects layout
 * params to be present.
 */
package com.elretor.destinations.browseview.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.chrome.ChromeStyleDescriptor;
import com.elretor.destinations.chrome.ChromeView;
import com.elretor.destinations.collectionview.controller.AbstractEntityViewController;
import com.elretor.destinations.collectionview.gesture.HasOnGestureListener;
import com.elretor.destinations.collectionview.gesture.OnGestureListener;
import com.elretor.destinations.utils.FontUtils;

/**
 * <p><b>Class Summary:</b></p>
 * Pill shaped view that notifies the view controller when tapped.
 *
 */
public class UpdatePill extends RelativeLayout implements ChromeView, HasOnGestureListener {

    public UpdatePill(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Injects this view's members from the application graph while it is being constructed.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        addOnClickListener();
        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true from onDown, onSingleTapUp and onUp reports every one of these
                // events as handled.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Routes the gesture tap into the normal click path, so both kinds of input reach
                // onUpdatePillTapped.
                performClick();
                return true;
            }

            @Override
            public boolean onUp(MotionEvent ev) { return true; }
        };
    }

    public void setViewController(AbstractEntityViewController viewController) {
        _viewController = viewController;
    }

    /**
     * Assign a click listener to this view that notifies
     * the active view controller.
     */
    private void addOnClickListener() {
        this.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps that arrive before a controller is set, or after it is cleared, are
                // ignored.
                if (_viewController != null) {
                    _viewController.onUpdatePillTapped(UpdatePill.this);
                }
            }
        });
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public void setCustomStyle(ChromeStyleDescriptor ccsd, FontUtils fontUtils) {

        // Starts from the unscaled 20 and is only used when the descriptor gives a font size.
        int padding = UPDATE_PADDING;

        ImageView refreshIcon = ((ImageView) findViewById(R.id.refresh_icon));
        TextView textView = ((TextView) findViewById(R.id.pill_text));

        // A null descriptor leaves the current look unchanged.
        if(ccsd != null) {

            if (ccsd.fontColor != null) {
                textView.setTextColor(ccsd.fontColor.intValue());
            }

            if (ccsd.fontFace != null) {
                Typeface typeface = fontUtils.getFontFace(ccsd.fontFace);
                textView.setTypeface(typeface);
            }

            if (ccsd.fontSize != null) {
                // The int is taken as a size in scaled pixels.
                textView.setTextSize(ccsd.fontSize.intValue());

                // Adjust the height for larger text
                ViewGroup.LayoutParams params = getLayoutParams();
                // Scales the padding by the screen's horizontal DPI over 160. For example, an xdpi
                // of 320 gives 20 × 2 = 40 px. With text measuring 32 px, the height becomes 72
                // px.
                padding = Math.round(padding * (getContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
                params.height = Math.round(textView.getTextSize() + padding);
                setLayoutParams(params);
                requestLayout();
            }

            if(ccsd.primaryColor != null) {
                // Tints the refresh icon with the primary colour.
                refreshIcon.setColorFilter(ccsd.primaryColor.intValue());
            }

            if(ccsd.backgroundColor != null) {
                Drawable updatePill = getBackground();
                // SRC_IN keeps the background drawable's shape but replaces its colour with the
                // descriptor's.
                updatePill.setColorFilter(ccsd.backgroundColor.intValue(), PorterDuff.Mode.SRC_IN);
                if (ccsd.backgroundOpacity != null){
                    // Maps an opacity from 0 to 1 onto alpha 0 to 255; 0.5 gives 127 after the
                    // cast truncates 127.5. Opacity is only applied when a background colour is
                    // also set.
                    updatePill.setAlpha((int) (255 * ccsd.backgroundOpacity.floatValue()));
                }
            }
        }
    }

    /** Listener for gesture events. */
    private OnGestureListener _gestureListener;

    /** A regular view controller, onUpdatePillTapped called on this field. */
    private AbstractEntityViewController _viewController;

    /** Vertical padding for the view. */
    private final int UPDATE_PADDING = 20;
}
