/*
 * Converts access-state strings to constants, ignoring case, and back to lowercase strings, so
 * parse(x.toString()) returns x for each of the three constants.
 */
package com.elretor.destinations.model.enums;

public enum AccessState {
  FREE,
  METERED,
  PROTECTED;

  public static AccessState parse(String state) {
    if (state != null) {
      String lcState = state.toLowerCase();

      if (lcState.equals("free")) {
        return FREE;
      }

      if (lcState.equals("metered")) {
        return METERED;
      }

      if (lcState.equals("protected")) {
        return PROTECTED;
      }
    }

    // Null input or any unrecognised spelling yields null rather than an exception, so callers
    // must check the result.
    return null;
  }

  @Override
  public String toString() {
    return (this == FREE
        ? "free"
        : (this == METERED ? "metered" : (this == PROTECTED ? "protected" : null)));
  }
}
