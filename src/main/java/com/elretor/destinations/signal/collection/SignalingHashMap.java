/*
 * A ConcurrentHashMap that reports value additions and removals through two signals from a
 * statically injected factory, which must be set before construction. Each override changes the
 * map first and then dispatches the affected values as a new list, so handlers run on the mutating
 * thread and see the updated map.
 */
package com.elretor.destinations.signal.collection;

import com.elretor.destinations.signal.SignalFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

/**
 * This class is synchronized and is for use in situations where a Map implementation is needed which
 * needs to signal changes in the Map's contents to its listeners.
 */
public class SignalingHashMap<K, V> extends ConcurrentHashMap<K, V> {

  @Inject
  static SignalFactory _signalFactory;

  private static final long serialVersionUID = 6199928296346095212L;

  protected final SignalFactory.SignalImpl<List<V>> _addSignal;
  protected final SignalFactory.SignalImpl<List<V>> _removeSignal;

  public SignalingHashMap() {
    _addSignal = _signalFactory.createSignal();
    _removeSignal = _signalFactory.createSignal();
  }

  @Override
  public void clear() {
    // Values are copied before clearing since none remain afterwards; an already-empty map
    // dispatches nothing.
    List<V> removes = new ArrayList<>(values());

    super.clear();

    if (!removes.isEmpty()) {
      _removeSignal.dispatch(removes);
    }
  }

  @Override
  public V put(K k, V v) {
    // Every put signals, including one that replaces an existing value; only the new value is
    // reported.
    V previousValue = super.put(k, v);

    List<V> change = new ArrayList<>();
    change.add(v);

    _addSignal.dispatch(change);

    return previousValue;
  }

  @Override
  public void putAll(Map<? extends K, ? extends V> m) {
    for (Map.Entry<? extends K, ? extends V> entry : m.entrySet()) {
      // Calling super.put bypasses this class's put, so the whole batch produces one signal
      // instead of one per entry.
      super.put(entry.getKey(), entry.getValue());
    }

    if (!m.isEmpty()) {
      _addSignal.dispatch(new ArrayList<>(m.values()));
    }
  }

  @Override
  public V remove(Object o) {
    V value = super.remove(o);

    // ConcurrentHashMap stores no null values, so null means the key was absent and nothing is
    // signalled.
    if (value != null) {
      List<V> change = new ArrayList<>();
      change.add(value);

      _removeSignal.dispatch(change);
    }

    return value;
  }

  @Override
  public Map<K, V> clone() {
    // Returns a plain HashMap snapshot, which has no signals.
    return new HashMap<>(this);
  }
}
