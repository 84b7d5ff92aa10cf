/*
 * Maps each constant to a fixed integer code and back: swigValue() reads the code, and swigToEnum
 * first tries the code as an array index, then falls back to a linear search. Here the codes equal
 * the positions, so SinglePhase (0) and ThreePhase (1) are both found on the first check.
 */
package com.weldarex.iec61850.enums;

public enum ACTYP {
  SinglePhase(0),
  ThreePhase(1);

  public final int swigValue() {
    return swigValue;
  }

  public static ACTYP swigToEnum(int swigValue) {
    ACTYP[] swigValues = ACTYP.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ACTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Reached for any code other than 0 or 1, including negative codes.
    throw new IllegalArgumentException("No enum " + ACTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ACTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ACTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ACTYP(ACTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
