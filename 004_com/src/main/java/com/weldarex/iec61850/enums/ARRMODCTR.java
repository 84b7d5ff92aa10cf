/*
 * Maps array control modes to codes 0 to 4, plus Other at 99, and converts in both directions.
 */
package com.weldarex.iec61850.enums;

public enum ARRMODCTR {
  Notapplicable(0),
  Maximumpowerpointtracking(1),
  Powerlimitercontroller(2),
  DCcurrentlimit(3),
  Arrayvoltagecontrol(4),
  Other(99);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Codes 0 to 4 hit the index shortcut. Code 99 is not below the array length of 6, so Other is
   * found only by the linear loop. A gap code such as 50 loops through all six constants and then
   * throws.
   */
  public static ARRMODCTR swigToEnum(int swigValue) {
    ARRMODCTR[] swigValues = ARRMODCTR.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ARRMODCTR swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ARRMODCTR.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ARRMODCTR() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ARRMODCTR(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ARRMODCTR(ARRMODCTR swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
