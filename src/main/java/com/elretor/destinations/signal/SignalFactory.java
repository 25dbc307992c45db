package com.elretor.destinations.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * This is a factory class which is responsable for creating the SignalImpl instances for a given Signal.
 */
@Singleton
public class SignalFactory {

  @Inject
  public SignalFactory() { }

  /**
   * Creates a new {@link com.elretor.destinations.signal.SignalFactory.SignalImpl} instance which can dispatch a specific object.
   */
  public <T> SignalImpl<T> createSignal() {
    return new SignalImpl<>();
  }

  /**
   * This {@link com.elretor.destinations.signal.Signal} instance allows listeners to be added to be triggered when
   * data is dispatched.
   */
  public static class SignalImpl<T> implements Signal<T> {

    /**
     * Handlers are weak keys, so a handler nothing else references can be dropped without remove.
     * The value is true for handlers added with addOnce.
     */
    private WeakHashMap<Handler<T>, Boolean> _listeners;

    private SignalImpl() {
      _listeners = new WeakHashMap<>();
    }

    @Override
    public void add(Handler<T> handler) {
      synchronized (this) {
        // Adding the same handler again only overwrites its once flag, so a handler is called one
        // time per dispatch.
        _listeners.put(handler, false);
      }
    }

    @Override
    public void addOnce(Handler<T> handler) {
      synchronized (this) {
        _listeners.put(handler, true);
      }
    }

    @Override
    public void remove(Handler<T> handler) {
      synchronized (this) {
        _listeners.remove(handler);
      }
    }

    @Override
    public void removeAll() {
      synchronized (this) {
        _listeners.clear();
      }
    }

    /**
     * This is the method which causes the actual dispatching of the data to all registered
     * handlers. Handlers added with addOnce are removed after this dispatch.
     */
    public void dispatch(T data) {
      // Handlers are copied under the lock and called outside it. A handler may then add or remove
      // handlers, and those changes take effect from the next dispatch.
      List<Handler<T>> listenersClone = new ArrayList<>();

      synchronized (this) {
        Set<Map.Entry<Handler<T>, Boolean>> entrySet = _listeners.entrySet();
        Iterator<Map.Entry<Handler<T>, Boolean>> it = entrySet.iterator();
        while (it.hasNext()) {
          Map.Entry<Handler<T>, Boolean> entry = it.next();

          listenersClone.add(entry.getKey());

          // Once-only handlers are removed while still under the lock, so a concurrent dispatch
          // cannot call them again.
          if (entry.getValue()) {
            it.remove();
          }
        }
      }

      for (Handler<T> handler : listenersClone) {
        handler.onDispatch(data);
      }
    }
  }
}
