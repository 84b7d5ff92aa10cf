/*
 * Attaches an int code to each constant and converts a code back into its constant, throwing when
 * no constant carries it.
 */
package com.weldarex.iec61850.enums;

public enum GRIDMOD {
  Notapplicable(0), CurrentsourceinverterCSI(1), VoltagecontrolledvoltagesourceinverterVCVSI(2), CurrentcontrolledvoltagesourceinverterCCVSI(3), Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static GRIDMOD swigToEnum(int swigValue) {
    GRIDMOD[] swigValues = GRIDMOD.class.getEnumConstants();
    // For codes 0 to 3 the index holds the same code, so swigToEnum(3) returns
    // CurrentcontrolledvoltagesourceinverterCCVSI here; 99 exceeds the five entries and goes to
    // the scan.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (GRIDMOD swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // swigToEnum(4) finds Other with code 99 at index 4, misses in the scan and throws.
    throw new IllegalArgumentException("No enum " + GRIDMOD.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private GRIDMOD() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private GRIDMOD(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private GRIDMOD(GRIDMOD swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
