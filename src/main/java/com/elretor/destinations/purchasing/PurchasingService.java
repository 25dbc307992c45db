package com.elretor.destinations.purchasing;

import android.content.Intent;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.operation.Operation;
import com.elretor.destinations.operation.OperationFactory;
import com.elretor.destinations.operation.OperationOwner;
import com.elretor.destinations.operation.OperationOwnerDelegate;
import com.elretor.destinations.operation.PurchaseOperation;
import com.elretor.destinations.utils.DpsActivity;
import com.elretor.destinations.utils.ModificationKey;

import java.util.List;

import javax.inject.Inject;

/**
 * The store side of purchasing. A concrete store answers doPurchase and getReceipts; this class
 * runs each purchase as a PurchaseOperation, which it owns, and which hands the store's receipt to
 * the entitlement service. Only the entitlement server turns a receipt into an entitlement.
 */
public abstract class PurchasingService implements OperationOwner {

  /**
   * Outcome of one store purchase request. Only OK and ITEM_ALREADY_OWNED lead to a receipt being
   * sent on.
   */
  public enum Response {
    OK,
    USER_CANCELLED,
    SERVICE_UNAVAILABLE,
    BILLING_UNAVAILABLE,
    ITEM_UNAVAILABLE,
    ITEM_ALREADY_OWNED
  }

  /**
   * The store's answer to doPurchase. The receipt is null unless the store made or found one.
   */
  public static class PurchaseResponse {
    public Response response = null;
    public Receipt receipt = null;

    public PurchaseResponse(Response response, Receipt receipt) {
      this.response = response;
      this.receipt = receipt;
    }
  }

  private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null);

  @Inject
  OperationFactory _operationFactory;

  /**
   * Starts a purchase of one product in the background and returns its operation, or null if it
   * could not be started.
   */
  public PurchaseOperation purchase(DpsActivity activity, String productId) {
    PurchaseOperation operation = _operationFactory.createPurchaseOperation(this, productId, activity);
    try {
      operation.start();
    } catch (Operation.DoubleStartException e) {
      DpsLog.w(DpsLogCategory.PURCHASING, e, "Unexpected double start");
    }
    return operation;
  }

  /**
   * Asks the store to buy a product. Blocks until the store has answered, so it must not run on
   * the UI thread.
   *
   * @param activity the activity the store may show its purchase screen from
   * @param productId the store product id
   * @return the store's answer; never granted by this class itself
   */
  public abstract PurchaseResponse doPurchase(DpsActivity activity, String productId);

  /**
   * @return the receipts of every purchase the store reports as owned by this user
   */
  public abstract List<Receipt> getReceipts();

  /**
   * Hands on a result of an activity that the store started.
   */
  public abstract void handleActivityResult(int requestCode, int resultCode, Intent data);

  /**
   * Ends any purchase still waiting for the store, as not purchased.
   */
  public abstract void cancelPurchases();

  @Override
  public void registerOperation(Operation<?> operation) {
    _operationOwnerDelegate.registerOperation(operation);
  }

  @Override
  public void operationComplete(Operation<?> operation) {
    _operationOwnerDelegate.operationComplete(operation);
  }

  @Override
  public Operation<?> getCurrentStateChangingOperation() {
    return _operationOwnerDelegate.getCurrentStateChangingOperation();
  }

  @Override
  public boolean validateKey(ModificationKey key) {
    return _operationOwnerDelegate.validateKey(key);
  }
}
