/*
 * Gives each constant an int code and resolves a code to its constant or throws.
 */
package com.weldarex.iec61850.enums;

public enum GNTYP {
  Notapplicable(0), Rotating(1), Inverter(2), Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static GNTYP swigToEnum(int swigValue) {
    GNTYP[] swigValues = GNTYP.class.getEnumConstants();
    // Codes 0 to 2 match their indexes and return here; swigToEnum(3) reads Other with code 99 at
    // index 3, so it falls through.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (GNTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // The scan also misses 3, so that call ends here, as does any code other than 0, 1, 2 or 99.
    throw new IllegalArgumentException("No enum " + GNTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private GNTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private GNTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private GNTYP(GNTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
