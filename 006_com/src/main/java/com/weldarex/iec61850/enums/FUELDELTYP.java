/*
 * Ties each constant to an int code and resolves codes back to constants through swigToEnum.
 */
package com.weldarex.iec61850.enums;

public enum FUELDELTYP {
  Notapplicable(0), Passive(1), Pump(2), Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static FUELDELTYP swigToEnum(int swigValue) {
    FUELDELTYP[] swigValues = FUELDELTYP.class.getEnumConstants();
    // swigToEnum(2) lands on Pump at index 2 with a matching code and returns at once; 99 is past
    // the four entries, so the scan finds Other.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (FUELDELTYP swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // A gap code such as 3 hits Other at index 3, fails the code check, misses in the scan and
    // throws.
    throw new IllegalArgumentException("No enum " + FUELDELTYP.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private FUELDELTYP() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private FUELDELTYP(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private FUELDELTYP(FUELDELTYP swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
