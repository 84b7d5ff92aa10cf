/*
 * Ties the four constants to codes 0 to 3 and converts in both directions. Because each code
 * equals its position, swigToEnum(2) finds Newadjustments by direct index without entering the
 * loop.
 */
package com.weldarex.iec61850.enums;

public enum ADJMSG {
  Completed(0),
  Cancelled(1),
  Newadjustments(2),
  Underway(3);

  public final int swigValue() {
    return swigValue;
  }

  public static ADJMSG swigToEnum(int swigValue) {
    ADJMSG[] swigValues = ADJMSG.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ADJMSG swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ADJMSG.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ADJMSG() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ADJMSG(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ADJMSG(ADJMSG swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  /**
   * Set once for each constant by the constructor that matches its declaration, which here is
   * always the int form.
   */
  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
