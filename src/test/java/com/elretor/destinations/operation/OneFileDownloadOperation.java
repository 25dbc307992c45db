/*
 * Builds a download operation that fetches one URL into the owner's root folder, writing to
 * tmp/file.bin with files/file.bin as the destination that getTemp and getDestination point at.
 * create() calls the private constructor, fills the injected fields from the graph and the
 * factory, then calls postConstruct and only after that setOwner. The success and failure hooks
 * just raise volatile flags that tests read from their own thread.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.downloadmanager.DpsDownloadTask;
import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.operation.purge.PurgeManager;

import java.io.File;
import java.util.HashMap;

import dagger.ObjectGraph;

/**
 * The app's FileListDownloadOperation with its hooks filled in to fetch one file ("file.bin")
 * from a URL through the app's DpsDownloadManager. Its injected fields are filled from the app's
 * graph the way OperationFactory's injection would.
 */
class OneFileDownloadOperation extends FileListDownloadOperation {
    private final String _url;
    private final Purgeable _purgeable;
    /**
     * Volatile because the operation's hooks set these on its worker thread while the test thread
     * reads them.
     */
    volatile boolean succeeded = false;
    volatile boolean failed = false;

    static OneFileDownloadOperation create(ObjectGraph graph, String url, TestPurgeable owner) {
        OperationFactory factory = graph.get(OperationFactory.class);
        OneFileDownloadOperation op = new OneFileDownloadOperation(factory, url, owner);
        op._operationManager = graph.get(OperationManager.class);
        op._signalFactory = factory._signalFactory;
        op._backgroundExecutor = factory._executor;
        op._purgeManager = graph.get(PurgeManager.class);
        op._fileUtils = factory._fileUtils;
        // Same order as injection: every field above is set first, then postConstruct, and the
        // owner is attached last.
        op.postConstruct();
        op.setOwner(owner);
        return op;
    }

    private OneFileDownloadOperation(OperationFactory factory, String url, TestPurgeable owner) {
        // These two folders match getTemp and getDestination, and startDownloads passes the same
        // pair, so the tests look where the bytes are written.
        super(false, new File(owner.getRoot(), "tmp"), new File(owner.getRoot(), "files"), null,
                factory._downloadManager, factory._threadUtils, factory._executor, factory._settingsService);
        _url = url;
        _purgeable = owner;
    }

    File getDestination() {
        return new File(_purgeable.getRoot(), "files/file.bin");
    }

    File getTemp() {
        return new File(_purgeable.getRoot(), "tmp/file.bin");
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // No progress is reported, so this hook always answers null.
        return null;
    }

    @Override
    protected Purgeable getPurgeable() {
        return _purgeable;
    }

    @Override
    protected boolean shouldDownload(String source) {
        // Every source counts as needed, so the one URL is never skipped.
        return true;
    }

    @Override
    protected void startDownloads() throws Exception {
        // Asks for the single URL under the name file.bin; the remaining arguments are the fixed
        // null and false values shown.
        prepareAndStartDownload(_url, new File(_purgeable.getRoot(), "tmp"), new File(_purgeable.getRoot(), "files"),
                "file.bin", null, true, null, null, false);
    }

    @Override
    protected void onOperationSuccess() {
        succeeded = true;
    }

    @Override
    protected void onOperationFailure() {
        failed = true;
    }
}
