/*
 * Sums bytes downloaded across several files against a fixed total.
 */
package com.elretor.destinations.operation;

import java.io.File;
import java.util.HashMap;

public class FileListDownloadProgress implements OperationProgress
{
    private long _bytesDownloaded = 0;
    private final long _totalBytes;

    private final HashMap<File, Long> _bytesDownloadedMap = new HashMap<File, Long>();

    public FileListDownloadProgress(long totalBytes){
        _totalBytes = totalBytes;
    }

    @Override
    public long getMaxProgress()
    {
        return _totalBytes;
    }

    /**
     * A file's new count replaces its old one: reporting 100 and then 250 bytes for one file adds
     * 100 and then 150, for 250 in all.
     */
    public void setBytesDownloaded(File file, long bytes){
        Long oldBytes = _bytesDownloadedMap.put(file, bytes);
        long oldVal = 0;
        if(oldBytes != null){
            oldVal = oldBytes;
        }

        _bytesDownloaded += (bytes-oldVal);
    }

    @Override
    public long getCurrentProgress()
    {
        return _bytesDownloaded;
    }

    @Override
    public double getProgressPercent()
    {
        // This is a fraction rather than a percentage, so 250 of 1000 gives 0.25.
        return ((double)_bytesDownloaded)/((double)_totalBytes);
    }
}
