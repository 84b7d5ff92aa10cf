/*
 * Three identifier constants numbered 0 to 2, converted to native integers with swigValue() and
 * back with swigToEnum.
 */
package com.weldarex.iec61850.enums;

/** Contains values from "angIDCMV". */
public enum ANGIDCMV {
  V (0),
  A (1),
  other (2);

  public final int swigValue() {
    return swigValue;
  }

  public static ANGIDCMV swigToEnum(int swigValue) {
    ANGIDCMV[] swigValues = ANGIDCMV.class.getEnumConstants();
    // Values 0 to 2 match declaration order, so swigToEnum(2) returns other from the index check.
    // A value of 3 fails the bound, finds nothing in the scan and throws IllegalArgumentException.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ANGIDCMV swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ANGIDCMV.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ANGIDCMV() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ANGIDCMV(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ANGIDCMV(ANGIDCMV swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
