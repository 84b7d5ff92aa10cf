/*
 * Maps three states to codes 1 to 3 and converts in both directions.
 */
package com.weldarex.iec61850.enums;

public enum AUTORECST {
  Ready(1),
  InProgress(2),
  Successfull(3);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * Each code is one above its position, so the shortcut never matches. swigToEnum(2) checks index
   * 2, sees Successfull with code 3, and falls back to the loop, which returns InProgress. Code 0
   * matches nothing and throws.
   */
  public static AUTORECST swigToEnum(int swigValue) {
    AUTORECST[] swigValues = AUTORECST.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (AUTORECST swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + AUTORECST.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private AUTORECST() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private AUTORECST(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private AUTORECST(AUTORECST swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
