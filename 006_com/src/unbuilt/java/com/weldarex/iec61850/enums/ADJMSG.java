/*
 * Holds four message constants with fixed native integers, converted with swigValue() and looked
 * up again with swigToEnum.
 */
package com.weldarex.iec61850.enums;

/** Contains values from "adjmsg". */
public enum ADJMSG {
  Completed (0),
  Cancelled (1),
  Newadjustments (2),
  Underway (3);

  public final int swigValue() {
    return swigValue;
  }

  public static ADJMSG swigToEnum(int swigValue) {
    ADJMSG[] swigValues = ADJMSG.class.getEnumConstants();
    // Values 0 to 3 match declaration order, so the index check finds every valid value, for
    // example 3 giving Underway. Values outside that range reach the throw.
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
    // Keeps SwigNext.next one past the last explicit value, for any later constant declared
    // without a value.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ADJMSG(ADJMSG swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
