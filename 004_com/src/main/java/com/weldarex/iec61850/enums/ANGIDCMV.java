/*
 * Maps V, A and other to codes 0, 1 and 2 and converts in both directions. For example,
 * swigToEnum(1) passes the bound check and the index check and returns A directly.
 */
package com.weldarex.iec61850.enums;

public enum ANGIDCMV {
  V(0),
  A(1),
  other(2);

  public final int swigValue() {
    return swigValue;
  }

  public static ANGIDCMV swigToEnum(int swigValue) {
    ANGIDCMV[] swigValues = ANGIDCMV.class.getEnumConstants();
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

  /**
   * Java does not let enum constructors read the enum's own non-constant static fields, so the
   * running counter is kept in this nested class.
   */
  private static class SwigNext {
    private static int next = 0;
  }
}
