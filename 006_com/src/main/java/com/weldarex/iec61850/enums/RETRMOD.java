/*
 * Maps six modes to the codes 1 to 6 and back via swigToEnum, which raises
 * IllegalArgumentException for any code no constant carries.
 */
package com.weldarex.iec61850.enums;

public enum RETRMOD {
  Off(1),
  WithoutCheck(2),
  WithCurrentCheck(3),
  WithBreakerStatusCheck(4),
  WithCurrentandBreakerStatusCheck(5),
  OtherChecks(6);

  public final int swigValue() {
    return swigValue;
  }

  public static RETRMOD swigToEnum(int swigValue) {
    RETRMOD[] swigValues = RETRMOD.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (RETRMOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + RETRMOD.class + " with value " + swigValue);
  }

  private RETRMOD() {
    this.swigValue = SwigNext.next++;
  }

  /**
   * Every listed constant uses this constructor, which stores its code and moves the shared
   * SwigNext counter past it, so after OtherChecks(6) the counter is 7.
   */
  private RETRMOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  private RETRMOD(RETRMOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  final private int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
