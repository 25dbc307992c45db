/*
 * Mutable record of one entity's state, whose public fields PeekabooView reads to choose its
 * colour and text lines.
 */
package com.elretor.destinations.placeholder.peekaboo;

import com.elretor.destinations.collectionview.controller.AbstractEntityViewController;
import com.elretor.destinations.collectionview.controller.WindowLocation;
import com.elretor.destinations.content.delegates.IContentLifecycle;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationProgress;

public class PeekabooInfo {
    public AbstractEntityViewController viewController = null;
    public int currentCollectionSize = 0;
    /**
     * When true, PeekabooView draws green and ignores the operation state.
     */
    public boolean downloaded = false;
    public Long downloadStartTime = 0L;
    /**
     * Boxed Long defaulting to 0; PeekabooView treats 0 as no recorded duration and prints N/A.
     */
    public Long downloadDuration = 0L;
    /**
     * When null, PeekabooView reports the download state from downloaded alone.
     */
    public Operation<OperationProgress> operation = null;
    public WindowLocation location = null;
    public IContentLifecycle.LifecycleState state = null;
    public PeekabooInfo() {

    }
}
