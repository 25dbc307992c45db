/*
 * Runs one HTTP download on the manager's thread pool for every DpsDownloadTask attached to it,
 * and reports start, progress and outcome back to each task. Tasks call start, resume, pause and
 * cancel. The first two submit the runnable through submitIfNeeded unless it is already submitted.
 * The last two stop it through stopIfUnwanted, but only when no attached task is still
 * DOWNLOADING. run holds _runLock for its whole length and calls download, which requests the
 * bytes through EntitlementHelper, appends them to the temp file, checks the md5 and moves the
 * file into place. The pool thread and the caller threads share _submitted, _running and
 * _generation under this object's monitor, so a stopped run can tell its own end apart from a
 * newer submission.
 */
package com.elretor.destinations.downloadmanager;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementHelper;
import com.elretor.destinations.logging.LoggingService;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.operation.exceptions.DistributionException;
import com.elretor.destinations.utils.FileUtils;
import com.elretor.destinations.utils.NameValuePair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import okhttp3.Response;
import okhttp3.ResponseBody;

// Downloads one file for all the DpsDownloadTasks attached to it.
// The body goes to the temp file (a later run continues it with a Range request), is checked
// against the md5 when one is given, and is then moved to the destination file.
public class DpsDownloadRunnable implements Runnable {

    /**
     * Read buffer shared by the download loop and md5Hex: 16384 bytes, so one progress step of
     * 65536 bytes spans at least four reads.
     */
    private static final int BUFFER_SIZE = 16 * 1024;

    // Progress is reported each time at least this many more bytes have arrived, and at the end.
    private static final long PROGRESS_STEP_BYTES = 64 * 1024;

    /**
     * Set by the application graph in the constructor; request sends every HTTP call through it.
     */
    @Inject
    EntitlementHelper _entitlementHelper;

    /**
     * Used only by logFailure to send a DownloadError client event.
     */
    @Inject
    LoggingService _loggingService;

    /**
     * Deletes the temp file after an md5 mismatch and moves the finished temp file to the
     * destination.
     */
    @Inject
    FileUtils _fileUtils;

    /**
     * Receives the runnable for submission, stop and cancel; the runnable never touches the pool
     * directly.
     */
    private final DpsDownloadManager _downloadManager;
    private final URL _from;
    /**
     * Partial bytes of a stopped run stay here, and their count becomes the Range offset of the
     * next run.
     */
    private final File _temp;
    /**
     * If this file already exists, download returns at once and run reports SUCCEEDED.
     */
    private final File _to;
    /**
     * Null or empty skips the check; otherwise it is compared, ignoring case, with the lower-case
     * hex digest.
     */
    private final String _md5;
    /**
     * Copied into each request; an entry named exactly Range is overwritten when the run continues
     * from an offset.
     */
    private final List<NameValuePair> _headers;
    /**
     * Passed to both request kinds, and supplies the entity id logged on failure; a null entity
     * logs a null id.
     */
    private final Entity _requestEntity;
    private final Collection _requestCollection;
    /**
     * Makes request choose performGlideHttpRequest over performBasicHttpRequest.
     */
    private final boolean _isThumbnailTask;

    /**
     * Tasks sharing this download. Guarded by this.
     */
    private final Set<DpsDownloadTask> _tasks = new HashSet<DpsDownloadTask>();

    /**
     * Handed to the thread pool and not yet finished or stopped. Guarded by this.
     */
    private boolean _submitted = false;

    /**
     * Counts submissions to the pool, so a stopped run that ends late leaves a newer submission
     * alone. Guarded by this.
     */
    private int _generation = 0;

    /**
     * run is executing. Guarded by this.
     */
    private boolean _running = false;

    /**
     * Held for the whole of run, so a resubmitted download waits for a stopped one to let go of
     * the temp file.
     */
    private final Object _runLock = new Object();

    public DpsDownloadRunnable(DpsDownloadManager downloadManager,
                               URL from,
                               File temp,
                               File to,
                               String md5,
                               List<NameValuePair> headers,
                               Entity requestEntity,
                               Collection requestCollection,
                               boolean isThumbnailTask) {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _downloadManager = downloadManager;
        _from = from;
        _temp = temp;
        _to = to;
        _md5 = md5;
        _headers = headers;
        _requestEntity = requestEntity;
        _requestCollection = requestCollection;
        _isThumbnailTask = isThumbnailTask;
    }

    /**
     * The file only exists here once download has found it present or moved the checked temp file
     * into it.
     */
    public File getDownloadToFile() {
        return _to;
    }

    //============================================================================================================
    // Package Methods, called by DpsDownloadTask
    //------------------------------------------------------------------------------------------------------------

    void attachTask(DpsDownloadTask task) {
        // A set, so attaching the same task twice keeps one entry; attaching alone does not submit
        // anything.
        synchronized (this) {
            _tasks.add(task);
        }
    }

    void detachTask(DpsDownloadTask task) {
        // Detaching does not stop a run; a later stopIfUnwanted only looks at the tasks that
        // remain.
        synchronized (this) {
            _tasks.remove(task);
        }
    }

    void start(DpsDownloadTask task) {
        // The task argument is unused: a start while already submitted does nothing, and the task
        // receives the run in progress through its attachment.
        submitIfNeeded();
    }

    void resume(DpsDownloadTask task) {
        // Same as start; a paused runnable has _submitted false and is submitted again with a new
        // generation.
        submitIfNeeded();
    }

    // The download stops only when no attached task is still downloading.
    void pause(DpsDownloadTask task) {
        // If the stop came before run began, no run will call back, so the task is told PAUSED
        // here. If a run is under way, its ending reports PAUSED. If another task still downloads,
        // nothing is stopped and this task is not told anything.
        if (stopIfUnwanted()) {
            task.onTaskRunnableDone(DpsDownloadTaskStatus.PAUSED, null);
        }
    }

    // As pause, and the manager also forgets this runnable, so a new request for the same file
    // gets a new one.
    void cancel(DpsDownloadTask task) {
        boolean wanted;
        synchronized (this) {
            // Read under the monitor because isWanted iterates _tasks.
            wanted = isWanted();
        }
        // A cancel while another task still downloads leaves the runnable running and registered
        // with the manager.
        if (!wanted) {
            boolean notRunning = stopIfUnwanted();
            // Called even when stopIfUnwanted found nothing submitted, so the manager drops this
            // runnable whenever no task wants it.
            _downloadManager.cancelTaskRunnable(this);
            // A run already executing reports CANCELLED itself from the task's status, so the task
            // is told here only when no run will.
            if (notRunning) {
                task.onTaskRunnableDone(DpsDownloadTaskStatus.CANCELLED, null);
            }
        }
    }

    //============================================================================================================
    // Runnable
    //------------------------------------------------------------------------------------------------------------

    @Override
    public void run() {
        // Taken before anything else, so a resubmitted run waits here until a stopped run has
        // closed the temp file and reported to its tasks.
        synchronized (_runLock) {
            int generation;
            synchronized (this) {
                _running = true;
                // Captured once; a stop followed by a resubmission increments _generation, which
                // lets this run see later that it is stale.
                generation = _generation;
            }
            // The hash code separates log lines of different runnables for the same URL.
            DpsLog.v(DpsLogCategory.DOWNLOAD, "DpsDownloadRunnable.run(%d) %s", hashCode(), _from);
            for (DpsDownloadTask task : getTasks()) {
                task.onTaskRunnableStarted();
            }

            // A null status means the download was stopped.
            DpsDownloadTaskStatus status;
            Throwable throwable = null;
            try {
                download();
                status = DpsDownloadTaskStatus.SUCCEEDED;
            } catch (InterruptedIOException e) {
                boolean stopped;
                synchronized (this) {
                    // Example: a run started with generation 3 that sees _generation 4 after a
                    // pause and a resume treats its interrupt as a stop, not a failure.
                    stopped = !_submitted || generation != _generation;
                }
                // An InterruptedIOException that is neither a stop nor a thread interrupt, such as
                // a socket read timeout, counts as a failure.
                if (stopped || Thread.currentThread().isInterrupted()) {
                    status = null;
                } else {
                    status = DpsDownloadTaskStatus.FAILED;
                    throwable = e;
                    logFailure(e);
                }
            } catch (Throwable t) {
                // Any other error thrown while the thread is interrupted is treated as a stop, and
                // is not logged.
                if (Thread.currentThread().isInterrupted()) {
                    status = null;
                } else {
                    status = DpsDownloadTaskStatus.FAILED;
                    throwable = t;
                    logFailure(t);
                }
            }

            List<DpsDownloadTask> tasks;
            synchronized (this) {
                _running = false;
                // Only a run of the current generation clears _submitted. A stale run must leave a
                // newer submission marked, or the next start would submit another copy while one
                // is queued.
                if (generation == _generation) {
                    _submitted = false;
                }
                // This copy is the task set at the end of the run, including tasks attached while
                // it ran.
                tasks = new ArrayList<DpsDownloadTask>(_tasks);
            }
            for (DpsDownloadTask task : tasks) {
                DpsDownloadTaskStatus taskStatus = status;
                if (taskStatus == null) {
                    // A stopped download tells each task the state it asked for. A task that
                    // resumed meanwhile waits for the run it resubmitted.
                    if (task.getStatus() == DpsDownloadTaskStatus.DOWNLOADING) {
                        continue;
                    }
                    // A task whose status is CANCELLED gets CANCELLED, and any other status except
                    // DOWNLOADING becomes PAUSED; throwable stays null.
                    taskStatus = task.getStatus() == DpsDownloadTaskStatus.CANCELLED ? DpsDownloadTaskStatus.CANCELLED : DpsDownloadTaskStatus.PAUSED;
                }
                // On success or failure, every attached task gets the same status and throwable.
                task.onTaskRunnableDone(taskStatus, throwable);
            }
        }
    }

    //============================================================================================================
    // Private Methods
    //------------------------------------------------------------------------------------------------------------

    private List<DpsDownloadTask> getTasks() {
        synchronized (this) {
            // A snapshot, so callers iterate without holding the monitor while attach and detach
            // change the set.
            return new ArrayList<DpsDownloadTask>(_tasks);
        }
    }

    // Guarded by this.
    private boolean isWanted() {
        // An empty set gives false, so a runnable without tasks is unwanted.
        for (DpsDownloadTask task : _tasks) {
            if (task.getStatus() == DpsDownloadTaskStatus.DOWNLOADING) {
                return true;
            }
        }
        return false;
    }

    private void submitIfNeeded() {
        synchronized (this) {
            // The check and the set happen under one lock, so two concurrent starts submit only
            // once.
            if (_submitted) {
                return;
            }
            _submitted = true;
            // Each submission gets a new generation, which run captures in order to detect that it
            // is stale.
            _generation++;
        }
        // Called after leaving the monitor, so no lock of this object is held while the manager
        // handles the submission.
        _downloadManager.resumeTaskRunnable(this);
    }

    /**
     * Stops the submitted download when no attached task is downloading.
     *
     * @return true if it was stopped before it ran, so no run will report to the tasks.
     */
    private boolean stopIfUnwanted() {
        boolean notRunning;
        synchronized (this) {
            // Nothing is stopped when not submitted, or while any task still downloads.
            if (!_submitted || isWanted()) {
                return false;
            }
            _submitted = false;
            // Read under the same lock as the clear: false means run has begun and will report to
            // the tasks itself, true means the caller must report.
            notRunning = !_running;
        }
        _downloadManager.stopTaskRunnable(this);
        return notRunning;
    }

    private void download() throws IOException, DistributionException {
        // An existing destination counts as done: no request is made and no md5 check runs.
        if (_to.exists()) {
            DpsLog.v(DpsLogCategory.DOWNLOAD, "File is already in place: %s", _to);
            return;
        }

        File tempDir = _temp.getParentFile();
        // mkdirs also returns false when the directory already exists, so isDirectory decides
        // whether that is an error.
        if (tempDir != null && !tempDir.mkdirs() && !tempDir.isDirectory()) {
            throw new IOException("Cannot create directory " + tempDir);
        }

        // The bytes already held become the Range offset; for example, a 300000-byte partial file
        // sends Range: bytes=300000-.
        long offset = _temp.isFile() ? _temp.length() : 0;
        EntitlementHelper.TokenResponse tokenResponse = request(offset);
        // 416 Range Not Satisfiable is checked only when a Range was sent; the first body is
        // closed before the second request so its connection is released.
        if (offset > 0 && tokenResponse.response.code() == 416) {
            // The server cannot continue the partial file; start again from the beginning.
            closeBody(tokenResponse.response);
            offset = 0;
            tokenResponse = request(offset);
        }

        Response response = tokenResponse.response;
        ResponseBody body = response.body();
        try {
            if (!response.isSuccessful()) {
                // 404 maps to NOT_FOUND and every other non-2xx code to BAD_RESPONSE; the URL
                // reported is the one from the token response.
                throw new DistributionException(response.code() == 404 ? ViewerExceptionCode.NOT_FOUND : ViewerExceptionCode.BAD_RESPONSE,
                        "Download failed. ", new IOException("HTTP " + response.code()), tokenResponse.requestUrl, response.code());
            }
            // Anything but a partial answer holds the whole file.
            if (response.code() != 206) {
                // A 200 to a Range request sends the whole file, so the temp file is restarted
                // from byte 0 instead of having the full file appended to the partial one.
                offset = 0;
            }
            long length = body == null ? -1 : body.contentLength();
            // An unknown length (-1) keeps total at -1. Otherwise total is offset plus the length
            // sent; for example, 300000 held plus 700000 sent gives 1000000.
            long total = length < 0 ? -1 : offset + length;
            long transferred = offset;

            InputStream in = body == null ? null : body.byteStream();
            // Append mode follows the offset; with offset 0 the old temp content is truncated.
            OutputStream out = new FileOutputStream(_temp, offset > 0);
            try {
                long reported = transferred;
                byte[] buffer = new byte[BUFFER_SIZE];
                int read;
                // A null body writes nothing and still ends with one progress report, leaving an
                // empty temp file.
                while (in != null && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    transferred += read;
                    // The interrupt is checked after each write, so bytes read before a stop stay
                    // in the temp file for the next Range request.
                    if (Thread.currentThread().isInterrupted()) {
                        throw new InterruptedIOException("Download stopped: " + _to);
                    }
                    // Example: with full 16384-byte reads, every fourth read crosses the
                    // 65536-byte step and reports.
                    if (transferred - reported >= PROGRESS_STEP_BYTES) {
                        reported = transferred;
                        reportProgress(transferred, total);
                    }
                }
            } finally {
                out.close();
            }
            // The final count is reported even when less than one step arrived since the previous
            // report.
            reportProgress(transferred, total);
        } finally {
            // The body is closed on every path, including HTTP errors and stops.
            closeBody(response);
        }

        // The digest covers the whole temp file, so a resumed download is checked over both of its
        // parts.
        if (_md5 != null && !_md5.isEmpty()) {
            String actual = md5Hex(_temp);
            if (!_md5.equalsIgnoreCase(actual)) {
                // The bad file is deleted so the next run starts from offset 0 rather than
                // resuming the mismatched bytes.
                _fileUtils.deleteFile(_temp);
                throw new DistributionException(ViewerExceptionCode.INVALID_MD5,
                        "MD5 mismatch: expected " + _md5 + ", got " + actual + ". ", null, _from.toString(), -1);
            }
        }

        File toDir = _to.getParentFile();
        if (toDir != null && !toDir.mkdirs() && !toDir.isDirectory()) {
            throw new IOException("Cannot create directory " + toDir);
        }
        // _to is only created here, so a run that fails before this line leaves the temp file to
        // be resumed later.
        _fileUtils.moveFile(_temp, _to);
        DpsLog.v(DpsLogCategory.DOWNLOAD, "Downloaded %s to %s", _from, _to);
    }

    private EntitlementHelper.TokenResponse request(long offset) throws IOException, DistributionException {
        // Headers are rebuilt on every call, so the retry after 416 carries no Range.
        Map<String, String> headers = new HashMap<String, String>();
        if (_headers != null) {
            for (NameValuePair header : _headers) {
                // A later entry with the same name replaces an earlier one.
                headers.put(header.getName(), header.getValue());
            }
        }
        if (offset > 0) {
            // Open-ended range: everything from the offset to the end.
            headers.put("Range", "bytes=" + offset + "-");
        }
        String url = _from.toString();
        // Thumbnails are fetched with the entity's thumbnail token, everything else with its
        // content token.
        if (_isThumbnailTask) {
            return _entitlementHelper.performGlideHttpRequest(url, _requestEntity, headers);
        }
        return _entitlementHelper.performBasicHttpRequest(url, _requestEntity, _requestCollection, headers);
    }

    private void reportProgress(long transferred, long total) {
        // Runs on the download thread; each report goes to the tasks attached at that moment.
        for (DpsDownloadTask task : getTasks()) {
            task.onTaskRunnableProgress(transferred, total);
        }
    }

    private static void closeBody(Response response) {
        if (response.body() != null) {
            response.body().close();
        }
    }

    private static String md5Hex(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so callers deal only with IOException, which run reports as a failure.
            throw new IOException(e);
        }
        InputStream in = new FileInputStream(file);
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        } finally {
            in.close();
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            // Each byte becomes two lower-case hex digits, which gives 32 characters for the
            // 16-byte MD5 digest.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private void logFailure(Throwable t) {
        DpsLog.w(DpsLogCategory.DOWNLOAD, t, "Download failed: %s", _from);
        // An md5 mismatch is reported as MD5Mismatch; every other failure, including HTTP errors
        // and timeouts, is reported as RequestFailed.
        LoggingService.ClientEventUnderlyingReason reason = t instanceof DistributionException
                && ((DistributionException) t).getErrorCode() == ViewerExceptionCode.INVALID_MD5
                ? LoggingService.ClientEventUnderlyingReason.MD5Mismatch
                : LoggingService.ClientEventUnderlyingReason.RequestFailed;
        _loggingService.createLogBuilder()
                .setClientEvent(LoggingService.ClientEvent.DownloadError)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.failureResponse)
                .setClientEventUnderlyingReason(reason)
                .setEntityId(_requestEntity == null ? null : _requestEntity.getId())
                .setMessage(_from + ": " + t.getMessage())
                .send();
    }
}
