/*
 * Pairs a DpsDownloadRunnable, which may be shared, with this caller's own status and response
 * handler. start, pause, resume and cancel set the status under _statusLock and pass the call on
 * to the runnable. The package-private onTaskRunnable methods relay runnable events to the
 * response. Because several tasks can share one runnable, release detaches this task when the
 * caller no longer wants its callbacks.
 */
package com.elretor.destinations.downloadmanager;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;

import java.io.File;

// A task that interfaces with the download manager.
// It drives a DpsDownloadRunnable and reports its progress to a response handler.
public class DpsDownloadTask {


    private final DpsDownloadRunnable _taskRunnable;
    /**
     * Starts as UNKNOWN. Once CANCELLED, pause and resume refuse and cancel does nothing, but
     * start and onTaskRunnableDone still overwrite the status.
     */
    private       DpsDownloadTaskStatus _status = DpsDownloadTaskStatus.UNKNOWN;
    /**
     * Holding this lock keeps each status write and its runnable call together, so one thread's
     * pause cannot fall between another thread's status write and runnable call.
     */
    private final Object _statusLock = new Object();

    private final IDpsDownloadTaskResponse _response;

    public DpsDownloadTask(
            DpsDownloadRunnable taskRunnable,
            IDpsDownloadTaskResponse response) {
        _taskRunnable = taskRunnable;
        // Attaching in the constructor ties this task to the runnable until release detaches it.
        _taskRunnable.attachTask(this);

        _response = response;
    }

    public File getDownloadToFile() {
        return _taskRunnable.getDownloadToFile();
    }

    public DpsDownloadTaskStatus getStatus() {
        return _status;
    }

    public void start() {
        synchronized (_statusLock) {
            this._status = DpsDownloadTaskStatus.DOWNLOADING;
            this._taskRunnable.start(this);
        }
    }

    public void pause() {
        synchronized (_statusLock) {
            // A cancelled task stays cancelled: pause only logs an error and leaves both the
            // status and the runnable alone.
            if (DpsDownloadTaskStatus.CANCELLED == this._status) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.pause failed(_status=%s)",
                        this._status.toString());
            } else {
                this._status = DpsDownloadTaskStatus.PAUSED;
                this._taskRunnable.pause(this);
            }
        }
    }

    public void resume() {
        synchronized (_statusLock) {
            if(DpsDownloadTaskStatus.CANCELLED == this._status){
                DpsLog.e(DpsLogCategory.DOWNLOAD, "DpsDownloadTask.resume failed(_status=%s)",
                        this._status.toString());
            }else{
                this._status = DpsDownloadTaskStatus.DOWNLOADING;
                this._taskRunnable.resume(this);
            }
        }
    }

    public void cancel() {
        synchronized (_statusLock) {
            // Repeated cancel calls are ignored, so the runnable receives cancel at most once per
            // task.
            if (_status != DpsDownloadTaskStatus.CANCELLED) {
                this._status = DpsDownloadTaskStatus.CANCELLED;
                this._taskRunnable.cancel(this);
            }
        }
    }

    // Remove the association between a DpsDownloadTask and a DpsDownloadRunnable.
    // A DpsDownloadRunnable may be shared between several DpsDownloadTasks.
    public void release() {
        this._taskRunnable.detachTask(this);
    }

    /**
     * Events are passed on only while this task is DOWNLOADING, so a paused or cancelled task that
     * shares a runnable gets no started callbacks.
     */
    void onTaskRunnableStarted() {
        if (this._status == DpsDownloadTaskStatus.DOWNLOADING) {
            _response.onTaskStarted(this);
        }
    }

    void onTaskRunnableProgress(long transferredBytes, long totalBytes) {
        if (this._status == DpsDownloadTaskStatus.DOWNLOADING) {
            this._response.onTaskProgress(this, transferredBytes, totalBytes);
        }
    }

    /**
     * Unlike the other callbacks, done always reaches the response and overwrites the status, even
     * when it is CANCELLED.
     */
    void onTaskRunnableDone(DpsDownloadTaskStatus status, Throwable throwable) {
        this._status = status;
        _response.onTaskDone(this, this._status, throwable);
    }
}
