/*
 * Holds progress against a fixed maximum; the current value is volatile so readers on other
 * threads see each update.
 */
package com.elretor.destinations.operation.pinning;

import com.elretor.destinations.operation.OperationProgress;

public class PinOperationProgress implements OperationProgress{
  private final long _maxProgress;
  private volatile long _currentProgress;

  public PinOperationProgress(long maxProgress) {
    _maxProgress = maxProgress;
  }

  @Override public long getMaxProgress() {
    return _maxProgress;
  }

  @Override public long getCurrentProgress() {
    return _currentProgress;
  }

  @Override public double getProgressPercent() {
    // Returns a fraction, not a percentage: 25 of 200 gives 0.125, and a maximum of 0 gives NaN or
    // Infinity rather than an exception.
    return (double)_currentProgress / (double)_maxProgress;
  }

  public void setCurrentProgress(long currentProgress) {
    _currentProgress = currentProgress;
  }
}
