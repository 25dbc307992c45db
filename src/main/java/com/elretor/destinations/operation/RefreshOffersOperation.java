/*
 * Runs a logged refresh of the offers for one content element through the injected
 * EntitlementService. doWork needs _entitlementService to be injected before it runs, or it fails
 * on a null reference.
 */
package com.elretor.destinations.operation;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.model.ContentElement;

import javax.inject.Inject;

public class RefreshOffersOperation extends Operation<OperationProgress>
{
    @Inject
    EntitlementService _entitlementService;

    private final ContentElement<?> _element;

    public RefreshOffersOperation(final ContentElement<?> element)
    {
        super(false);

        _element = element;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // The start and end lines go to the PERFORMANCE category, so the refresh time can be read
        // from the log.
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers: %s", DpsLog.getName(_element));

        _entitlementService.refreshOffers(_element);

        // If refreshOffers throws, this line is skipped, so a missing "Done" entry marks a failed
        // refresh.
        DpsLog.i(DpsLogCategory.PERFORMANCE, "Refresh Offers Done: %s", DpsLog.getName(_element));
    }
}
