/*
 * Refreshes entitlements for a content element's product IDs when the element is not yet entitled,
 * logging start and finish under the performance category. A failure is reported to the logging
 * service with the element's ID as an entitlement-update error and then rethrown, so the operation
 * still fails and the finish line is not logged.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.logging.LoggingService;
import com.elretor.destinations.model.ContentElement;

import javax.inject.Inject;

public class RefreshEntitlementsOperation extends Operation<OperationProgress>
{
    @Inject
    EntitlementService  _entitlementService;
    @Inject
    LoggingService      _loggingService;

    private final ContentElement<?>   _element;

    public RefreshEntitlementsOperation( final ContentElement<?> element )
    {
        super(true);
        _element = element;
    }

    @Override
    protected void doWork() throws Throwable
    {
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements: %s", DpsLog.getName(_element));
        try
        {
            // An already entitled element skips the service call but still logs completion.
            if (!_element.isEntitled())
            {
                _entitlementService.refreshEntitlements(_element.getProductIds());
            }
        }
        catch (Exception ex)
        {
            _loggingService.createLogBuilder().setEntityId(_element.getId()).setClientEvent(LoggingService.ClientEvent.EntitlementUpdateError).setMessage("Error updating entitlements").send();
            throw ex;
        }
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Entitlements Done: %s", DpsLog.getName(_element));
    }
}
