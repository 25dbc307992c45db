/*
 * Records a new last-accessed time on a Purgeable and persists it, as a state-changing operation
 * with no result value. Unlike the purge operations it deletes no files and does not set
 * _isCancelable.
 */
package com.elretor.destinations.operation.purge;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.operation.Operation;

/**
 * Operation that updates the last accessed time of a {@link Purgeable} object
 */
public class UpdateAccessedTimeOperation extends Operation<Void> {

    private final Purgeable _purgeable;
    private final long _lastAccessedTime;

    public UpdateAccessedTimeOperation(Purgeable purgeable, long lastAccessedTime) {
        super(true);
        _purgeable = purgeable;
        _lastAccessedTime = lastAccessedTime;
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.d(DpsLogCategory.FILE_PURGE, "Updating last accessed time of %s to time %d, %s",
            _purgeable.getClass().getSimpleName(), _lastAccessedTime, _purgeable.getId());
        // The stored time is the value given to the constructor, not the time at which doWork
        // runs.
        _purgeable.setLastAccessedTime(_key, _lastAccessedTime);
        _purgeable.persist();
    }

    @Override
    public String getThreadDescription() {
        return _purgeable.getId();
    }
}
