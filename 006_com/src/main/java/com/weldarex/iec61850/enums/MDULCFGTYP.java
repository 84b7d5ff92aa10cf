/*
 * Ties four module-configuration constants to the ints 0, 1, 2 and 99; swigValue() returns the
 * int, and swigToEnum maps an int back or throws IllegalArgumentException.
 */
package com.weldarex.iec61850.enums;

public enum MDULCFGTYP {
  UnknownNotapplicable(0),
  Flatplate(1),
  Concentrating(2),
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static MDULCFGTYP swigToEnum(int swigValue) {
    MDULCFGTYP[] swigValues = MDULCFGTYP.class.getEnumConstants();
    // 1 returns Flatplate by index, since the value equals the index; 99 is past the 4-entry
    // array, so the loop picks Other.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (MDULCFGTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + MDULCFGTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private MDULCFGTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private MDULCFGTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private MDULCFGTYP(MDULCFGTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  /**
   * Kept in a nested class, because an enum constructor may not read the enum's own static fields.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
