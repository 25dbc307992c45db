/*
 * Downloads the manifest.json of a single DynamicContent by reusing the download machinery of
 * AbstractDynamicContentDownloadOperation. doWork derives the manifest URL from the content's href
 * through the settings service, stores it in _manifestJsonUrl, then hands off to the inherited
 * work, and the startDownloads override queues that one file. The success and failure hooks log
 * the outcome and report it through the injected LoggingService. On failure, the reported event is
 * chosen by whether the content is an Article or a DynamicBanner.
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
import java.util.HashMap;

import javax.inject.Inject;

public class ManifestJsonDownloadOperation extends AbstractDynamicContentDownloadOperation {

    /**
     * Both injected fields are set by the members injector after construction; startDownloads and
     * onOperationSuccess check _loggingService for null before reporting.
     */
    @Inject
    ChromeCustomization _chromeCustomization;
    @Inject
    LoggingService _loggingService;

    /**
     * Stays null until doWork fills it in; startDownloads reads it.
     */
    private String _manifestJsonUrl = null;

    public ManifestJsonDownloadOperation(DynamicContent queriedEntity,
                                         Collection parentCollection,
                                         DpsDownloadManager downloadManager,
                                         ThreadUtils threadUtils,
                                         SettingsService settingsService)
            throws IOException
    {
        super(queriedEntity, parentCollection, null, downloadManager, threadUtils, null, settingsService, false);
    }

    @Override
    protected OperationProgress getOperationProgress(HashMap<File, DpsDownloadTask> pendingDownloads) {
        // No progress object is built from the pending download map; null is returned for every
        // input.
        return null;
    }

    @Override
    public void doWork() throws Throwable {

        // Checked first so that an interrupted operation stops before any URL work or download
        // starts.
        checkForInterruption();

        _manifestJsonUrl = _settingsService.createDeliveryUrl(_dynamicContent.getContentHref());
        // A null delivery URL leaves nothing to download, so the operation fails with an
        // IllegalStateException instead of requesting an incomplete path.
        if (_manifestJsonUrl == null) {
            throw new IllegalStateException("Missing manifest json url. Was a content refresh operation performed?");
        }
        // Example: if createDeliveryUrl returns base B, the stored URL becomes B followed by
        // /manifest.json.
        _manifestJsonUrl = _manifestJsonUrl + "/manifest.json";

        // Called only after _manifestJsonUrl is complete, because startDownloads reads that field.
        super.doWork();
    }

    @Override
    protected void startDownloads() throws Exception {

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning manifest json download for %s", _dynamicContentId);
        // The started report needs both a logging service and a content id; without either, only
        // the debug log line is written.
        if (_loggingService != null && _dynamicContentId != null) {
            UriUtils uriUtils = new UriUtils();
            uriUtils.finishStartedReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
        }

        String manifestJsonName = "manifest.json";
        // Exactly one file, named manifest.json, is queued, passing the content's temp root and
        // root along with the content and its parent collection.
        prepareAndStartDownload(_manifestJsonUrl,
                _dynamicContent.getTempRoot(),
                _dynamicContent.getRoot(),
                manifestJsonName,
                null,
                true,
                _dynamicContent,
                _parentCollection,
                false);
    }

    @Override
    protected void onOperationSuccess() {

        DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Successful manifest json download for %s", _dynamicContentId);
        if (_loggingService != null && _dynamicContentId != null) {
            UriUtils uriUtils = new UriUtils();
            uriUtils.finishSuccessReport(_dynamicContentClass, _dynamicContentId, _loggingService, _dynamicContent);
        }
    }

    @Override
    protected void onOperationFailure() {

        String errorMsg = "Failed manifest json download for " + _dynamicContentId;
        DpsLog.w(DpsLogCategory.SHARED_RESOURCE, errorMsg);

        // The content type picks the client event; only Article and DynamicBanner send a report.
        if (_dynamicContent instanceof Article) {
            _loggingService.createLogBuilder()
                    .setEntityId(_dynamicContentId)
                    .setClientEvent(LoggingService.ClientEvent.ArticleDownloadError)
                    .setMessage(errorMsg)
                    .send();
        } else if (_dynamicContent instanceof DynamicBanner) {
            _loggingService.createLogBuilder()
                    .setEntityId(_dynamicContentId)
                    .setClientEvent(LoggingService.ClientEvent.DynamicBannerDownloadError)
                    .setMessage(errorMsg)
                    .send();
        } else {
            // Any other DynamicContent subtype sends no event and is only logged as an error with
            // its class name.
            DpsLog.e(DpsLogCategory.SHARED_RESOURCE, "Unexpected DynamicContent type: %s for: %s", _dynamicContent.getClass().getSimpleName(), DpsLog.getName(_dynamicContent));
        }
    }
}
