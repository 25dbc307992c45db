/*
 * Buys one product through the purchasing service on the given activity, records the store receipt
 * with the entitlement service, then clears non-entitlements and refreshes entitlements for that
 * product. A store response other than OK or ITEM_ALREADY_OWNED, a missing receipt, or a failed
 * receipt upload ends the work by throwing, with an EntitlementException carrying a code for store
 * outcomes. Some failures first show a dialog, posted to the activity's UI thread. The two
 * services arrive by field injection after construction.
 */
package com.elretor.destinations.operation;

import android.app.AlertDialog;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.ViewerExceptionCode;
import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.entitlement.EntitlementException;
import com.elretor.destinations.entitlement.EntitlementService;
import com.elretor.destinations.purchasing.PurchasingService;
import com.elretor.destinations.purchasing.Receipt;
import com.elretor.destinations.utils.DpsActivity;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

public class PurchaseOperation extends Operation<Void>
{
    @Inject
    PurchasingService  _purchasingService;

    @Inject
    EntitlementService _entitlementService;

    private final String        _productId;
    private final DpsActivity   _activity;

    protected PurchaseOperation( final String productId, final DpsActivity activity )
    {
        super(true);
        _productId = productId;
        _activity = activity;
    }

    @Override
    protected void doWork() throws Throwable
    {
        // Injection happens after construction, so a missing service is reported here rather than
        // surfacing as a later null dereference.
        if (_purchasingService == null)
        {
            throw new IllegalStateException("Attempting to purchase without a purchasing service");
        }
        final PurchasingService.PurchaseResponse purchaseResponse = _purchasingService.doPurchase(_activity, _productId);
        if (purchaseResponse == null)
        {
            throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, "Null purchase response");
        }
        // Both success responses share the receipt recording below; only ITEM_ALREADY_OWNED needs
        // its receipt looked up first.
        if (purchaseResponse.response == PurchasingService.Response.ITEM_ALREADY_OWNED || purchaseResponse.response == PurchasingService.Response.OK)
        {
            if (purchaseResponse.response == PurchasingService.Response.ITEM_ALREADY_OWNED)
            {
                // An already owned item may come without a receipt, so look for it among all receipts.
                DpsLog.w(DpsLogCategory.PURCHASING, "Item already owned but no store receipt yet. Calling getReceipts()...");
                final List<Receipt> receipts = _purchasingService.getReceipts();
                if (receipts != null)
                {
                    // The first receipt whose productId equals this product wins; a null list
                    // leaves the receipt unset and leads to the error below.
                    for (final Receipt item : receipts)
                    {
                        if (_productId.equals(item.productId))
                        {
                            purchaseResponse.receipt = item;
                            DpsLog.d(DpsLogCategory.PURCHASING, "Found receipt for %s after ITEM_ALREADY_OWNED response", _productId);
                            break;
                        }
                    }
                }
                if (purchaseResponse.receipt == null)
                {
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, "No receipt found for %s", _productId);
                    alert(MainApplication.getResourceString(R.string.alert_no_receipt));
                    throw new EntitlementException(ViewerExceptionCode.STORE_ERROR, purchaseResponse.response.toString());
                }
            }
            try
            {
                _entitlementService.addReceipt(purchaseResponse.receipt);
            }
            catch (EntitlementException ex)
            {
                // Invalid-purchase and project-configuration errors show the exception's own user
                // message, and any other code shows the generic invalid-purchase text. The
                // exception is rethrown either way, so the purchase fails and entitlements are not
                // refreshed.
                switch (ex.getErrorCode())
                {
                case INVALID_PURCHASE:
                    // fall through
                case PROJECT_CONFIGURATION:
                    alert(ex.getUserFacingErrorMessage());
                    break;
                default:
                    alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
                    break;
                }
                throw ex;
            }
            catch (IOException ex)
            {
                alert(MainApplication.getResourceString(R.string.alert_invalid_purchase));
                throw ex;
            }
            // Reached only after the receipt was accepted; the refresh covers just this product
            // ID.
            _entitlementService.clearNonEntitlements();
            _entitlementService.refreshEntitlements(Arrays.asList(_productId));
        }
        else
        {
            // Maps store outcomes to viewer codes: unavailable item to PRODUCT_NOT_AVAILABLE, user
            // cancel to PAYMENT_CANCELLED, service down to NETWORK_UNAVAILABLE, anything else to
            // STORE_ERROR. Only billing-unavailable shows a dialog, and the response name becomes
            // the exception message.
            ViewerExceptionCode errorCode;
            if (purchaseResponse.response == PurchasingService.Response.ITEM_UNAVAILABLE)
            {
                errorCode = ViewerExceptionCode.PRODUCT_NOT_AVAILABLE;
            }
            else if (purchaseResponse.response == PurchasingService.Response.USER_CANCELLED)
            {
                errorCode = ViewerExceptionCode.PAYMENT_CANCELLED;
            }
            else if (purchaseResponse.response == PurchasingService.Response.SERVICE_UNAVAILABLE)
            {
                errorCode = ViewerExceptionCode.NETWORK_UNAVAILABLE;
            }
            else if (purchaseResponse.response == PurchasingService.Response.BILLING_UNAVAILABLE)
            {
                errorCode = ViewerExceptionCode.STORE_ERROR;
                alert(MainApplication.getResourceString(R.string.alert_billing_unavailable));
            }
            else
            {
                errorCode = ViewerExceptionCode.STORE_ERROR;
            }
            throw new EntitlementException(errorCode, purchaseResponse.response.toString());
        }
    }

    @Override
    protected String getThreadDescription()
    {
        // For example, product ID abc gives "product#abc".
        return "product#" + _productId;
    }

    private void alert( final String message )
    {
        // A null message shows nothing. The dialog is built on the UI thread because Android views
        // must be created there, and its only button, OK, dismisses it.
        if (message != null)
        {
            _activity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    new AlertDialog.Builder(_activity).setMessage(message).setPositiveButton(R.string.alert_ok, null).show();
                }
            });
        }
    }
}
