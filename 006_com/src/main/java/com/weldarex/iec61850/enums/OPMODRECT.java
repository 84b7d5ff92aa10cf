/*
 * Maps three control-mode constants to the ints 1, 2 and 3; swigValue() reads a constant's int,
 * and swigToEnum returns the constant holding a given int or throws.
 */
package com.weldarex.iec61850.enums;

public enum OPMODRECT {
  Currentcontrolmode(1),
  Voltagecontrolmode(2),
  Activepowercontrolpode(3);

  public final int swigValue() {
    return swigValue;
  }

  public static OPMODRECT swigToEnum(int swigValue) {
    OPMODRECT[] swigValues = OPMODRECT.class.getEnumConstants();
    // Index v holds value v+1, so this test fails for every valid int: 1 goes to the loop and
    // returns Currentcontrolmode, and 3 fails the bound of 3.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (OPMODRECT swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + OPMODRECT.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private OPMODRECT() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private OPMODRECT(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private OPMODRECT(OPMODRECT swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  /**
   * Set once per constant; it is the int that swigToEnum matches.
   */
  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
