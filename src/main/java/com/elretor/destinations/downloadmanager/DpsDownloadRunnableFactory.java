/*
 * Builds the DpsDownloadRunnable objects that DpsDownloadManager uses. The manager calls
 * createRunnable only when no runnable is yet mapped to the destination file's path, so each
 * destination gets one runnable, which later tasks share.
 */
package com.elretor.destinations.downloadmanager;

import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.Entity;
import com.elretor.destinations.utils.NameValuePair;

import java.io.File;
import java.net.URL;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Dagger will inject an instance of the DpsDownloadRunnableFactory into the DpsDownloadManager,
 * which uses it to create its DpsDownloadRunnables.
 */
@Singleton
public class DpsDownloadRunnableFactory {

    @Inject
    public DpsDownloadRunnableFactory() {
    }

    /**
     * Passes every argument unchanged to the DpsDownloadRunnable constructor.
     * DpsDownloadManager.createDownload has already rejected a null from, temp or to before it
     * gets here.
     */
    public DpsDownloadRunnable createRunnable(DpsDownloadManager downloadManager,
                                            URL from,
                                            File temp,
                                            File to,
                                            String md5,
                                            List<NameValuePair> headers,
                                            Entity requestEntity,
                                            Collection requestCollection,
                                            boolean isThumbnailTask) {
        return new DpsDownloadRunnable(
                downloadManager,
                from,
                temp,
                to,
                md5,
                headers,
                requestEntity,
                requestCollection,
                isThumbnailTask);
    }
}
