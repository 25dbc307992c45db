package com.elretor.destinations.operation;

import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.downloadmanager.DpsDownloadManager;
import com.elretor.destinations.downloadmanager.DpsDownloadTask;
import com.elretor.destinations.downloadmanager.DpsDownloadTaskStatus;
import com.elretor.destinations.downloadmanager.IDpsDownloadTaskResponse;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.model.Purgeable;
import com.elretor.destinations.operation.purge.PurgeManager;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.concurrent.BackgroundExecutor;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.concurrent.CountDownLatch;

import javax.inject.Inject;

/**
 * FileListDownloadOperation. base class for operations which download a list of files.
 * 
 */

public abstract class FileListDownloadOperation
    extends Operation<OperationProgress>
{
    private final DpsDownloadManager _downloadManager;
    
    private final File _rootTempDir;
    private final File _rootDestinationDir;
    
    /**
     * Requested downloads which have not been downloaded yet.
     * _preparedDownloads are not executing. _pendingDownloads have been started.
     */
    protected final HashMap<File, DpsDownloadTask> _preparedDownloads = new HashMap<File, DpsDownloadTask>();
    protected final HashMap<File, DpsDownloadTask> _pendingDownloads = new HashMap<File, DpsDownloadTask>();
    
    /**
     * Maps each created task to the relative source path it was requested with. Entries are
     * removed only when a download succeeds.
     */
    protected final HashMap<DpsDownloadTask, String> _taskToSourceMap = new HashMap<DpsDownloadTask, String>();
    
    /**
     * Set of downloads which have already been downloaded
     */
    private final HashSet<File> _completedDownloads = new HashSet<File>();

    protected boolean _receivedDownloadProgress = false;

    @Inject
    PurgeManager _purgeManager;

    @Inject
    FileUtils _fileUtils;
    
    protected final ThreadUtils _threadUtils;
    protected final BackgroundExecutor _executor;
    protected final SettingsService _settingsService;
    
    /**
     * Volatile because the latch and worker thread are read from download callbacks and cancel,
     * outside doWork's thread.
     */
    private volatile CountDownLatch _downloadLatch = null;
    private volatile Thread _workerThread = null;
    
    private final DownloadTaskProgressListener _progressListener;
    
    public FileListDownloadOperation(
            boolean isStateChanging,
            File rootTempDir,
            File rootDestinationDir,
            DownloadTaskProgressListener listener,
            DpsDownloadManager downloadManager,
            ThreadUtils threadUtils,
            BackgroundExecutor executor,
            SettingsService settingsService)
    {
        super(isStateChanging);
        
        // Both pause and cancel are supported; they are overridden below to act on the download
        // tasks.
        _isPausable = true;
        _isCancelable = true;
        
        _rootTempDir = rootTempDir;
        _rootDestinationDir = rootDestinationDir;
        _downloadManager = downloadManager;
        _threadUtils = threadUtils;
        _executor = executor;
        _settingsService = settingsService;

        _progressListener = listener;
    }

    protected abstract OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads);

    protected abstract Purgeable getPurgeable();

    /**
     * Whether the given source should be downloaded.
     */
    protected abstract boolean shouldDownload(String source);

    @SuppressWarnings("unused")
    protected void onDownloadTaskSuccess(DpsDownloadTask task){}

    protected abstract void startDownloads() throws Exception;
    
    protected abstract void onOperationSuccess() throws Throwable;
    
    protected abstract void onOperationFailure();

    /**
     * Starts doing the leg work of the operation.
     */
    @Override
    public void doWork() throws Throwable
    {
        try
        {
            synchronized(this){
                checkForInterruption();

                _workerThread = Thread.currentThread();
    
                startDownloads();

                // The lock is held from startDownloads through creating the latch, so a SUCCEEDED
                // callback from another thread can't remove a started task from _pendingDownloads
                // until the latch exists. Each counted task therefore gets exactly one countDown.
                // With no pending downloads the count is 0 and await returns at once.
                _downloadLatch = new CountDownLatch(_pendingDownloads.size());

                updateProgress(getOperationProgress(_pendingDownloads));
            }

            try
            {
                // wait for operation to finish downloading files or for download to be paused or cancelled
                _downloadLatch.await();
            }
            catch (InterruptedException e)
            {
                // Interrupted by cancel, or by a failed task, which still gets its failure report
                if (getState() == OperationState.FAILED)
                {
                    onOperationFailure();
                }
                return;
            }
        }
        catch (Throwable e)
        {
            onOperationFailure();
            throw e;
        }
        finally
        {
            // The purgeable size and access time are refreshed only if at least one progress
            // callback arrived.
            if(_receivedDownloadProgress){
                _purgeManager.updatePurgeableSize(getPurgeable());
                
                if(isStateChanging()) {
                    _purgeManager.updateLastAccessedTime(getPurgeable(), _key);
                }
            }

            //if the download failed with an IO error while the disk is nearly full
            if(getThrowable() instanceof IOException && 
                    _fileUtils.getAvailableSpaceOnSdCard() < 30000000L) {
                _purgeManager.onDiskFullFailure();
            }
        }

        // Reached only after the latch opens normally. ACTIVE is treated like COMPLETED because
        // every pending download has finished.
        switch (getState())
        {
            case ACTIVE:
            case COMPLETED:
                onOperationSuccess();
                break;
            case FAILED:
                onOperationFailure();
                break;
            default:
                break;
        }
    }

    /**
     * Cancels the operation
     */
    @Override
    public boolean cancel(){
        synchronized(this){
            boolean success = false;
            if(super.cancel()){
                success = true;

                //pause all preparedDownloads
                for(DpsDownloadTask current : _preparedDownloads.values()){
                    current.pause();
                }

                //pause all pendingDownloads
                for(DpsDownloadTask current : _pendingDownloads.values()){
                    current.pause();
                }

                if(_workerThread != null){
                    _workerThread.interrupt();
                    _workerThread = null;
                }
            }
    
            return success;
        }
    }

    @Override
    public boolean pause()
    {
        synchronized(this)
        {
            boolean success = false;

            if(super.pause()){
                success = true;

                // Only started tasks are paused. The worker stays blocked in await because PAUSED
                // never counts down; resume restarts these same tasks.
                for (DpsDownloadTask current : _pendingDownloads.values())
                {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Pausing download task. file:%s", current.getDownloadToFile());
                    current.pause();
                }

            }

            return success;
        }
    }

    @Override
    public boolean resume()
    {
        synchronized(this)
        {
            boolean success = false;

            if(super.resume()){
                success = true;

                for (DpsDownloadTask current : _pendingDownloads.values())
                {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Resuming download task. file:%s", current.getDownloadToFile());
                    current.resume();
                }
            }

            return success;
        }
    }

    /**
     * Creates a download task and optionally starts the download.
     * Adds the created task to downloads.
     * 
     * @return the task created or started for the file download, or null if none.
     */
    protected final DpsDownloadTask prepareAndStartDownload(String manifestDownloadUrl, String source, String md5, boolean start, Entity entity, Collection parentCollection, boolean isThumbnail)
            throws IOException
    {
        DpsDownloadTask task = null;
        
        // Returns null when shouldDownload rejects the source.
        if(shouldDownload(source))
        {
            String fullDownloadUrl = _settingsService.createDeliveryUrl(manifestDownloadUrl, source);
            task = prepareAndStartDownload(fullDownloadUrl, _rootTempDir, _rootDestinationDir, source, md5, start, entity, parentCollection, isThumbnail);
        }
        
        return task;
    }

    /**
     * Creates a download task and optionally starts the download.
     * This function is complicated by the fact that there are several data structures which keep track of download state;
     * they must be updated in concert and protected by synchronization.
     * Adds the created task to downloads.
     * 
     * @param source   The relative path of the file to download
     *
     * @return the task created for the file download if the file is not yet downloaded or started.
     */
    protected final DpsDownloadTask prepareAndStartDownload(
            String downloadUrl,
            File rootTempDir,
            File rootDestinationDir,
            String source,
            String contentHash,
            boolean start,
            Entity entity,
            Collection parentCollection,
            boolean isThumbnail) throws MalformedURLException
    {
        DpsDownloadTask task = null;
        
        //don't download null files
        if(source == null){
            return task;
        }

        File destinationFile = new File(rootDestinationDir, source);

        //don't download files which would land outside of the root directories
        if(!isInsideDirectory(rootDestinationDir, destinationFile)
                || !isInsideDirectory(rootTempDir, new File(rootTempDir, source))){
            DpsLog.w(DpsLogCategory.DOWNLOAD, "Not downloading file. Path is outside of the root directory: %s", source);
            return task;
        }

        //check if the file exists before going into sync
        if (destinationFile.exists())
        {
            DpsLog.v(DpsLogCategory.DOWNLOAD, "Not downloading file. File exists: %s", source);

            long size = destinationFile.length();

            // Subclasses that set _progress must use a FileListDownloadProgress, or this cast
            // throws.
            if(_progress != null){
                ((FileListDownloadProgress)_progress).setBytesDownloaded(destinationFile, size);
                updateProgress( _progress );
            }

            if(_progressListener != null){
                _progressListener.onTaskProgressChanged( FileListDownloadOperation.this, destinationFile, size );
            }

            return task;
        }
        //else the file doesn't exist yet go into sync block
        else{
            synchronized(this){
                // A prepared task is moved to pending and started only when start is true.
                // Otherwise the call returns null and the task stays prepared.
                if(_preparedDownloads.containsKey(destinationFile)){
                    if(start){
                        task = _preparedDownloads.get(destinationFile);
                        _pendingDownloads.put(destinationFile, task);
                        _preparedDownloads.remove(destinationFile);
                        task.start();
                    }
                }
                else if(!_pendingDownloads.containsKey(destinationFile)
                        && !_completedDownloads.contains(destinationFile))
                {
                    URL url = new URL(downloadUrl);
                    File tempFile = new File(rootTempDir, source);

                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Requesting download of file: %s", source);

                    task = _downloadManager.createDownload(url, tempFile, destinationFile, contentHash, null, entity, parentCollection, isThumbnail, _response);

                    _taskToSourceMap.put(task, source);

                    //add downloads to the pending list if starting immediately
                    if(start){
                        _pendingDownloads.put(destinationFile, task);
                        task.start();
                    }
                    //otherwise add to the prepared downloads list
                    else{
                        _preparedDownloads.put(destinationFile, task);
                    }
                }
                //else require download of file has already been requested or file has already been downloaded
                else{
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Not downloading file. File was already added to download queue or downloaded: %s", source);
                }
            }
        }

        return task;
    }

    private static boolean isInsideDirectory(File baseDir, File file)
    {
        try
        {
            // Resolving "." under baseDir gives the canonical form of the directory itself.
            String base = new File(baseDir, ".").getCanonicalPath();
            String path = file.getCanonicalPath();
            // The trailing separator stops a sibling from matching by prefix. Without it, base
            // "/a/b" would accept "/a/bc/f". A file equal to the base directory itself is
            // rejected.
            if(!base.endsWith(File.separator)){
                base = base + File.separator;
            }
            return path.startsWith(base);
        }
        catch (IOException e)
        {
            return false;
        }
    }

    //the callbacks for the download manager
    private final IDpsDownloadTaskResponse _response = new IDpsDownloadTaskResponse()
    {
        @Override
        public void onTaskStarted(DpsDownloadTask task)
        {
            DpsLog.v(DpsLogCategory.DOWNLOAD, "Started download of file. file:%s", task.getDownloadToFile());
        }

        @Override
        public void onTaskProgress(DpsDownloadTask task, long downloadedSize, long totalSize)
        {
            // This flag is read in doWork's finally block to decide whether to refresh purge data.
            _receivedDownloadProgress = true;

            //we have to update the progress values for the operation AND the downloading tasks
            if (FileListDownloadOperation.this._progress != null)
            {
                ((FileListDownloadProgress) FileListDownloadOperation.this._progress).setBytesDownloaded(task.getDownloadToFile(), downloadedSize);
                FileListDownloadOperation.this.updateProgress(FileListDownloadOperation.this._progress);
            }

            if(_progressListener != null){
                FileListDownloadOperation.this._progressListener.onTaskProgressChanged(FileListDownloadOperation.this, task.getDownloadToFile(), downloadedSize);
            }   
        }

        @Override
        public void onTaskDone(DpsDownloadTask task, DpsDownloadTaskStatus status, Throwable exception)
        {
            boolean countDown = false;

            switch (status)
            {
                //if the task was successful move it to the completed list
                case SUCCEEDED:
                {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Completed download of file: %s", task.getDownloadToFile());
                    synchronized(FileListDownloadOperation.this){
                        _taskToSourceMap.remove(task);

                        File file = task.getDownloadToFile();
                        //if it was a prepared download then move it to the completed
                        if(_preparedDownloads.remove(file) != null)
                        {
                            _completedDownloads.add(file);
                        }
                        //otherwise is a pending download so remove it from pending and move it to the completed
                        else if(_pendingDownloads.remove(file) != null){
                            _completedDownloads.add(file);
                            countDown = true;
                        }
                    }
                    
                    FileListDownloadOperation.this.onDownloadTaskSuccess(task);
                    
                    break;
                }
                case PAUSED:
                {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Paused download of file: %s", task.getDownloadToFile());
                    //Don't adjust anything. 

                    break;
                }
                case CANCELLED:
                {
                    DpsLog.v(DpsLogCategory.DOWNLOAD, "Cancelled download of file: %s", task.getDownloadToFile());
                    //Don't adjust anything. 
                    break;
                }
                case FAILED:
                {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, "Failed download of file: %s", task.getDownloadToFile());
                    // The state is set to FAILED before the other tasks are paused and the worker
                    // is interrupted. The failed task's own file is dropped from the maps first so
                    // it isn't paused again.
                    FileListDownloadOperation.this.setState(OperationState.FAILED, exception);
                    synchronized (FileListDownloadOperation.this)
                    {

                        File file = task.getDownloadToFile();
                        if (_preparedDownloads.remove(file) == null)
                        {
                            _pendingDownloads.remove(file);
                        }

                        for (DpsDownloadTask current : _preparedDownloads.values())
                        {
                            current.pause();
                        }

                        //pause all pendingDownloads
                        for (DpsDownloadTask current : _pendingDownloads.values())
                        {
                            current.pause();
                        }

                        if (_workerThread != null)
                        {
                            _workerThread.interrupt();
                            _workerThread = null;
                        }

                    }

                    break;
                }
                default:
                    break;
            }

            //clean up the download
            switch (status)
            {
                case SUCCEEDED:
                case FAILED:
                case CANCELLED:{
                    task.release();
                    break;
                }
                default:
                {
                    break;
                }
            }

            // The countDown happens outside the lock. The null check covers callbacks that arrive
            // before doWork has built the latch.
            if(countDown && FileListDownloadOperation.this._downloadLatch != null)
            {
                FileListDownloadOperation.this._downloadLatch.countDown();
            }
        }
    };

    public interface DownloadTaskProgressListener {
		public void onTaskProgressChanged(Operation<OperationProgress> operation, File file, long bytesDownloaded);
    }

}
