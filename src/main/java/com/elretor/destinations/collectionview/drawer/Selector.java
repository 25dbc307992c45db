/*
 * Holds a single current selection and dispatches the new value through a signal from the factory
 * each time setSelection replaces it.
 */
package com.elretor.destinations.collectionview.drawer;

import com.elretor.destinations.signal.SignalFactory;

/**
 * Keeps track of the selected item and dispatches a signal on change.
 */
public class Selector<T> {
    private T _selection = null;
    private final SignalFactory.SignalImpl<T> _changeSignal;

    public Selector(SignalFactory signalFactory) {
        _changeSignal = signalFactory.createSignal();
    }

    public boolean isSelected(T item) {
        // A null item is never reported as selected, even when the selection is null.
        return item != null ? item.equals(_selection) : false;
    }

    public void setSelection(T selection) {
        // Compares references, so an equal but distinct object still dispatches; passing the same
        // instance again, or null again, does not.
        if (selection != _selection) {
            _selection = selection;
            _changeSignal.dispatch(_selection);
        }
    }

    public T getSelection() {
        return _selection;
    }
}
