/*
 * Enumerates marketplace choices: GOOGLE, or NONE for no marketplace.
 */
package com.elretor.destinations.model.enums;

public enum Marketplace {
  GOOGLE,
  NONE
}
