package com.elretor.destinations.operation;

import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.utils.ModificationKey;

import java.io.File;
import java.sql.SQLException;

/**
 * A purgeable owner for the tests: its operations are tracked by the app's OperationOwnerDelegate.
 * It records the last accessed time it was given, whether the key it came with was valid, and can
 * be told to fail persist.
 */
class TestPurgeable implements Purgeable {
    final OperationOwnerDelegate delegate = new OperationOwnerDelegate(null);
    final File root;
    volatile long lastAccessedTime = 0;
    volatile boolean keyWasValid = false;
    volatile SQLException persistFailure = null;

    TestPurgeable(File root) {
        this.root = root;
    }

    @Override
    public String getId() {
        return "test-purgeable";
    }

    @Override
    public File getRoot() {
        return root;
    }

    @Override
    public long getLastAccessedTime() {
        return lastAccessedTime;
    }

    @Override
    public String getLocalStorageId() {
        return root.getName();
    }

    @Override
    public void setLastAccessedTime(ModificationKey modificationKey, long time) {
        keyWasValid = modificationKey != null && validateKey(modificationKey);
        lastAccessedTime = time;
    }

    @Override
    public void persist() throws SQLException {
        if (persistFailure != null) {
            throw persistFailure;
        }
    }

    @Override
    public void registerOperation(Operation<?> operation) {
        delegate.registerOperation(operation);
    }

    @Override
    public void operationComplete(Operation<?> operation) {
        delegate.operationComplete(operation);
    }

    @Override
    public Operation<?> getCurrentStateChangingOperation() {
        return delegate.getCurrentStateChangingOperation();
    }

    @Override
    public boolean validateKey(ModificationKey key) {
        return delegate.validateKey(key);
    }
}
