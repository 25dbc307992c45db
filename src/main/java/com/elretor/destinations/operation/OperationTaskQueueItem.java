/*
 * Wraps one keyed request: creates its operation lazily and only once, stamps its start time,
 * tells the owner through onStartTimeChanged, and hooks the removal handler to the operation, or
 * calls it with null when the creator returns none. Items order by start time with unstarted (-1)
 * ones last, which the owning throttle queue relies on.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.TimeUtils;

abstract class OperationTaskQueueItem implements Comparable<OperationTaskQueueItem>, Runnable
{
    public final Object          key;
    public final OperationCreator builder;

    /**
     * -1 until the operation is created; volatile because it is written by whichever thread calls
     * getOperation and read by the queue's ordering and cleanup.
     */
    volatile long                startTimeNs = -1;

    private Operation            _operation  = null;
    private boolean              _operationCreated = false;

    private final Signal.Handler<Operation> _removedHandler;
    private final TimeUtils        _timeUtils;

    OperationTaskQueueItem( final Object key, final OperationCreator builder, final Signal.Handler<Operation> removedHandler, TimeUtils timeUtils )
    {
        this.key = key;
        this.builder = builder;
        this._removedHandler = removedHandler;
        this._timeUtils = timeUtils;
    }

    public Operation getOperation()
    {
        synchronized (this)
        {
            // Later callers get the same operation and skip the start-time and handler steps, so
            // those happen once.
            if (_operationCreated)
            {
                return _operation;
            }
            else
            {
                _operation = builder.create();
                _operationCreated = true;
            }
        }

        startTimeNs = _timeUtils.getElapsedRealtimeNanos();
        onStartTimeChanged();
        if (_operation == null)
        {
            _removedHandler.onDispatch(null);
        }
        else
        {
            _operation.getRemovedSignal().add(_removedHandler);
        }
        return _operation;
    }

    @Override
    public void run()
    {
        final Operation operation = getOperation();
        if (operation != null)
        {
            operation.run();
        }
    }

    abstract void onStartTimeChanged();

    @Override
    public int compareTo( final OperationTaskQueueItem another )
    {
        if (this == another)
        {
            return 0;
        }
        else if (another == null)
        {
            return 1;
        }
        else if (startTimeNs == another.startTimeNs)
        {
            return 0;
        }
        else if (startTimeNs == -1)
        {
            return 1;
        }
        else if (another.startTimeNs == -1)
        {
            return -1;
        }
        else
        {
            return ( startTimeNs < another.startTimeNs ) ? -1 : 1;
        }
    }
}
