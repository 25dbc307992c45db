/*
 * STAND-IN: this is not Google Play billing. The real store library is not available to this
 * project, so this class stands in for the Google Play store behind PurchasingService. It answers
 * as an unpaid store: nothing is owned and every purchase attempt ends not purchased, with
 * BILLING_UNAVAILABLE, as on a device without in-app billing. It never produces a receipt.
 */
package com.elretor.destinations.purchasing;

import android.content.Intent;

import com.elretor.destinations.debug.log.DpsLog;
import com.elretor.destinations.debug.log.DpsLogCategory;
import com.elretor.destinations.utils.DpsActivity;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class GooglePlayPurchasingService extends PurchasingService {

  @Inject
  public GooglePlayPurchasingService() {
  }

  @Override
  public PurchaseResponse doPurchase(DpsActivity activity, String productId) {
    DpsLog.w(DpsLogCategory.PURCHASING, "In-app billing is not available; %s was not purchased", productId);
    return new PurchaseResponse(Response.BILLING_UNAVAILABLE, null);
  }

  @Override
  public List<Receipt> getReceipts() {
    // Nothing was ever bought through this store.
    return new ArrayList<Receipt>();
  }

  @Override
  public void handleActivityResult(int requestCode, int resultCode, Intent data) {
    // This store starts no activities, so no result belongs to it.
  }

  @Override
  public void cancelPurchases() {
    // No purchase ever waits on this store.
  }
}
