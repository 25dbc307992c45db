package com.elretor.destinations.downloadmanager;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.logging.LoggingService;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.signal.PropertyChange;
import com.elretor.destinations.signal.Signal;
import com.elretor.destinations.utils.NameValuePair;
import com.elretor.destinations.utils.NetworkUtils;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;
import javax.inject.Singleton;

// This is the core of the download manager.
// Manages a pool of Runnables and a thread pool.
@Singleton
public class DpsDownloadManager {

    // Thread pool sizes
    private static int _corePoolSize = 16;
    /**
     * Core and maximum are always set to the same value, so the pool works at a fixed size. These
     * fields are static and are rewritten by adjustThreadPoolSize.
     */
    private static int _maxPoolSize = 16;

    // Thread pool keep-alive time unit
    private static final TimeUnit   KEEP_ALIVE_TIME_UNIT = TimeUnit.MILLISECONDS;

    @Inject
    DpsDownloadRunnableFactory _downloadRunnableFactory;

    @Inject
    LoggingService _loggingService;

    @Inject
    NetworkUtils _networkUtils;

    /**
     * Stays null when the application has no context. In that case the starting pool size is not
     * adjusted.
     */
    private final ConnectivityManager   _connectivityMgr;

    // A queue of download work requests
    private final BlockingQueue<Runnable> _downloadWorkQueue;

    // This is the work queue's thread pool
    private final ThreadPoolExecutor _downloadThreadPool;

    // Each Runnable maps to a Future.    This maps ties them together.
    private final ConcurrentMap<DpsDownloadRunnable, Future<?>> _submittedRunnableMap;

    // Resizes the thread pool when a new network connection becomes available.
    private final Signal.Handler<PropertyChange<NetworkUtils>> _networkChangedHandler =
            new Signal.Handler<PropertyChange<NetworkUtils>>() {
                @Override
                public void onDispatch(PropertyChange<NetworkUtils> networkChangedEvent) {
                    NetworkInfo oldNetworkInfo = (NetworkInfo) networkChangedEvent.getOldValue();
                    NetworkInfo newNetworkInfo = (NetworkInfo) networkChangedEvent.getNewValue();

                    // This compares references, so it skips only when both events carry the same
                    // NetworkInfo object. A lost or null connection leaves the pool size as it is.
                    if (newNetworkInfo != oldNetworkInfo &&
                            newNetworkInfo != null &&
                            newNetworkInfo.isConnected()) {
                        adjustThreadPoolSize(newNetworkInfo.getType(), newNetworkInfo.getSubtype());
                    }
                }
            };

    @Inject
    public DpsDownloadManager() {
        MainApplication.getApplication().getApplicationGraph().inject(this);

        Context appContext = MainApplication.getApplication().getApplicationContext();
        _connectivityMgr = appContext == null ? null : (ConnectivityManager) appContext.getSystemService(
                Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = _connectivityMgr == null ? null : _connectivityMgr.getActiveNetworkInfo();
        if (networkInfo != null) {
            adjustThreadPoolSize(networkInfo.getType(), networkInfo.getSubtype());
        }

        _downloadWorkQueue = new LinkedBlockingDeque<Runnable>();
        // The work queue is unbounded, so the executor never starts threads beyond the core size.
        // The zero keep-alive therefore has no effect while core equals max.
        _downloadThreadPool = new ThreadPoolExecutor(
                _corePoolSize, _maxPoolSize, 0, KEEP_ALIVE_TIME_UNIT, _downloadWorkQueue);

        // This is registered after the pool exists, so later network changes resize a live pool.
        _networkUtils.getNetworkChangedSignal().add(_networkChangedHandler);

        // Maps destination file paths to their Runnables
        _currentRunnableMap = new ConcurrentHashMap<String, DpsDownloadRunnable>();

        // Maps submitted Runnables to their Future objects
        this._submittedRunnableMap = new ConcurrentHashMap<DpsDownloadRunnable, Future<?>>();
    }

    /**
     * The key is the destination path (to.toString()), so there is at most one runnable per
     * destination file.
     */
    private final Map<String, DpsDownloadRunnable>      _currentRunnableMap;


    // Creates a task downloading from "from" to "to", reusing the Runnable already created
    // for the same destination file if there is one.
    public DpsDownloadTask createDownload(
            URL from,
            File temp,
            File to,
            String md5,
            List<NameValuePair> headers,
            Entity requestEntity,
            Collection requestCollection,
            boolean isThumbnailTask,
            IDpsDownloadTaskResponse response) {
        // The method returns null when from, temp, to or response is null, so callers must check
        // the result. md5, headers, requestEntity and requestCollection are passed through
        // unchecked.
        DpsDownloadTask downloadTask = null;

        String invalidParameterMsg = null;
        if (from == null) {
            invalidParameterMsg = "url parameter passed to DpsDownloadManager.createDownload is null";
        } else if (temp == null) {
            invalidParameterMsg = "temp parameter passed to DpsDownloadManager.createDownload is null";
        } else if (to == null) {
            invalidParameterMsg = "destination parameter passed to DpsDownloadManager.createDownload is null";
        } else if (response == null) {
            invalidParameterMsg = "response parameter passed to DpsDownloadManager.createDownload is null";
        }

        if (invalidParameterMsg != null) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, invalidParameterMsg);
            _loggingService.createLogBuilder()
                .setClientEvent(LoggingService.ClientEvent.DownloadError)
                .setClientEventErrorType(LoggingService.ClientEventErrorType.missingData)
                .setMessage(invalidParameterMsg)
                .send();
        } else {
            DpsDownloadRunnable downloadRunnable;
            // Synchronize to prevent drift between _currentRunnableMap and _downloadThreadPool.
            synchronized (this) {
                // _currentRunnableMap does not allow recreating a runnable once you have already created one.
                String runnableKey = to.toString();
                // When a runnable already exists for this path, the other arguments of this call
                // (from, temp, md5, headers...) are ignored.
                downloadRunnable = _currentRunnableMap.get(runnableKey);
                if (downloadRunnable == null) {
                    downloadRunnable = _downloadRunnableFactory.createRunnable(
                            this,
                            from,
                            temp,
                            to,
                            md5,
                            headers,
                            requestEntity,
                            requestCollection,
                            isThumbnailTask);
                    // hashCode serves only as an identifier in the log.
                    DpsLog.v(
                            DpsLogCategory.DOWNLOAD,
                            "DpsDownloadManager.createRunnable(%d)",
                            downloadRunnable.hashCode());
                    // Map this task runnable to the provided File "to", so that later requests
                    // for the same file find this same task runnable.
                    _currentRunnableMap.put(runnableKey, downloadRunnable);
                }
            }

            // Instantiates a new task with the download runnable and the provided response handler.
            downloadTask = new DpsDownloadTask(downloadRunnable, response);

            // Each call returns a new task, even when it shares an existing runnable.
            DpsLog.v(
                    DpsLogCategory.DOWNLOAD,
                    "DpsDownloadManager.createDownload(task=%d, runnable=%d)",
                    downloadTask.hashCode(),
                    downloadRunnable.hashCode());
        }

        return downloadTask;
    }

    // Submits the Runnable to the thread pool and maps it to its Future.
    void resumeTaskRunnable(DpsDownloadRunnable taskRunnable) {
        synchronized (this) {
            // The map holds one Future per runnable. Submitting the same runnable again replaces
            // the stored Future.
            Future<?> future = this._downloadThreadPool.submit(taskRunnable);
            _submittedRunnableMap.put(taskRunnable, future);
        }
    }

    // Cancels the Runnable's Future if it is still pending and removes it from the work queue.
    void stopTaskRunnable(DpsDownloadRunnable downloadRunnable) {
        synchronized (this) {
            Future<?> future = _submittedRunnableMap.get(downloadRunnable);
            if (future != null) {
                // The entry is removed even when the Future is already done, so finished runnables
                // do not stay in the map.
                _submittedRunnableMap.remove(downloadRunnable);

                if (!future.isDone() && !future.isCancelled()) {
                    DpsLog.v(
                            DpsLogCategory.DOWNLOAD,
                            "DpsDownloadManager.stopTaskRunnable(%d)",
                            downloadRunnable.hashCode());

                    // Passing true interrupts the worker thread if the download is already
                    // running.
                    future.cancel(true);

                    _downloadThreadPool.remove(downloadRunnable);
                }
            }
        }
    }

    // Forgets the Runnable for its destination file and stops it.
    void cancelTaskRunnable(DpsDownloadRunnable downloadRunnable) {
        synchronized (this) {
            // The path key is removed first, so a later createDownload for the same file builds a
            // fresh runnable. The nested lock in stopTaskRunnable is reentrant.
            String runnableKey = downloadRunnable.getDownloadToFile().toString();
            _currentRunnableMap.remove(runnableKey);
            stopTaskRunnable(downloadRunnable);
        }
    }

    /**
     * This maps the connection type to a pool size. For example, GPRS or EDGE gives 4, HSPA or LTE
     * gives 16, and WiFi or any other type gives 16. A mobile subtype not listed leaves the sizes
     * unchanged.
     */
    void adjustThreadPoolSize(int networkType, int networkSubType) {
        switch (networkType) {
            case ConnectivityManager.TYPE_MOBILE:
                switch (networkSubType) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                        // presumably slow
                        _corePoolSize = 4;
                        _maxPoolSize = 4;
                        break;

                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        // presumably fast
                        _corePoolSize = 16;
                        _maxPoolSize = 16;
                        break;
                }
                break;
            case ConnectivityManager.TYPE_WIFI:
            default:
                // wifi
                // let's assume we are fast!
                _corePoolSize = 16;
                _maxPoolSize = 16;
                break;
        }

        // Checking only the core size is enough, because core and max are always equal.
        if (_downloadThreadPool != null && _downloadThreadPool.getCorePoolSize() != _corePoolSize) {
            // The core size may never exceed the maximum size, so grow the maximum first.
            if (_maxPoolSize > _downloadThreadPool.getMaximumPoolSize()) {
                _downloadThreadPool.setMaximumPoolSize(_maxPoolSize);
                _downloadThreadPool.setCorePoolSize(_corePoolSize);
            } else {
                // When shrinking, lower the core first. For example, going 16 to 4 sets core 4 and
                // then max 4. The other order would put max below core.
                _downloadThreadPool.setCorePoolSize(_corePoolSize);
                _downloadThreadPool.setMaximumPoolSize(_maxPoolSize);
            }
        }
    }
}
