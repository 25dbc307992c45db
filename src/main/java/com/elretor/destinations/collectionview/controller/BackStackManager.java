package com.elretor.destinations.collectionview.controller;

import com.elretor.destinations.model.ScrollPosition;
import com.elretor.destinations.model.joins.CollectionElement;

import java.util.Stack;

/**
 * Keeps recent navigation positions. Every method is synchronized, so the size check, trim and
 * push run as one step.
 */
public class BackStackManager {
  /**
   * This class holds an entry in the backstack.
   */
  public static class BackStackEntry {
    private final CollectionElement _element;
    private final ScrollPosition _articlePosition;

    public BackStackEntry(final CollectionElement element, final ScrollPosition articlePosition) {
      _element = element;
      _articlePosition = articlePosition;
    }

    public CollectionElement getElement() {
      return _element;
    }

    public ScrollPosition getArticlePosition() {
      return _articlePosition;
    }
  }

  private Stack<BackStackEntry> _backStacks = new Stack<BackStackEntry>();

  public synchronized void pushToBackStack(final CollectionElement element, final ScrollPosition articlePosition) {
    // Trimming happens before the push, so the stack never holds more than 27 entries.
    if (_backStacks.size() > 26) {
      _backStacks.remove(0); // trim off the first/oldest item to keep backstacking limited to past N levels
    }
    BackStackEntry entry = new BackStackEntry(element, articlePosition);
    _backStacks.push(entry);
  }

  public synchronized BackStackEntry popFromBackStack() {
    // Returns null instead of throwing when the stack is empty.
    return !_backStacks.empty() ? _backStacks.pop() : null;
  }

  // removes all entries from the backstack
  public synchronized void clear() {
    _backStacks.clear();
  }
}
