/*
 * A signal message whose data is the new value, with the replaced value kept alongside.
 */
package com.elretor.destinations.signal;

public class ChangeSignalMessage<T> extends SignalMessage<T> {

  private T _oldValue;

  public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
    super(newValue, sender);

    _oldValue = oldValue;
  }

  public T getOldValue() {
    return _oldValue;
  }
}
