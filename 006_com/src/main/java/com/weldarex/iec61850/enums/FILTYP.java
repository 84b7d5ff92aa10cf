/*
 * Maps each constant to an int code from 1 to 4 and resolves a code back to its constant.
 */
package com.weldarex.iec61850.enums;

public enum FILTYP {
  Lowpass(1), Highpass(2), Bandpass(3), Bandstopnotch(4);

  public final int swigValue() {
    return swigValue;
  }

  public static FILTYP swigToEnum(int swigValue) {
    FILTYP[] swigValues = FILTYP.class.getEnumConstants();
    // swigToEnum(4) fails the length check because 4 is not below the four-entry array, so the
    // scan that follows returns Bandstopnotch.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (FILTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + FILTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private FILTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private FILTYP(int swigValue) {
    this.swigValue = swigValue;
    // Keeps the shared counter one past the latest explicit code, so a constant declared without a
    // code would continue from it.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private FILTYP(FILTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
