/*
 * Downloads a dynamic content item's manifest.xml through AbstractDynamicContentDownloadOperation
 * and records the download state on the content. doWork builds the delivery URL, rejects a null
 * result, marks the content DOWNLOAD_INITIATED and persists it, and only then calls
 * super.doWork(). startDownloads queues one file, manifest.xml, from _manifestXmlUrl. Because that
 * URL is only set in doWork, doWork must run first. onOperationSuccess marks MANIFEST_XML and
 * persists; onOperationFailure only logs and reports.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.chrome.ChromeCustomization;
import com.elretor.destinations.configuration.SettingsService;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.downloadmanager.DpsDownloadManager;
import com.elretor.destinations.downloadmanager.DpsDownloadTask;
import com.elretor.destinations.logging.LoggingService;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.Collection;
import com.elretor.destinations.model.DynamicBanner;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.operation.OperationProgress;
import com.elretor.destinations.utils.UriUtils;
import com.elretor.destinations.utils.concurrent.ThreadUtils;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;

import javax.inject.Inject;

/**
 * This operation downloads the manifest.xml document for dynamic content.
 */
public class ManifestXmlDownloadOperation extends AbstractDynamicContentDownloadOperation {

    @Inject
    ChromeCustomization _chromeCustomization;

    /**
     * Used to send the start, success and error reports for this content.
     */
    @Inject
    LoggingService _loggingService;

    /**
     * Stays null until doWork builds it from the content's manifest href with createDeliveryUrl.
     */
    private String _manifestXmlUrl = null;


    /**
     * Constructs a new ManifestXmlDownloadOperation.
     *
     * @param dynamicContent    The dynamic content to download manifest xml for.
     * @param collection        The collection with the entitlements to download the dynamic content.
     * @param downloadManager   The {@link DpsDownloadManager} we'll delegate downloads to.
     * @param threadUtils       the thread utils to use
     * @param settingsService   The settings service to use
     */
    public ManifestXmlDownloadOperation(DynamicContent dynamicContent,
                                        Collection collection,
                                        DpsDownloadManager downloadManager,
                                        ThreadUtils threadUtils,
                                        SettingsService settingsService)
            throws IOException {
        super(dynamicContent, collection, null, downloadManager, threadUtils, null, settingsService, true);
    }

    @Override
    public void doWork() throws Throwable {
        DpsLog.i(DpsLogCategory.PERFORMANCE,"Manifest Download: %s",DpsLog.getName(_dynamicContent));

        checkForInterruption();
        _manifestXmlUrl = _settingsService.createDeliveryUrl(_dynamicContent.getManifestHref());
        // Rejecting a null URL here, before setDownloaded, means no DOWNLOAD_INITIATED state is
        // persisted for content that has no usable manifest URL.
        if (_manifestXmlUrl == null) {
            throw new IllegalStateException("Missing manifest xml url. Was an article refresh operation performed?");
        }

        // The initiated mark is persisted before the superclass does any work, so the stored state
        // records the attempt even if the download later fails.
        _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.DOWNLOAD_INITIATED);
        _dynamicContent.persist();

        // The superclass does the download work. This override adds the URL check, the initiated
        // mark and the performance log lines around it.
        super.doWork();
        DpsLog.i(DpsLogCategory.PERFORMANCE,"Manifest Download Done: %s",DpsLog.getName(_dynamicContent));
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // No progress object is produced for this single-file download, so this hook always
        // returns null.
        return null;
    }

    /**
     * Left empty to match the null progress returned above.
     */
    @Override
    protected void updateProgress(OperationProgress newProgress) {
        //this doesnt need updating
    }

    @Override
    protected void startDownloads() throws Exception {
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Beginning manifest xml download for %s. name: %s, id: %s, local storage: %s",
                _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent), _dynamicContentId,
                _dynamicContent.getLocalStorageId());

        // The start report is sent only when both the logging service and the content id are
        // present.
        if (_loggingService != null && _dynamicContentId != null) {
            UriUtils uriUtils = new UriUtils();
            uriUtils.finishStartedReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
        }
        // Queues the single manifest.xml download from the resolved URL, passing the content's
        // temp root and root directories along with the content and its parent collection.
        prepareAndStartDownload(_manifestXmlUrl, _dynamicContent.getTempRoot(), _dynamicContent.getRoot(),
                "manifest.xml", null, true, _dynamicContent, _parentCollection, false);
    }

    @Override
    protected void onOperationSuccess() {
        // The MANIFEST_XML mark is set before the try block, so it stays on the in-memory object
        // even if persisting fails below.
        _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.MANIFEST_XML);
        try {
            if (_loggingService != null && _dynamicContentId != null) {
                UriUtils uriUtils = new UriUtils();
                uriUtils.finishSuccessReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
            }
            _dynamicContent.persist();
        } catch (SQLException e) {
            // A failed persist is logged and reported but not rethrown, so success handling still
            // completes and the final debug log still runs.
            String errorString = "Failed to persist " + _dynamicContent.getClass().getSimpleName() + " changes";
            DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, e, errorString);
            // The client event is chosen by content type (Article or DynamicBanner); any other
            // type gets only a local error log.
            if(_dynamicContent instanceof Article) {
                _loggingService.createLogBuilder().setEntityId(_dynamicContentId)
                        .setClientEvent(LoggingService.ClientEvent.ArticleManifestError)
                        .setMessage(errorString).send();
            } else if(_dynamicContent instanceof DynamicBanner) {
                _loggingService.createLogBuilder().setEntityId(_dynamicContentId)
                        .setClientEvent(LoggingService.ClientEvent.DynamicBannerManifestError)
                        .setMessage(errorString).send();
            } else {
                DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s",
                        _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
            }
        }
        DpsLog.d(DpsLogCategory.CONTENT_DOWNLOAD, "Successful manifest xml download for %s: %s",
                _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
    }

    @Override
    protected void onOperationFailure() {
        // Failure handling only logs and reports; it leaves the DOWNLOAD_INITIATED mark that
        // doWork persisted.
        String errorString = "Failed manifest xml download for " + _dynamicContent.getClass().getSimpleName() + ": " + _dynamicContentId;
        DpsLog.w(DpsLogCategory.CONTENT_DOWNLOAD, errorString);
        // Download-error events here are distinct from the manifest-error events that
        // onOperationSuccess sends when persisting fails.
        if (_dynamicContent instanceof Article) {
            _loggingService.createLogBuilder().setEntityId(_dynamicContentId)
                    .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                    .setMessage(errorString).send();
        } else if (_dynamicContent instanceof DynamicBanner) {
            _loggingService.createLogBuilder().setEntityId(_dynamicContentId)
                    .setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
                    .setMessage(errorString).send();
        } else {
            // Unrecognised content types are logged locally and send no client event.
            DpsLog.e(DpsLogCategory.CONTENT_DOWNLOAD, "Unexpected DynamicContent type: %s for: %s",
                    _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
        }
    }
}
