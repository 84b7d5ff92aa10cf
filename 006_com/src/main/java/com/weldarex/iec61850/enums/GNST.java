/*
 * Numbers its constants 1 to 5 and turns such a number back into a constant.
 */
package com.weldarex.iec61850.enums;

public enum GNST {
  Stopped(1), Stopping(2), Started(3), Starting(4), Disabled(5);

  public final int swigValue() {
    return swigValue;
  }

  public static GNST swigToEnum(int swigValue) {
    GNST[] swigValues = GNST.class.getEnumConstants();
    // Ordinals trail codes by one, so the scan always decides: swigToEnum(5) is not below the
    // length 5 and the loop returns Disabled.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (GNST swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // swigToEnum(0) reads Stopped with code 1 at index 0, finds no code 0 in the scan and throws
    // here.
    throw new IllegalArgumentException("No enum " + GNST.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private GNST() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private GNST(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private GNST(GNST swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
