/*
 * Copies a DynamicContent's shared resources from its parsed manifest JSON into the content, then
 * persists it. A SHARED_RESOURCE_OBJECTS download flag makes the step idempotent. A content
 * already flagged is left untouched, and otherwise the flag is set before persisting, so the
 * stored state records completion.
 */
package com.elretor.destinations.operation.download;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.model.DynamicContent;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;

import java.util.ArrayList;

public class SetSharedResourcesOperation extends Operation<OperationProgress> {

    private final DynamicContent _dynamicContent;

    public SetSharedResourcesOperation(final DynamicContent dynamicContent) {
        super(true);
        _isCancelable = true;
        _dynamicContent = dynamicContent;
    }

    //
    // Operation Overrides
    //

    @Override
    public void doWork() throws Throwable {
        //Check if this operation is already completed
        if (!_dynamicContent.isDownloaded(DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS)) {
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Beginning set shared resource operation for content %s", _dynamicContent.getId());
            // A new ArrayList holds the map's values, so later changes to the manifest map do not
            // alter the list handed to the content.
            _dynamicContent.setSharedResources(_key, new ArrayList<>(_dynamicContent.getManifestJson().sharedResourcesMap.values()));
            // If the flag were set after persist, the stored copy would lack it and a later run
            // would redo the work.
            _dynamicContent.setDownloaded(_key, this, DynamicContent.DownloadPart.SHARED_RESOURCE_OBJECTS); //Call before persist
            _dynamicContent.persist();
            DpsLog.d(DpsLogCategory.SHARED_RESOURCE, "Completed set shared resource operation for content %s", _dynamicContent.getId());
        }
    }

    @Override
    public String getThreadDescription() {
        // The content id labels the worker thread.
        return _dynamicContent.getId();
    }
}
