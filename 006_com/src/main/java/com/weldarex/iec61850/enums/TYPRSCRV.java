/*
 * Fixes None, DefinitTimeDelayedReset and InverseReset at the explicit codes 1, 2 and 3 and looks
 * constants up by those codes.
 */
package com.weldarex.iec61850.enums;

public enum TYPRSCRV {
  None(1),
  DefinitTimeDelayedReset(2),
  InverseReset(3);

  public final int swigValue() {
    return swigValue;
  }

  public static TYPRSCRV swigToEnum(int swigValue) {
    TYPRSCRV[] swigValues = TYPRSCRV.class.getEnumConstants();
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (TYPRSCRV swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + TYPRSCRV.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private TYPRSCRV() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private TYPRSCRV(int swigValue) {
    this.swigValue = swigValue;
    // Each explicit constructor also sets the counter to one past its code. After InverseReset it
    // stands at 4, the value an argumentless constant appended last would receive.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private TYPRSCRV(TYPRSCRV swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
