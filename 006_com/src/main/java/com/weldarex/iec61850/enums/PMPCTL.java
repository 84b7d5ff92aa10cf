/*
 * Maps four pump-stage constants, Inactive and Stage1 to Stage3, to the ints 1 to 4; swigValue()
 * reads the int, and swigToEnum resolves an int to its constant.
 */
package com.weldarex.iec61850.enums;

public enum PMPCTL {
  Inactive(1),
  Stage1(2),
  Stage2(3),
  Stage3(4);

  public final int swigValue() {
    return swigValue;
  }

  public static PMPCTL swigToEnum(int swigValue) {
    PMPCTL[] swigValues = PMPCTL.class.getEnumConstants();
    // Values are one above their indices, so the loop does the matching: 2 returns Stage1, and 4
    // fails the bound of 4.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (PMPCTL swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + PMPCTL.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private PMPCTL() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private PMPCTL(int swigValue) {
    this.swigValue = swigValue;
    // After Stage3 the counter stands at 5.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private PMPCTL(PMPCTL swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
