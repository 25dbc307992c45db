package com.elretor.destinations.search;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.SearchView;
import android.view.View;

/**
 * A SearchView that refuses a downward focus request arriving with no source rectangle. Every
 * other focus request behaves as in SearchView.
 */
public class DpsSearchView extends SearchView {

  public DpsSearchView(final Context context) {
    super(context);
  }

  @Override
  public boolean requestFocus(final int direction, final Rect previouslyFocusedRect) {
    // A downward focus request without a previously focused rectangle is not propagated, so the
    // SearchView does not take focus in that case.
    boolean propagate = !(View.FOCUS_DOWN == direction && previouslyFocusedRect == null);

    if (propagate) {
      return super.requestFocus(direction, previouslyFocusedRect);
    }

    return false;
  }
}
