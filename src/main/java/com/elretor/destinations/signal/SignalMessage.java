/*
 * Carries a dispatched value together with the object that sent it, both set at construction.
 */
package com.elretor.destinations.signal;

public class SignalMessage<T> {

  private T _data;
  private Object _sender;

  public SignalMessage(T data, Object sender) {
    _data = data;
    _sender = sender;
  }

  public T getData() {
    return _data;
  }

  public Object getSender() {
    return _sender;
  }
}
