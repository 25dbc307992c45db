package com.elretor.destinations.purchasing;

/**
 * Store proof of one purchase. The entitlement service sends it to the server, which checks it
 * before granting anything.
 */
public class Receipt {
  public String productId = null;
  public String orderId = null;
  /**
   * The store's token for this purchase.
   */
  public String purchaseToken = null;
  /**
   * The purchase data exactly as the store signed it, and the store's signature over it.
   */
  public String purchaseData = null;
  public String signature = null;
}
