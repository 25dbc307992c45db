/*
 * Tracks whether one entity has pending downloads and broadcasts each change through a Boolean
 * signal. setHasPendingDownloads dispatches only when the value actually flips, so listeners see
 * each transition once. Subclasses supply the entity and the blocker methods that
 * ApplicationDownloadManager uses to pause and resume them.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.model.Entity;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.signal.SignalFactory;

public abstract class AbstractEntityDownloadManager {

  private boolean _hasPendingDownloads = false;
  private final SignalFactory.SignalImpl<Boolean> _hasDownloadsSignal;

  protected AbstractEntityDownloadManager(SignalFactory signalFactory) {
    _hasDownloadsSignal = signalFactory.createSignal();
  }

  public Signal<Boolean> getHasDownloadsSignal() {
    return _hasDownloadsSignal;
  }

  /**
   * The dispatch runs while holding this object's lock, so two concurrent updates cannot reorder
   * their signals.
   */
  protected synchronized void setHasPendingDownloads(boolean hasPendingDownloads) {
    if (_hasPendingDownloads != hasPendingDownloads) {
      _hasPendingDownloads = hasPendingDownloads;
      _hasDownloadsSignal.dispatch(_hasPendingDownloads);
    }
  }

  synchronized boolean hasPendingDownloads() {
    return _hasPendingDownloads;
  }

  abstract Entity getEntity();
  abstract void addDownloadBlocker(Object blocker, boolean shouldPauseActiveDownloads);
  abstract void removeDownloadBlocker(Object blocker);
}
