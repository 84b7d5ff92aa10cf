/*
 * Maps three urgency levels to codes 1 to 3 and converts in both directions.
 */
package com.weldarex.iec61850.enums;

public enum ALARMUGENCY {
  low(1),
  normal(2),
  urgent(3);

  public final int swigValue() {
    return swigValue;
  }

  /**
   * The codes start at 1, so the index shortcut never matches. swigToEnum(1) checks index 1, finds
   * normal with code 2, and falls through to the loop, which returns low. swigToEnum(3) fails the
   * bound check because only three constants exist.
   */
  public static ALARMUGENCY swigToEnum(int swigValue) {
    ALARMUGENCY[] swigValues = ALARMUGENCY.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ALARMUGENCY swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + ALARMUGENCY.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ALARMUGENCY() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ALARMUGENCY(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ALARMUGENCY(ALARMUGENCY swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
