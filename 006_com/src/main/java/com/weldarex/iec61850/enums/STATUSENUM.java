/*
 * Pairs each constant with the explicit integer code it declares, from Off at 1 up to Active at 4,
 * and converts codes back to constants by lookup.
 */
package com.weldarex.iec61850.enums;

public enum STATUSENUM {
  Off(1),
  Acknowledged(2),
  Warning(3),
  Active(4);

  public final int swigValue() {
    return swigValue;
  }

  public static STATUSENUM swigToEnum(int swigValue) {
    STATUSENUM[] swigValues = STATUSENUM.class.getEnumConstants();
    // The index shortcut never matches here because every code is one above its position. For 1,
    // slot 1 holds Acknowledged with code 2, so the loop below finds Off; 4 fails the length check
    // of 4.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (STATUSENUM swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + STATUSENUM.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private STATUSENUM() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private STATUSENUM(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private STATUSENUM(STATUSENUM swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
