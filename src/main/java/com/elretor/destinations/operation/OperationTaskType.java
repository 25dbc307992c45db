/*
 * Lists the operation task kinds, each fixed with a throttle window in nanoseconds, an enabled
 * flag, a low-priority flag and whether FAILED operations are retried.
 */
package com.elretor.destinations.operation;

public enum OperationTaskType
{
    /**
     * 70000000000 ns is 70 s; the zero window of DYNAMIC_BANNER_DOWNLOAD disables throttling in
     * the task queue, and that constant alone retries failures.
     */
    CARD_PREFETCH(                                  70000000000L, true, true, false ),
    COLLECTION_SHARED_RESOURCE_UPDATE_CHECK(        10000000000L, true, true, false ),
    SHARED_RESOURCE_UPDATE_CHECK(                   30000000000L, true, true, false ),
    DYNAMIC_BANNER_DOWNLOAD(                                  0L, true, false, true );

    private volatile long _throttleDurationNs;
    private final boolean _isEnabled;
    private final boolean _isLowPriority;
    private final boolean _isRetryNonTerminalFailuresEnabled;

    OperationTaskType( final long throttleDurationNs, final boolean isEnabled, final boolean isLowPriority, final boolean isRetryNonTerminalFailuresEnabled )
    {
        this._throttleDurationNs = throttleDurationNs;
        this._isEnabled = isEnabled;
        this._isLowPriority = isLowPriority;
        this._isRetryNonTerminalFailuresEnabled = isRetryNonTerminalFailuresEnabled;
    }

    public boolean isEnabled()
    {
        return _isEnabled;
    }

    public boolean isLowPriority()
    {
        return _isLowPriority;
    }

    // retry operations that end in the FAILED state
    public boolean isRetryNonTerminalFailuresEnabled()
    {
        return _isRetryNonTerminalFailuresEnabled;
    }

    /**
     * Read by the task queue on each throttle check, so it gives the live window length.
     */
    public long getThrottleDurationNs()
    {
        return _throttleDurationNs;
    }
}
