/*
 * Names two orientations; toString yields the capitalised label, such as "Portrait", instead of
 * the constant name.
 */
package com.elretor.destinations.model.enums;

public enum Orientation {
  PORTRAIT("Portrait"),
  LANDSCAPE("Landscape");

  String _orientation;

  Orientation(String orientation) {
    this._orientation = orientation;
  }

  @Override
  public String toString() {
    return _orientation;
  }
}
