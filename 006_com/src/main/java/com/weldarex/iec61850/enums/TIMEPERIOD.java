/*
 * Maps hly, dly, wly and mly to codes 1 to 4, with hly setting 1 explicitly and the others
 * following from the counter; lookup runs in the other direction.
 */
package com.weldarex.iec61850.enums;

public enum TIMEPERIOD {
  hly(1),
  dly,
  wly,
  mly;

  public final int swigValue() {
    return swigValue;
  }

  public static TIMEPERIOD swigToEnum(int swigValue) {
    TIMEPERIOD[] swigValues = TIMEPERIOD.class.getEnumConstants();
    // Each code is one above its index, so this test fails for all of them and the scan does the
    // work. For 2 it checks slot 2, finds wly's 3, then scans to dly.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (TIMEPERIOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + TIMEPERIOD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private TIMEPERIOD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private TIMEPERIOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private TIMEPERIOD(TIMEPERIOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
