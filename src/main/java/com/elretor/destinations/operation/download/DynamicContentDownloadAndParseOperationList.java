/*
 * Runs the steps that make one piece of dynamic content usable: download its manifest XML, parse
 * it, then download and parse the content itself. Each item checks the content's current state so
 * that finished steps are skipped. Each builds its operation through the OperationFactory passed
 * to the constructor and starts it before returning it. Pause, resume and cancel only add a log
 * line naming the content, then delegate to OperationList.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.Article;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.model.joins.CollectionElement;
import com.elretor.destinations.operation.FileListDownloadOperation;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationList;
import com.elretor.destinations.operation.OperationProgress;

import java.io.IOException;

public class DynamicContentDownloadAndParseOperationList extends OperationList {
    private final CollectionElement _collectionElement;
    private final DynamicContent _dynamicContent;
    private final String _dynamicCardClass;
    private final String _dynamicContentId;
    private final FileListDownloadOperation.DownloadTaskProgressListener _progressListener;
    private final boolean _isPrefetch;
    private final OperationFactory _operationFactory;

    public DynamicContentDownloadAndParseOperationList(final DynamicContent dynamicContent,
                                                       final CollectionElement collectionElement,
                                                       final FileListDownloadOperation.DownloadTaskProgressListener progressListener,
                                                       final boolean isPrefetch,
                                                       final OperationFactory operationFactory) {

        _collectionElement = collectionElement;
        _dynamicContent = dynamicContent;
        // Captured once at construction; the log lines in cancel, pause and resume use these
        // stored values.
        _dynamicCardClass = dynamicContent.getClass().getSimpleName();
        _dynamicContentId = dynamicContent.getId();
        _progressListener = progressListener;
        _isPrefetch = isPrefetch;
        _operationFactory = operationFactory;
    }

    @Override
    protected OperationListItem[] getItems() {
        final OperationListItem manifestDownload = new OperationListItem() {

            @Override
            public boolean needsToPerformOperation() {
                // Skipped once the MANIFEST_XML part is recorded as downloaded, so a repeated run
                // does not fetch it again.
                return !_dynamicContent.isDownloaded(DynamicContent.DownloadPart.MANIFEST_XML);
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                Operation operation = _operationFactory.createManifestXmlDownload(_dynamicContent, _collectionElement
                        .getCollection());
                operation.start();
                return operation;
            }
        };

        final OperationListItem manifestParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // Parses only when no manifest is loaded yet, and never for an Article in the
                // legacy folio format, whatever its manifest state.
                return _dynamicContent.getManifest() == null
                        && !(_dynamicContent instanceof Article && ((Article) _dynamicContent).isLegacyFolioFormat());
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws Operation.DoubleStartException {
                Operation operation = _operationFactory.createManifestXmlParse(_dynamicContent);
                operation.start();
                return operation;
            }
        };

        final OperationListItem articleDownloadAndParse = new OperationListItem() {
            @Override
            public boolean needsToPerformOperation() {
                // A prefetch never runs this step, so prefetching only fetches and parses the
                // manifest. Otherwise it runs when the pre-downloaded assets are missing or the
                // content is not parsed; assets present but unparsed still triggers it.
                return !_isPrefetch && (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.PRE_DOWNLOADED_ASSETS) || !_dynamicContent.isParsed());
            }

            @Override
            public Operation<OperationProgress> submitOperation() throws IOException, Operation.DoubleStartException {
                // Only this step's operation is handed the progress listener; the manifest steps
                // are built without it.
                Operation operation = _operationFactory.createDynamicContentDownloadAndParse(_dynamicContent, _collectionElement.getCollection(), _progressListener);
                operation.start();
                return operation;
            }
        };

        // Items are listed as manifest download, manifest parse, then the content step; on a
        // prefetch the last one always reports no work.
        return new OperationListItem[]{
                manifestDownload,
                manifestParse,
                articleDownloadAndParse
        };
    }

    @Override
    public boolean cancel() {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Cancelling download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.cancel();
    }

    @Override
    public boolean pause() {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Pausing download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.pause();
    }

    @Override
    public boolean resume() {
        DpsLog.v(DpsLogCategory.CONTENT_DOWNLOAD, "Resuming download and parse OperationList for %s: %s", _dynamicCardClass, _dynamicContentId);
        return super.resume();
    }

    /**
     * Reads the id from the content object at call time rather than using the captured
     * _dynamicContentId.
     */
    @Override
    public String getThreadDescription() {
        return _dynamicContent.getId();
    }
}
