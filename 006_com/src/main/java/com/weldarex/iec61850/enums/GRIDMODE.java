/*
 * Numbers its three constants 1 to 3 and converts a number back to its constant, throwing for any
 * number outside that range.
 */
package com.weldarex.iec61850.enums;

public enum GRIDMODE {
  Normalconditionsnormalfrequencyandvoltage(1), Islandedvaryingfrequencyandorvoltage(2), Localsupplynoexternalnetworkavailable(3);

  public final int swigValue() {
    return swigValue;
  }

  public static GRIDMODE swigToEnum(int swigValue) {
    GRIDMODE[] swigValues = GRIDMODE.class.getEnumConstants();
    // No code equals its ordinal here: swigToEnum(1) sees code 2 at index 1 and falls to the scan,
    // which returns Normalconditionsnormalfrequencyandvoltage; swigToEnum(3) is not below the
    // length and goes straight to the scan.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (GRIDMODE swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    throw new IllegalArgumentException("No enum " + GRIDMODE.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private GRIDMODE() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private GRIDMODE(int swigValue) {
    this.swigValue = swigValue;
    // Keeps the shared counter one past the latest explicit code.
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private GRIDMODE(GRIDMODE swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
