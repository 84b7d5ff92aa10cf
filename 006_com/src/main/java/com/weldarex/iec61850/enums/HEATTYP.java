/*
 * Pairs each constant with an int code and converts codes back into constants.
 */
package com.weldarex.iec61850.enums;

public enum HEATTYP {
  Notapplicable(0), Water(1), Steam(2), Air(3), Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static HEATTYP swigToEnum(int swigValue) {
    HEATTYP[] swigValues = HEATTYP.class.getEnumConstants();
    // Codes 0 to 3 match their indexes and return here; swigToEnum(99) is past the five entries
    // and reaches Other through the scan.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (HEATTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Codes 4 to 98, negatives and anything above 99 throw.
    throw new IllegalArgumentException("No enum " + HEATTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private HEATTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private HEATTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private HEATTYP(HEATTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
