/*
 * Pairs each constant with a fixed int code, which swigValue() returns and swigToEnum turns back
 * into a constant.
 */
package com.weldarex.iec61850.enums;

public enum ENGYCONVTYP {
  Notapplicable(0), Gasturbine(1), Fuelcell(2), Reciprocatingengine(3), Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static ENGYCONVTYP swigToEnum(int swigValue) {
    ENGYCONVTYP[] swigValues = ENGYCONVTYP.class.getEnumConstants();
    // Codes 0 to 3 equal their ordinals, so swigToEnum(2) returns Fuelcell through this shortcut;
    // 99 is past the five-entry array and is found as Other by the scan below.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (ENGYCONVTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Codes matching no constant, such as 4 or -1, end here with IllegalArgumentException.
    throw new IllegalArgumentException("No enum " + ENGYCONVTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private ENGYCONVTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private ENGYCONVTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private ENGYCONVTYP(ENGYCONVTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
