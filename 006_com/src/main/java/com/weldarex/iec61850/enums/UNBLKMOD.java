/*
 * Keeps Off, Permanent and Timewindow at the explicit codes 1, 2 and 3 and translates codes back
 * to constants, throwing for codes it lacks.
 */
package com.weldarex.iec61850.enums;

public enum UNBLKMOD {
  Off(1),
  Permanent(2),
  Timewindow(3);

  public final int swigValue() {
    return swigValue;
  }

  public static UNBLKMOD swigToEnum(int swigValue) {
    UNBLKMOD[] swigValues = UNBLKMOD.class.getEnumConstants();
    // For 2 the shortcut reads slot 2, which is Timewindow with code 3, so the scan runs and
    // returns Permanent.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (UNBLKMOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + UNBLKMOD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private UNBLKMOD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private UNBLKMOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private UNBLKMOD(UNBLKMOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
