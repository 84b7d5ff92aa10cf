/*
 * Maps scheme types to the codes 1 to 5 and back via swigToEnum.
 */
package com.weldarex.iec61850.enums;

public enum SCHTYP {
  None(1),
  Intertrip(2),
  PermissiveUnderreach(3),
  PermissiveOverreach(4),
  Blocking(5);

  public final int swigValue() {
    return swigValue;
  }

  public static SCHTYP swigToEnum(int swigValue) {
    SCHTYP[] swigValues = SCHTYP.class.getEnumConstants();
    // Each constant's code is its index plus one, so this never matches; 1 to 5 are found by the
    // loop, and any other code throws.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (SCHTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + SCHTYP.class + " with value " + swigValue);
  }

  private SCHTYP() {
    this.swigValue = SwigNext.next++;
  }

  /**
   * Stores the code and sets the shared counter past it, leaving 6 after Blocking(5).
   */
  private SCHTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private SCHTYP(SCHTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
