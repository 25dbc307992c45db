package com.elretor.destinations.entitlement;

import java.util.List;

/**
 * Class object for the JSON received from the entitlement service.
 */
public class EntitlementDescriptor {
  public String productId = null;
  public List<String> sources = null;
  public String subscriberId = null;
  public String subscriberType = null;
  public long duration = 0;
  public long timeStamp = 0;
  /**
   * A null access ticket turns into a null-entitlement when passed to Entitlement.
   */
  public String accessTicket = null;
  public String signature = null;
  public String signingKeyId = null;
}
