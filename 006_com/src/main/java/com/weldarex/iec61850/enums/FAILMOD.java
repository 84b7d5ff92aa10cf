/*
 * Binds each constant to an int code starting at 1 and converts between code and constant in both
 * directions.
 */
package com.weldarex.iec61850.enums;

public enum FAILMOD {
  Current(1), BreakerStatus(2), Bothcurrentandbreakerstatus(3), Other(4);

  public final int swigValue() {
    return swigValue;
  }

  public static FAILMOD swigToEnum(int swigValue) {
    FAILMOD[] swigValues = FAILMOD.class.getEnumConstants();
    // Because every code is one above its ordinal, this shortcut never matches: swigToEnum(1)
    // checks index 1, BreakerStatus with code 2, and the scan then returns Current.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (FAILMOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + FAILMOD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private FAILMOD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private FAILMOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private FAILMOD(FAILMOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  /**
   * The code each constant carries; swigToEnum compares against it and swigValue() hands it out.
   */
  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
