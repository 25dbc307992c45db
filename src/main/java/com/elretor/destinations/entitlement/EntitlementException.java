/*
 * Signals an entitlement failure that carries a ViewerExceptionCode, and maps a few of those codes
 * to localized messages for the user.
 */
package com.elretor.destinations.entitlement;

import com.elretor.destinations.MainApplication;
import com.elretor.destinations.R;
import com.elretor.destinations.ViewerException;
import com.elretor.destinations.ViewerExceptionCode;

/**
 * EntitlementException is an exception that is thrown when there is an issue with an entitlement.
 */
public class EntitlementException extends ViewerException {

  private static final long serialVersionUID = 1L;

  public EntitlementException(ViewerExceptionCode errorCode, String msg) {
    super(errorCode, msg);
  }

  /**
   * isTemporary is passed up to ViewerException unchanged. The two-argument constructor leaves
   * that choice to the superclass.
   */
  public EntitlementException(ViewerExceptionCode errorCode, String msg, boolean isTemporary) {
    super(errorCode, msg, isTemporary);
  }

  @Override
  public String getUserFacingErrorMessage() {
    String message;

    // Only INVALID_CREDENTIALS, INVALID_PURCHASE and PROJECT_CONFIGURATION get a string resource.
    // Any other code yields null, so callers must handle a missing message.
    switch (getErrorCode()) {
      case INVALID_CREDENTIALS:
        message = MainApplication.getResourceString(R.string.authenticationFailedNotTemporary);
        break;
      case INVALID_PURCHASE:
        message = MainApplication.getResourceString(R.string.alert_invalid_purchase);
        break;
      case PROJECT_CONFIGURATION:
        message = MainApplication.getResourceString(R.string.alert_missing_shared_secret);
        break;
      default:
        message = null;
        break;
    }

    return message;
  }
}
