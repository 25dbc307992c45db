package com.elretor.destinations.entitlement;

import java.util.HashSet;
import java.util.Set;

/**
 * Class object for the JSON recieved from article preview service.
 *
 */
public class ArticlePreviewResponse extends EntitlementResponse {
  /**
   * Defaults apply to any field the JSON leaves out. consumedPreviews starts empty, not null, and
   * being a set it holds each preview id only once.
   */
  public boolean enabled = false;

  public String period = null;
  public int threshold = 0;

  public long nextPeriodStart = 0;
  public int remainingPreviews = 0;
  public Set<String> consumedPreviews = new HashSet<String>();
}
