package com.elretor.destinations.preflightview;

class PreflightProjectsFragment$4
  implements Runnable
{
  final PreflightProjectsFragment fragment;

  PreflightProjectsFragment$4(PreflightProjectsFragment fragment)
  {
    this.fragment = fragment;
  }

  /**
   * Shows the project view when run, so it can be posted to a thread.
   */
  public void run()
  {
    this.fragment.showProjectView();
  }
}
