package com.elretor.destinations.entitlement;

/**
 * Signed access ticket of the project, sent with metadata requests that carry no entitlement of
 * their own.
 */
public class ProjectAccessTicket {
  public String ticket = null;
  public String signature = null;
  public String signingKeyId = null;
}
