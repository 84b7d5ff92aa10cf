/*
 * Holds nine constants with codes 0 to 7 plus 99 and converts between code and constant.
 */
package com.weldarex.iec61850.enums;

public enum GNOPST {
  Notapplicable(0), Notoperating(1), Operating(2), Startingup(3), Shuttingdown(4), Atdisconnectlevel(5), kWramping(6), kVarramping(7), Other(99);

  public final int swigValue() {
    return swigValue;
  }

  public static GNOPST swigToEnum(int swigValue) {
    GNOPST[] swigValues = GNOPST.class.getEnumConstants();
    // swigToEnum(7) returns kVarramping straight from index 7; swigToEnum(8) reads Other with code
    // 99 at index 8, rejects it, finds no match in the scan and throws below.
    if (swigValue < swigValues.length && swigValue >= 0 && swigValues[swigValue].swigValue == swigValue)
      return swigValues[swigValue];
    for (GNOPST swigEnum : swigValues)
      if (swigEnum.swigValue == swigValue)
        return swigEnum;
    // Reached for any code not among the nine listed.
    throw new IllegalArgumentException("No enum " + GNOPST.class + " with value " + swigValue);
  }

  @SuppressWarnings("unused")
  private GNOPST() {
    this.swigValue = SwigNext.next++;
  }

  @SuppressWarnings("unused")
  private GNOPST(int swigValue) {
    this.swigValue = swigValue;
    SwigNext.next = swigValue+1;
  }

  @SuppressWarnings("unused")
  private GNOPST(GNOPST swigEnum) {
    this.swigValue = swigEnum.swigValue;
    SwigNext.next = this.swigValue+1;
  }

  private final int swigValue;

  private static class SwigNext {
    private static int next = 0;
  }
}
