package com.elretor.destinations.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * Class object for the JSON recieved from entitlement service.
 *
 */
public class EntitlementDetailsResponse extends EntitlementResponse {
  /**
   * Starts empty, not null, when the JSON has no entitlements.
   */
  public List<EntitlementDescriptor> entitlements = new ArrayList<EntitlementDescriptor>();
}
