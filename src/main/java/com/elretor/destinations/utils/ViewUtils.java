/*
 * A singleton injectable wrapper that forwards a window-attachment check to ViewCompat and adds a
 * child view to a ViewGroup.
 */
package com.elretor.destinations.utils;

import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class ViewUtils {
    @Inject
    public ViewUtils() {
    }

    public boolean isAttachedToWindow(View view) {
        return ViewCompat.isAttachedToWindow(view);
    }

    public void addView(ViewGroup viewGroup, View view) {
        viewGroup.addView(view);
    }
}
