/*
 * Abstract serializable base for scroll positions; subclasses must define equality, validity, and
 * comparison of index windows with another position.
 */
package com.elretor.destinations.model;

import java.io.Serializable;

public abstract class ScrollPosition implements Serializable {

    private static final long serialVersionUID = 4329997409106173755L;

    public ScrollPosition() {
        super();
    }

    @Override
    public abstract boolean equals(Object o);

    public abstract boolean isValid();

    public abstract boolean equalsIntervalIndexWindow(ScrollPosition otherScrollPosition);

}
