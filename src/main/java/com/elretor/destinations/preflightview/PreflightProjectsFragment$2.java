package com.elretor.destinations.preflightview;

import android.support.v4.widget.SwipeRefreshLayout;

class PreflightProjectsFragment$2
  implements SwipeRefreshLayout.OnRefreshListener
{
  final PreflightProjectsFragment fragment;

  PreflightProjectsFragment$2(PreflightProjectsFragment fragment)
  {
    this.fragment = fragment;
  }

  /**
   * Pull-to-refresh reloads the account list through the fragment's PreflightModel.
   */
  public void onRefresh()
  {
    this.fragment._preflightModel.refreshAccounts();
  }
}
