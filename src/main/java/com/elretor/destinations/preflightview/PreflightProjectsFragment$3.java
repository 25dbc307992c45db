package com.elretor.destinations.preflightview;

import android.support.v7.widget.GridLayoutManager;

class PreflightProjectsFragment$3 extends GridLayoutManager.SpanSizeLookup
{
  final int columns;
  final PreflightProjectsFragment fragment;

  PreflightProjectsFragment$3(PreflightProjectsFragment fragment, int columns)
  {
    this.fragment = fragment;
    this.columns = columns;
  }

  /**
   * Publication cards (type 1) take one column. Every other row spans all columns, so headers and
   * errors fill a whole line.
   */
  public int getSpanSize(int position)
  {
    switch (this.fragment._projectsAdapter.getItemViewType(position))
    {
    default:
      return this.columns;
    case 1:
    }
    return 1;
  }
}
