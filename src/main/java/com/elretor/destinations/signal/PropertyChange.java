package com.elretor.destinations.signal;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a transport object which describes a change on an object.
 * Receivers who are interested in knowing what changed on the received T can use the property name
 * to identif which property changed along with the old and new values.
 */
public class PropertyChange<T> {

  /**
   * The fields are final, so a change cannot be altered once built. Values are held as passed, not
   * copied.
   */
  private final T _changedObject;
  private final String _propertyName;
  private final Object _oldValue;
  private final Object _newValue;
  private final Object _origin;

  /**
   * This is a convenience method which creates a new list, adds a PropertyChange to this list, and
   * returns the list.
   */
  public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue) {
    // Origin is left null, so receivers see no origin for this change.
    return createList(changedObject, propertyName, oldValue, newValue, null);
  }

  /**
   * Returns a mutable ArrayList holding exactly one change, so callers can append further changes
   * before sending it.
   */
  public static <T> List<PropertyChange<T>> createList(T changedObject, String propertyName, Object oldValue, Object newValue, Object origin) {
    List<PropertyChange<T>> changeList = new ArrayList<>();

    changeList.add(new PropertyChange<>(changedObject, propertyName, oldValue, newValue, origin));

    return changeList;
  }

  /**
   * @param changedObject The object on which the change occurred
   * @param propertyName The name of the property which was changed on the object
   * @param oldValue The value before the change was made.
   * @param newValue The value after the change was made.
   * @param origin Use this to mark the origin of the change.
   */
  public PropertyChange(T changedObject, String propertyName, Object oldValue, Object newValue, Object origin) {
    _changedObject = changedObject;
    _propertyName = propertyName;
    _oldValue = oldValue;
    _newValue = newValue;
    _origin = origin;
  }

  public String getPropertyName() {
    return _propertyName;
  }

  public Object getOldValue() {
    return _oldValue;
  }

  public Object getNewValue() {
    return _newValue;
  }

  public Object getOrigin() {
    return _origin;
  }
}
