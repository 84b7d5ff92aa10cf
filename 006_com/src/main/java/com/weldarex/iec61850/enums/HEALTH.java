/*
 * Numbers three constants 1 to 3 and converts a number back to its constant.
 */
package com.weldarex.iec61850.enums;

public enum HEALTH {
  Ok(1), Warning(2), Alarm(3);

  public final int swigValue() {
    return swigValue;
  }

  public static HEALTH swigToEnum(int swigValue) {
    HEALTH[] swigValues = HEALTH.class.getEnumConstants();
    // Codes run one above ordinals, so the scan settles each call: swigToEnum(3) skips this test
    // because 3 is not below 3 and the loop returns Alarm.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (HEALTH swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // swigToEnum(0) finds Ok with code 1 at index 0 and no match in the scan, so it throws.
    throw new IllegalArgumentException("No enum " + HEALTH.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private HEALTH() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private HEALTH(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private HEALTH(HEALTH swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
