/*
 * Unchecked exception that carries only a caller-supplied message and no cause.
 */
package com.elretor.destinations.utils.concurrent;

public class CalledFromWrongThreadException extends RuntimeException {

  private static final long serialVersionUID = -2198043386254966905L;

  public CalledFromWrongThreadException(String msg) {
    super(msg);
  }
}
