/*
 * An ArrayList that, after each successful add or remove, dispatches the affected elements as a
 * new list on its add or remove signal. Handlers therefore run synchronously on the mutating
 * thread and see the list already changed. All signals come from a statically injected factory,
 * which must be set before any instance is built.
 */
package com.elretor.destinations.signal.collection;

import com.elretor.destinations.signal.SignalFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {

  /**
   * Set by the static injection adapter; the constructor dereferences it, so constructing an
   * instance before injection throws NullPointerException.
   */
  @Inject static SignalFactory _signalFactory;

  private static final long serialVersionUID = 4281171889657403472L;

  protected final SignalFactory.SignalImpl<List<E>> _addSignal;
  protected final SignalFactory.SignalImpl<List<E>> _removeSignal;
  protected final SignalFactory.SignalImpl<List<E>> _reorderSignal;

  public SignalingArrayList() {
    _addSignal = _signalFactory.createSignal();
    _removeSignal = _signalFactory.createSignal();
    _reorderSignal = _signalFactory.createSignal();
  }

  @Override
  public boolean add(E e) {
    boolean added = super.add(e);

    if (added) {
      List<E> change = new ArrayList<>();
      change.add(e);

      _addSignal.dispatch(change);
    }

    return added;
  }

  @Override
  public void add(int i, E e) {
    super.add(i, e);

    // super.add throws on an out-of-range index before the signal is built, so listeners only hear
    // of inserted elements.
    List<E> change = new ArrayList<>();
    change.add(e);

    _addSignal.dispatch(change);
  }

  @Override
  public boolean addAll(Collection<? extends E> c) {
    boolean added = super.addAll(c);

    if (added) {
      // Listeners receive a copy of c, so later changes to the caller's collection do not alter
      // the payload.
      _addSignal.dispatch(new ArrayList<E>(c));
    }

    return added;
  }

  @Override
  public boolean addAll(int i, Collection<? extends E> c) {
    boolean added = super.addAll(i, c);

    if (added) {
      _addSignal.dispatch(new ArrayList<E>(c));
    }

    return added;
  }

  @Override
  public void clear() {
    // Clearing an empty list dispatches nothing; the clone is taken before super.clear so the
    // removed elements still exist for the signal.
    if (!isEmpty()) {
      List<E> removes = (List<E>) clone();

      super.clear();

      _removeSignal.dispatch(removes);
    }
  }

  @Override
  public E remove(int i) {
    List<E> change = new ArrayList<>();
    E removed = super.remove(i);

    // Only a non-null removed element is dispatched; super.remove throws on a bad index before
    // reaching here.
    if (removed != null) {
      change.add(removed);

      _removeSignal.dispatch(change);
    }

    return removed;
  }

  @Override
  public boolean remove(Object o) {
    boolean removed = super.remove(o);

    if (removed) {
      List<E> change = new ArrayList<>();
      change.add((E) o);

      _removeSignal.dispatch(change);
    }

    return removed;
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    boolean removed = super.removeAll(c);

    if (removed) {
      // The payload is a copy of the argument collection, not a list of the elements actually
      // found in this list.
      _removeSignal.dispatch(new ArrayList<E>((Collection<? extends E>) c));
    }

    return removed;
  }
}
