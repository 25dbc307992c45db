package com.elretor.destinations.entitlement;

/**
 * One purchase offer for a content element, as the entitlement service lists it. The id is the
 * store product id that a purchase asks for.
 */
public class Offer {
  public String id = null;
  public String label = null;
  public String description = null;
  /**
   * Display text of the price, shown as given (for example "$1.99").
   */
  public String price = null;
  public String type = null;
  public boolean isFree = false;
}
