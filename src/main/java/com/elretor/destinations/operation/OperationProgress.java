/*
 * An operation's progress: a current value against a maximum, plus a percentage.
 */
package com.elretor.destinations.operation;

public interface OperationProgress {
	public long getCurrentProgress();
	public long getMaxProgress();
	public double getProgressPercent();
}
