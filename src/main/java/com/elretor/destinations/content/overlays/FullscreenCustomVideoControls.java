/*
 * Shows or hides the system status and navigation bars in step with these fullscreen video
 * controls, but only when the hosting activity was in immersive or multi-window mode at
 * construction. Both flags are read once in the constructor, which casts the context to Activity.
 * The view must therefore be inflated with an Activity context, and _deviceUtils must already be
 * injected when super returns.
 */
package com.elretor.destinations.content.overlays;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;

import com.elretor.destinations.utils.DeviceUtils;

import javax.inject.Inject;

public class FullscreenCustomVideoControls extends CustomVideoControls {

    private final boolean _immersiveModeEnabled;
    private final boolean _isInMultiWindowMode;

    @Inject
    DeviceUtils _deviceUtils;
    
    public FullscreenCustomVideoControls(Context context, AttributeSet attr) {
        super(context, attr);
        _immersiveModeEnabled = _deviceUtils.isImmersiveModeEnabled((Activity) context);
        // isInMultiWindowMode exists only from Android N, so older versions count as
        // single-window.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            _isInMultiWindowMode = ((Activity)context).isInMultiWindowMode();
        } else {
            _isInMultiWindowMode = false;
        }
    }
    
    @Override
    @SuppressLint("InlinedApi")
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (_isInMultiWindowMode || _immersiveModeEnabled) {
            // Show the system bars together with the controls, hide them otherwise
            if (_videoView != null) {
                if (visibility == VISIBLE) {
                    // Visible controls keep only the layout flags, so the bars reappear while
                    // content stays laid out behind them.
                    _videoView.setSystemUiVisibility(
                                      View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                } else {
                    // Hidden controls add the hide and immersive flags, which clear both bars; the
                    // unchanged layout flags stop content from resizing as the bars toggle.
                    _videoView.setSystemUiVisibility(
                                     View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
                }
            }
        }
    }
}
