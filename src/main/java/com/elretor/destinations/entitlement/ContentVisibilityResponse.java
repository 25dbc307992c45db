package com.elretor.destinations.entitlement;

import java.util.HashMap;

/**
 * Class object for the JSON recieved from content visibility service.
 *
 */
public class ContentVisibilityResponse extends EntitlementResponse {
  public long timestamp = 0;
  /**
   * A duration of -1 stays when the JSON has no duration. contentVisibilityMap stays null unless
   * the JSON supplies one.
   */
  public long duration = -1;
  public String hash = null;
  public HashMap<String, Boolean> contentVisibilityMap = null;
}
