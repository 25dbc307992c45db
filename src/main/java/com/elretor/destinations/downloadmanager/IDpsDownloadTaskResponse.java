/*
 * Callbacks from a DpsDownloadTask to its owner. Started and progress arrive only while the task
 * is downloading, and done arrives whatever the status.
 */
package com.elretor.destinations.downloadmanager;

public interface IDpsDownloadTaskResponse {
    void onTaskStarted(DpsDownloadTask downloadTask);
    void onTaskProgress(DpsDownloadTask downloadTask, long transferredBytes, long totalBytes);
    void onTaskDone(DpsDownloadTask downloadTask, DpsDownloadTaskStatus status, Throwable throwable);
}
